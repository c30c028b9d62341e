package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A command interpreter. Subclasses handle their own words first and pass the others to
 * processCommand here, which hands a word starting with a sub-console's key to that
 * sub-console: with the remaining words ("d ps add ..."), or, when the key is given alone,
 * by entering the sub-console until "exit" or the end of the input.
 */
public class Console {

	protected String prompt_ = "> ";

	private Map<String, Console> subConsoles_ = new LinkedHashMap<String, Console>();

	private Map<String, String> names_ = new LinkedHashMap<String, String>();

	private boolean quitAllowed_ = false;

	public synchronized void addSubConsole(String key, String name, Console console) {
		subConsoles_.put(key, console);
		names_.put(key, name);
	}

	public synchronized void removeSubConsole(String key) {
		subConsoles_.remove(key);
		names_.remove(key);
	}

	/**
	 * When allowed, "quit" ends the input being parsed (a TCP session).
	 */
	public void quitAllowed(boolean allowed) {
		quitAllowed_ = allowed;
	}

	/**
	 * The longest key the word starts with wins, so "d10" goes to "d10" rather than to "d1".
	 */
	private synchronized Console getSubConsole(String word) {
		String found = null;
		for (String key : subConsoles_.keySet()) {
			if (word.startsWith(key) && (found == null || key.length() > found.length())) {
				found = key;
			}
		}
		return found == null ? null : subConsoles_.get(found);
	}

	public void help(String tab, PrintStream out) {
		out.println(tab + "[h]elp\n" + tab + "[so]urce <file>" + (quitAllowed_ ? "\n" + tab + "quit" : ""));
		subHelp(tab, out);
	}

	public synchronized void subHelp(String tab, PrintStream out) {
		for (String name : names_.values()) {
			out.println(tab + name + " ...");
		}
	}

	public void processCommand(String[] args, BufferedReader in, PrintStream out) {
		if (args.length < 1) {
			help("  ", out);
			return;
		}
		Console console = args[0].equals("quit") ? null : getSubConsole(args[0]);
		if (console != null) {
			if (args.length > 1) {
				console.processCommand(Arrays.copyOfRange(args, 1, args.length), in, out);
			} else {
				console.parseCommandStream(in, out, true, true);
			}
		} else if (args[0].equals("quit")) {
			if (!quitAllowed_) {
				out.println("quit is not allowed here");
			}
		} else if (args[0].startsWith("so")) {
			source(Arrays.copyOfRange(args, 1, args.length), out);
		} else if (args[0].startsWith("h")) {
			help("  ", out);
		} else {
			out.println("Unknown command");
			help("  ", out);
		}
	}

	/**
	 * Runs the command file args[0].
	 */
	public void source(String[] args, PrintStream out) {
		if (args.length != 1) {
			help("  ", out);
			return;
		}
		parseCommandFile(args[0], out);
	}

	public void parseCommandFile(String filename, PrintStream out) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(filename));
			parseCommandStream(in, out, false);
			in.close();
		} catch (IOException e) {
			out.println("Could not read command file " + filename);
		}
	}

	/**
	 * Runs every line of the stream, split on white space, until its end (or "quit" where it is
	 * allowed).
	 */
	public void parseCommandStream(BufferedReader in, PrintStream out, boolean prompt) {
		parseCommandStream(in, out, prompt, false);
	}

	private void parseCommandStream(BufferedReader in, PrintStream out, boolean prompt, boolean entered) {
		try {
			for (;;) {
				if (prompt) {
					out.print(prompt_);
					out.flush();
				}
				String line = in.readLine();
				if (line == null) {
					return;
				}
				String[] args = line.trim().split("\\s+");
				if (args[0].length() == 0) {
					continue;
				}
				if (entered && args[0].equals("exit")) {
					return;
				}
				try {
					processCommand(args, in, out);
				} catch (Exception e) {
					out.println(e);
				}
				if (quitAllowed_ && args[0].equals("quit")) {
					return;
				}
			}
		} catch (IOException e) {
			out.println("Console input closed: " + e.getMessage());
		}
	}
}
