/*
 * Checks how a Console routes input lines to a sub-console registered under a key: as a one-line
 * command, as a mode entered and left, from a file run with source, and how quit ends the input
 * only once allowed. All tests drive the top console with run and inspect both the commands the
 * Recorder received and the text printed to output.
 */
package casa.dodwan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConsoleTest {

	/**
	 * Records the commands it is given.
	 */
	private static class Recorder extends Console {
		List<String> commands = new ArrayList<String>();

		/**
		 * A distinct prompt lets a test see from the output that the sub-console was entered.
		 */
		Recorder() {
			prompt_ = "rec% ";
		}

		public void processCommand(String[] args, BufferedReader in, PrintStream out) {
			commands.add(String.join(" ", args));
		}
	}

	private Recorder sub = new Recorder();
	private Console top = new Console();
	private ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * Autoflush makes every printed line reach output before a test reads it.
	 */
	private PrintStream out = new PrintStream(output, true);

	{
		// Lines whose first word starts with "d" are routed to the recorder.
		top.addSubConsole("d", "[d]odwan", sub);
	}

	/**
	 * All lines are joined into one stream, so a test runs them in order as a single session.
	 */
	private void run(String... lines) {
		top.parseCommandStream(new BufferedReader(new StringReader(String.join("\n", lines))), out, false);
	}

	@Test
	public void wordStartingWithAKeyGoesToTheSubConsoleWithTheRemainingWords() {
		// "do" starts with the key "d", so the remaining words reach the sub-console; the empty
		// line records nothing, and "nothing" matches no key, so it is reported as unknown.
		run("do ps add -k k1 -desc topic=x", "", "nothing");
		assertEquals(Arrays.asList("ps add -k k1 -desc topic=x"), sub.commands);
		assertTrue(output.toString().contains("Unknown command"));
	}

	@Test
	public void keyAloneEntersTheSubConsoleUntilItIsLeft() {
		// "d" alone enters the sub-console, "status" and "keys" go to it, "exit" leaves it, and "d
		// name" is routed as a one-line command.
		run("d", "status", "keys", "exit", "d name");
		assertEquals(Arrays.asList("status", "keys", "name"), sub.commands);
		assertTrue(output.toString().contains("rec% "));
	}

	@Test
	public void sourceRunsACommandFile() throws Exception {
		File file = File.createTempFile("commands", ".txt");
		Files.write(file.toPath(), Arrays.asList("d one", "d two"));
		// Each line of the file is run as if typed, so both commands reach the recorder.
		run("source " + file);
		assertEquals(Arrays.asList("one", "two"), sub.commands);
	}

	@Test
	public void quitEndsTheInputOnlyWhereItIsAllowed() {
		top.addSubConsole("q", "[q]ueues", new Recorder());
		// With quit not allowed it prints a refusal and input continues, so "d after" still runs.
		run("quit", "d after");
		assertEquals(Arrays.asList("after"), sub.commands);
		assertTrue(output.toString().contains("quit is not allowed here"));
		top.quitAllowed(true);
		// Once allowed, quit ends the input, so "d later" never reaches the recorder.
		run("quit", "d later");
		assertEquals(Arrays.asList("after"), sub.commands);
	}
}
