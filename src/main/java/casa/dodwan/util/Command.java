/*
 * Console helpers that report argument errors, exit, and read single lines from standard input, a
 * given reader or the head of a file, ending the process with status 1 when reading fails.
 */
package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

public class Command {

	/**
	 * One reader for standard input, so that what it reads ahead is kept for the next call.
	 */
	private static BufferedReader stdin_ = null;

	public static void exit(int code) {
		System.exit(code);
	}
	public static void missingArgument(ArgumentNotFoundException e) {
		System.out.println("\nArgument '" + e.argument + "' is missing...");
	}

	public static void parsingException(ArgumentParsingException e) {
		System.out
				.println("\nCould not parse argument for option '"+ e.argument +"'");
	}

	public static String readLine() {
		BufferedReader bufferedreader = null;
		try {
			if (stdin_ == null)
				stdin_ = new BufferedReader(new InputStreamReader(System.in));
			bufferedreader = stdin_;
		} catch (Exception e) {
			System.out.println("Command.readLine() failed");
			System.exit(1);
		}
		return readLine(bufferedreader);
	}

	/**
	 * Returns null at end of stream, as BufferedReader.readLine does; an I/O error prints a
	 * message and exits instead of returning.
	 */
	public static String readLine(BufferedReader bufferedreader) {
		String line = null;
		try {
			line = bufferedreader.readLine();
		} catch (Exception e) {
			System.out.println("Command.readLine(BufferReader reader) failed");
			System.exit(1);
		}
		return line;
	}

	/**
	 * Only the first line is read, and the file is reopened on every call, so repeated calls
	 * return the same line.
	 */
	public static String readLine(String fname) {
		BufferedReader bufferedreader = null;
		try {
			bufferedreader = new BufferedReader(new FileReader(fname));
		} catch (Exception e) {
			System.out.println("Command.readLine(String fname) failed");
			System.exit(1);
		}
		String line = readLine(bufferedreader);
		try {
			bufferedreader.close();
		} catch (Exception e) {
		}
		return line;
	}

}
