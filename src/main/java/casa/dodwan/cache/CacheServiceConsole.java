/*
 * Adds two cache commands in front of the generic service console. A word starting with "del"
 * deletes documents through the cache service, and a word starting with "k" lists the cached keys
 * one per line. Any other word falls through to ServiceConsole.processCommand.
 */
package casa.dodwan.cache;

import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.ServiceConsole;

import java.io.BufferedReader;
import java.io.PrintStream;

/**
 * The cache's console: the ServiceConsole commands, plus the keys of the cached documents and
 * their deletion.
 */
public class CacheServiceConsole extends ServiceConsole {

	private CacheService cacheService_;

	public CacheServiceConsole(CacheService cacheService) {
		super("cache% ", cacheService);
		cacheService_ = cacheService;
	}

	public void help(String prefix, PrintStream out) {
		out.println(prefix + "[del]ete <key>+\n" + prefix + "[k]eys");
		super.help(prefix, out);
	}

	public void verbosity(String args[], PrintStream out) {
		// The level is the second word. With only one word, help is printed instead, and a level
		// that is not an integer prints a message.
		if (args.length < 2) {
			help("  ", out);
			return;
		}
		try {
			cacheService_.setVerbosity(Integer.parseInt(args[1]));
		} catch (NumberFormatException exception) {
			out.println("Could not parse verbosity level");
		}
	}

	public void processCommand(String args[], BufferedReader in, PrintStream out) {
		if (args.length > 0 && args[0].startsWith("del")) {
			try {
				// The whole argument array, command word included, is handed to delete, and any
				// failure is printed rather than ending the session.
				cacheService_.delete(args);
			} catch (Exception exception) {
				out.println(exception);
			}
		} else if (args.length > 0 && args[0].startsWith("k")) {
			out.println(DataFormatting.toString(cacheService_.cache.getKeys(), "\n"));
		} else {
			super.processCommand(args, in, out);
		}
	}
}
