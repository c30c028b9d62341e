/*
 * Text console for the queue service: processCommand picks a handler by the prefix of the first
 * token, and each handler checks its token count, printing the help text when the count does not
 * match. Handlers turn tokens into calls on the shared QueueService: creating and removing queues,
 * enabling or suspending the service, listing keys and queue details, taking one message, or
 * starting a background consumer thread on a queue.
 */
package casa.dodwan.queue;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.DataFormatting;

import java.io.BufferedReader;
import java.io.PrintStream;

public class QueueServiceConsole extends Console {

	public QueueService queueService_;

	public QueueServiceConsole(QueueService qs) {
		super();
		queueService_ = qs;
		prompt_ = "queue% ";
	}

	public QueueServiceConsole(String prompt_, QueueService qs) {
		super();
		queueService_ = qs;
		this.prompt_ = prompt_;
	}
	
	/**
	 * Add a new queue
	 * 
	 * @param toks
	 * @param out
	 */
	public void add(String[] toks, PrintStream out) {
		// Values stay null when an unexpected exception occurs; that case is printed and the
		// command goes on with what was parsed, while a missing or malformed argument ends it.
		String id = null;
		String attr = null;
		try {
			id = ArgumentParsing.searchString("-k", toks);
			attr = ArgumentParsing.searchString("-desc", toks);
		} catch (ArgumentNotFoundException e) {
			Command.missingArgument(e); return;
		} catch (ArgumentParsingException e) {
			Command.parsingException(e); return; 
		} catch (Exception e) {
			out.println(e);
		}
		
		// Checked here so the user sees the refusal on the given output stream; addQueue itself
		// would only print to standard output and return null.
		if (queueService_.getQueue(id) != null) {
			out.println("Sorry: a message queue with id '" + id + "' already exists");
			return;
		}

		// The -desc string becomes the subscription pattern descriptor.
		Descriptor descriptor = Descriptor.fromAttributes(attr);
		queueService_.addQueue(id, descriptor);
	}
	
	/**
	 * Disable the processing of the queue service
	 * 
	 * @param toks
	 * @param out
	 */
	public void disable(String[] toks, PrintStream out) {
		if (toks.length != 1) {
			help("  ", out);
		} else {
			queueService_.disable();
		}
	}

	/**
	 * Enable the processing of the queue service
	 * 
	 * @param toks
	 * @param out
	 */
	public void enable(String[] toks, PrintStream out) {
		if (toks.length != 1) {
			help("  ", out);
		} else {
			queueService_.enable();
		}
	}

	public void help(String prefix, PrintStream out) {
		out.println(prefix + "[e]nable / [d]isable\n" +
			prefix + "[su]spend / [res]ume\n" +
			prefix + "[st]atus\n" +
			prefix + "[v]erbosity <level>\n" +
			prefix + "[a]dd [-k key] <-desc desc_string>\n" +
			prefix + "[rem]ove [keys...]>\n" +
			prefix + "[g]et key\n" +
			prefix + "[m]onitor key timeout\n" +
			prefix + "[k]eys\n" +
			prefix + "[sh]ow <key>+"
			);
	}

	/**
	 * Prefixes are tested in this order, and some need several letters: 'rem' removes and 'res'
	 * resumes, while a bare 'r' or 're' matches neither and falls through to 'Unknown command'.
	 * Likewise 'sh', 'st' and 'su' split the s commands, whereas a single 'a' is enough for add.
	 */
	public void processCommand(String[] toks, BufferedReader br, PrintStream out) {
	
		if (toks.length < 1) {
			help("  ", out);
		} else if (toks[0].startsWith("a")) {
			add(toks, out);
		} else if (toks[0].startsWith("rem")) {
			remove(toks, out);
		} else if (toks[0].startsWith("d")) {
			disable(toks, out);
		} else if (toks[0].startsWith("e")) {
			enable(toks, out);
		} else if (toks[0].startsWith("g")) {
			get(toks, out);
		} else if (toks[0].startsWith("h")) {
			out.println("Pub/Sub Service: Command Set\n");
			help("  ", out);
		} else if (toks[0].startsWith("k")) {
			keys(toks, out);
		} else if (toks[0].startsWith("m")) {
			monitor(toks, out);
		} else if (toks[0].startsWith("res")) {
			resume(toks, out);
		} else if (toks[0].startsWith("sh")) {
			show(toks, out);
		} else if (toks[0].startsWith("st")) {
			status(toks, out);
		} else if (toks[0].startsWith("su")) {
			suspend(toks, out);
		} else if (toks[0].startsWith("v")) {
			verbosity(toks, out);
		} else {
			out.println("Unknown command");
			help("  ", out);
		}
	}

	public void remove(String[] toks, PrintStream out) {
		if (toks.length == 1) {
			help("  ", out);
		} else {
			out.println("remove");
			// Each remaining token is a queue key, removed in order; an unknown key only makes
			// removeQueue print a failure.
			for (int i=1; i<toks.length; i++) {
				out.println("  " + toks[i]);
				queueService_.removeQueue(toks[i]);
			}
		}
	}
	
	public void resume(String[] toks, PrintStream out) {
		if (toks.length != 1) {
			help("  ", out);
		} else {
			queueService_.resume();
		}
	}
	
	public void keys(String[] toks, PrintStream out) {
		if (toks.length != 1) {
			help("  ", out);
		} else {
			out.println("\nMessage queues:\n");
			out.println(DataFormatting.toString(queueService_.getKeys(), "\n"));
		}
	}

	public void get(String[] toks, PrintStream out) {
		if (toks.length != 2) {
			help("  ", out);
		} else {
			String key = toks[1];
			MessageQueue messageQueue = queueService_.getQueue(key);
			if (messageQueue == null) {
				out.println("Sorry: this queue does not exist");
				return;
			}			
			// get() waits without a time limit, so this command blocks the console until a message
			// arrives; the message is removed from the queue.
			Message message = messageQueue.get();
			if (message == null) {
				out.println("Sorry: this queue is empty");
				return;				
			}
			out.println("Descriptor: " + message.getDescriptor());
			out.println();
			out.println("Payload:");
			// The payload bytes are decoded with the platform default charset.
			out.println(new String(message.getPayload()));
		}

	}
	
	public void monitor(String[] toks, PrintStream out) {
		if (toks.length != 3) {
			help("  ", out);
		} else {
			String key = toks[1];
			// The timeout follows MessageQueue.get(long): 0 never waits, -1 waits without limit,
			// and a positive value waits up to that many milliseconds per call.
			long timeout = Long.parseLong(toks[2]);
			MessageQueue messageQueue = queueService_.getQueue(key);
			if (messageQueue == null) {
				out.println("Sorry: this queue does not exist");
				return;
			}			
			// Create a new thread connected to this queue
			QueueConsumer queueConsumer = new QueueConsumer(messageQueue, timeout);
			// Each call starts another consumer thread that runs forever and is not kept, so
			// repeated monitor commands add further readers on the same queue.
			queueConsumer.start();
		}

	}	
	
	/**
	 * Show associated description pattern
	 * 
	 * @param key Queue key
	 * @param out 
	 */
	private void showQueue(String key, PrintStream out) {
		out.println("  key:     " + key);
		MessageQueue messageQueue = queueService_.getQueue(key);
		if (messageQueue == null) {
			out.println("  unknown...");
		} else {
			// The pattern comes from the pub/sub receiver and the count from the queue's stored
			// descriptors.
			out.println("  pattern: " + queueService_.getPattern(key));
			out.println("  nbMsgs:  " + messageQueue.nbMessages());
		}
	}

	/**
	 * Show informations related to this queue
	 * 
	 * @param toks
	 * @param out
	 */
	public void show(String[] toks, PrintStream out) {
		if (toks.length < 1) {
			help("  ", out);
		} else {
			out.println("show subscription(s)");
			// With no keys given every registered queue is shown, otherwise only the named ones;
			// an unknown name prints 'unknown...'.
			if (toks.length == 1) {
				for (String key : queueService_.getKeys()) {
					showQueue(key, out);
				}
			} else {
				for (int i=1; i<toks.length; i++) 
					showQueue(toks[i], out);
			}
		}
	}

	public void source(String[] toks, PrintStream out) {
		if (toks.length != 2) {
			help("  ", out);
		} else {
			// Hands the file name from the single argument to parseCommandFile.
			parseCommandFile(toks[1], out);
		}
	}
	
    public void status(String[] toks, PrintStream out) {
		if (toks.length != 1) {
			help("  ", out);
		} else {
			out.println(queueService_);
		}
	}

	public void suspend(String[] toks, PrintStream out) {
		if (toks.length != 1) {
			help("  ", out);
		} else {
			queueService_.suspend();
		}
	}
	
	public void verbosity(String[] toks, PrintStream out) {
		if (toks.length != 2) {
			help("  ", out);
		} else {
			// The value -1 marks a parse failure; only non-negative levels are passed on, so a
			// negative argument is ignored as well.
			int level = -1;
			try {
				level = Integer.parseInt(toks[1]);
			} catch (Exception e) {
				out.println("Could not parse verbosity level");
			}
			if (level >= 0) queueService_.setVerbosity(level);
		}
	}
}
