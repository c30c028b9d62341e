package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.PrintStream;

//=============================================================
/**
 *  A default console for Service objects.
 *  The bundled commands allows to control the status of a Service object:
 *  - enable/disable
 *  - suspend/resume
 *  - verbosity
 */
public class ServiceConsole extends Console
{

	/**
	 * The Service object controlled by the console.
	 */
	public Service service_;

	/**
	 * Builds a ServiceConsole bound to a Service object.
	 */
	public ServiceConsole(Service service)
	{
		service_ = service;
		prompt_ = "% ";
	}

	/**
	 * Builds a ServiceConsole bound to a Service object and
	 * when a prompt string is given.
	 */
	public ServiceConsole(String prompt, Service service)
	{
		service_ = service;
		prompt_ = prompt;
	}

	/**
	 * Sets the verbosity status of the service according to the
	 * input arguments: 'verbosity [0|1]'.
	 */
	public void verbosity(String args[], PrintStream out)
	{
		// Missing level prints the usage and leaves verbosity unchanged.
		if (args.length < 2)
		{
			help("  ", out);
			return;
		}
		// Stays -1 when parsing fails, so an unparsable level disables verbosity.
		int verbosity = -1;
		try
		{
			verbosity = Integer.parseInt(args[1]);
		} catch (Exception exception)
		{
			out.println("Could not parse verbosity level");
		}
		// Any positive level enables verbosity; zero and negatives disable it.
		if (verbosity > 0)
		{
			service_.verbosity.enable();
		} else
		{
			service_.verbosity.disable();
		}
	}

	/**
	 * Enables the service.
	 */
	public void enable(String args[], PrintStream out)
	{
		// These commands take no argument; any extra word prints the usage instead of acting.
		if (args.length != 1)
		{
			help("  ", out);
			return;
		}
		service_.enable();
	}

	/**
	 * Disables the service.
	 */
	public void disable(String args[], PrintStream out)
	{
		if (args.length != 1)
		{
			help("  ", out);
			return;
		}
		service_.disable();
	}

	/**
	 * Suspends the service.
	 */
	public void suspend(String args[], PrintStream out)
	{
		if (args.length != 1)
		{
			help("  ", out);
			return;
		}
		service_.suspend();
	}

	/**
	 * Resumes the service.
	 */
	public void resume(String args[], PrintStream out)
	{
		if (args.length != 1)
		{
			help("  ", out);
			return;
		}
		service_.resume();
	}

	/**
	 * Returns the status of the Service object.
	 */
	public void status(String args[], PrintStream out)
	{
		if (args.length != 1)
		{
			help("  ", out);
			return;
		}
		out.println("Enabled: " + service_.isEnabled());
		out.println("Suspended: " + service_.isSuspended());
	}

	/**
	 * Prints out on a text stream a usage message.
	 */
	public void help(String prefix, PrintStream out)
	{
		out.println(prefix + "[e]nable / [d]isable\n" + prefix
						+ "[sus]pend / [res]ume\n" + prefix + "[st]atus\n"
						+ prefix + "[v]erbosity <level>\n");
	}

	/**
	 * Executes a command according to its name (first argument).
	 */
	public void processCommand(String args[], BufferedReader in,
					PrintStream out)
	{
		// An empty command line prints the usage.
		if (args.length < 1)
		{
			help("  ", out);
			return;
		}
		// Commands match by prefix in this order, so any word starting with 'd', 'e', 'h' or 'v'
		// is accepted. Words starting with 's' need 'st' or 'sus' to tell status from suspend.
		if (args[0].startsWith("d"))
		{
			disable(args, out);
		} else if (args[0].startsWith("e"))
		{
			enable(args, out);
		} else if (args[0].startsWith("h"))
		{
			out.println("Command Set\n");
			help("  ", out);
		} else if (args[0].startsWith("res"))
		{
			resume(args, out);
		} else if (args[0].startsWith("st"))
		{
			status(args, out);
		} else if (args[0].startsWith("sus"))
		{
			suspend(args, out);
		} else if (args[0].startsWith("v"))
		{
			verbosity(args, out);
		} else
		{
			out.println("Unknown command");
			help("  ", out);
		}
	}
}
//=============================================================
