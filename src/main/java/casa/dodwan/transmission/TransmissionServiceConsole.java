/*
 * Gives an interactive text console over a TransmissionService. processCommand picks a handler
 * from the prefix of the first word, and each handler checks its argument count, printing the help
 * text when the count does not fit, before acting on the service, its ChannelManager, its
 * dispatcher or the shared DodwanEnvironment. Channels are built by reflection from a class name
 * given with -t, registered under an id, and opened at once only while the service is running;
 * otherwise the service's resume opens them later. Failures are printed on the given PrintStream
 * instead of being thrown.
 */
package casa.dodwan.transmission;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.net.Channel;
import casa.dodwan.net.ChannelManager;
import casa.dodwan.net.TCP_Server;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Dispatcher;
import casa.dodwan.util.Environment;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**    TransmissionService Console
 */
public class TransmissionServiceConsole extends Console {

	/**
	 * The service every command acts on; it is set once by the constructor.
	 */
	public TransmissionService transmissionService_;

	/**
	 *     TransmissionServiceConsole
	 */
	public TransmissionServiceConsole(String prompt, TransmissionService t) {
		transmissionService_ = t; 
		// prompt_ is not declared here, so it comes from Console.
		prompt_ = prompt;
	}

	/**
	 *     TransmissionServiceConsole
	 */
	public TransmissionServiceConsole(TransmissionService t) {
		// Uses "trans% " as the default prompt.
		this("trans% ", t);
	}
	
	/**     help
	 */
	@Override
	public void help(String prefix, PrintStream pstr) {
			pstr.println(prefix + "[a]dd channelId [-t className] args...");
			pstr.println(prefix + "[e]nable / [d]isable");
			pstr.println(prefix + "[j]oin [-a mcastaddr] <-i if>");
			pstr.println(prefix + "[le]ave [-a mcastaddr] <-i if>");
			pstr.println(prefix + "[li]st");
			pstr.println(prefix + "[n]eighbourhood");
			pstr.println(prefix + "[rem]ove channelId");
			pstr.println(prefix + "[su]spend / [res]ume");
			pstr.println(prefix + "[st]atus");
			pstr.println(prefix + "[setf] <-ft fragmentationThreshold> ");
			pstr.println(prefix + "[sen]d <file+>");
			pstr.println(prefix + "[ser]ver <port>");
			pstr.println(prefix + "[rec]eive <file+>");
			pstr.println(prefix + "[v]erbosity <level>\n");
	}
	/**     processCommand
	 */
	@Override
	public void processCommand(String[] argv, BufferedReader is, PrintStream pstr)  {
       	// An empty command line just prints the help text.
       	if (argv.length < 1) {
    		help("  ", pstr);
    		return;
    	}
       	// The word goes to the first branch whose prefix it starts with, so both "status" and "st"
       	// reach transmissionStatus. A bare "s" starts with none of "sen", "ser", "st" or "su", so
       	// it falls through to "Unknown command". Three-letter prefixes are needed to tell "rec",
       	// "rem" and "res" apart.
       	if (argv[0].startsWith("a"))
       		transmissionAddChannel(argv, pstr);
       	else if (argv[0].startsWith("e"))
       		transmissionEnable(argv, pstr);
       	else if (argv[0].startsWith("d"))
       		transmissionDisable(argv, pstr);
       	else if (argv[0].startsWith("frag"))
       		transmissionFragmentation(argv, pstr);
       	else if (argv[0].startsWith("j"))
       		transmissionJoin(argv, pstr);
       	else if (argv[0].startsWith("l"))
       		transmissionListChannels(argv, pstr);
    	else if (argv[0].startsWith("n"))
    		transmissionNeighbourhood(argv, pstr);
       	else if (argv[0].startsWith("rec"))
       		transmissionReceive(argv, pstr);
   		else if (argv[0].startsWith("rem"))
       		transmissionRemove(argv, pstr);
   		else if (argv[0].startsWith("res"))
       		transmissionResume(argv, pstr);
   		else if (argv[0].startsWith("sen"))
       		transmissionSend(argv, pstr);
   		else if (argv[0].startsWith("ser"))
       		transmissionAddServer(argv, pstr);
       	else if (argv[0].startsWith("st"))
       		transmissionStatus(argv, pstr);
   		else if (argv[0].startsWith("su"))
       		transmissionSuspend(argv, pstr);
   		else if (argv[0].startsWith("v"))
       		transmissionVerbosity(argv, pstr);
       	else if (argv[0].startsWith("h"))  {
       		pstr.println("Transmission Service: Command Set\n");
    		help("  ", pstr);
       	}
       	else {
    		pstr.println("Unknown command");
    		help("  ", pstr);
       	}
	}
	
	/**
	 * Expects an argument array that holds no words at all; any word prints the help text.
	 */
	public void resume(String argv[], PrintStream pstr) {
	      if (argv.length != 0)
	    	  help ("  ", pstr);
	      else
	    	  transmissionService_.resume();
	}
	
	public void suspend(String argv[], PrintStream pstr) {
	      if (argv.length != 0)
	    	  help ("  ", pstr);
	      else
	    	  transmissionService_.suspend();
	}
	
	/**
	 * Expects exactly the command word; anything after it prints the help text.
	 */
	public void transmissionDisable(String argv[], PrintStream pstr) {
	      if (argv.length != 1)
	    	  help ("  ", pstr);
	      else
	    	  transmissionService_.disable();
	}
	public void transmissionEnable(String argv[], PrintStream pstr) {
	      if (argv.length != 1)
	    	  help ("  ", pstr);
	      else
	    	  transmissionService_.enable();
	}
	

	/**     transmissionAddServer
	 */
	public void transmissionAddServer(String[] argv, PrintStream pstr) {
		// A port number must follow the command word.
		if (argv.length <= 1) {
        	help("  ", pstr);
        	return;
		}
    	try {
    		// A non-numeric port throws NumberFormatException, which the catch below reports the
    		// same way as a server that fails to start.
    		int port_number = Integer.parseInt(argv[1]);
    		TCP_Server t = new TCP_Server(port_number, transmissionService_.channelManager);
    		t.start();
    	}
    	catch (Exception e) {
    		pstr.println("Could not start TCP_Server on port " + argv[1]);
    		return;
    	}
	}

	/**    transmissionAddChannel
	 */
	public void transmissionAddChannel(String[] argv, PrintStream pstr) {
		// Needs at least the command word, the id and one more word, for example "add u1 -t udp".
		if (argv.length <= 2) {
        	help("  ", pstr);
        	return;
		}
		ChannelManager cmgr = transmissionService_.channelManager;
		String id = argv[1];
		// Ids starting with "-" are rejected so that an option is never taken for the id.
		if (id.startsWith("-")) {
			pstr.println("Invalid id");
			return;
		}
		if (cmgr.hasChannel(id)) {
			pstr.println("Channel " + id + " is already registered");
			return;
		}
		String className = null;
		try {
			// If -t cannot be found or parsed, the exception is printed and no channel is created.
			className = ArgumentParsing.searchString("-t", argv);
		}
		catch(Exception e) {
			pstr.println(e);
			return;
		}
		// "udp" and "tcp" are shorthands; any other value is used as it stands, as a fully
		// qualified class name.
		if (className.equals("udp"))
			className = "casa.dodwan.net.UDP_Channel";
		else if (className.equals("tcp"))
			className = "casa.dodwan.net.TCP_Channel";
		try {
			// The whole argv, including the command word and the id, is handed to the channel
			// constructor to parse.
			Channel channel = getChannel (className, argv, pstr, cmgr);
			cmgr.addChannel(id, channel);
			// While the service is suspended, the channel is only registered;
			// TransmissionService.resume later opens every registered channel that is not yet
			// open.
			if (transmissionService_.isSuspended() == false) {
				channel.open();
			}
		}
		catch(Exception e) {
			// If open() throws, addChannel has already run, so the channel stays registered under
			// its id.
			pstr.println("Channel creation failed (" + e + ")");
		}
	}
	/**
	 * The class must have a public constructor taking (String[], ChannelManager). An unknown class
	 * or a missing constructor surfaces here as ClassNotFoundException or NoSuchMethodException.
	 */
	private Channel getChannel(String className, String argv[], 
			PrintStream pstr, ChannelManager cmgr) throws Exception {
		Channel channel = null;
		try {
			Class c = Class.forName(className);
			Constructor cnstr = c.getConstructor(String[].class, ChannelManager.class);
			channel = (Channel) cnstr.newInstance(argv, cmgr);
			return channel;
		}
		catch(InvocationTargetException e) {
			// InvocationTargetException wraps whatever the channel constructor threw; rethrowing
			// with the cause's message lets the console print the constructor's own error text.
			Throwable targetException = e.getCause();
			throw new Exception(targetException.getMessage());
		}
		catch(Exception e) {
			throw e;
		}	
	}

	
	/**    transmissionRemoveChannel
	 */
	public void transmissionRemove(String[] argv, PrintStream pstr) {
		if (argv.length <= 1) {
        	help("  ", pstr);
        	return;
		}
		ChannelManager cmgr =  transmissionService_.channelManager;	
		String id = argv[1];
		// Removing an unknown id only prints a notice and leaves the manager unchanged.
		if (cmgr.hasChannel(id) == false) {
			pstr.println("Channel " + id + " is not registered");
			return;
		}
		cmgr.removeChannel(id);
	}
	
	/**    transmissionListChannels
	 */
	public void transmissionListChannels(String[] argv, PrintStream pstr) {
		// Listing takes no arguments beyond the command word.
		if (argv.length != 1) {
        	help("  ", pstr);
        	return;
		}
		// Title
		pstr.println(DataFormatting.toString("Id", 10) + "\t" +"Channel");
		// Several lines, left justified
		Map<String,Channel> channels = transmissionService_.channelManager.getChannels();
		Iterator<String> it = channels.keySet().iterator();
		String key;
		Channel channel;
		while (it.hasNext()) {
			key = it.next();
			channel = channels.get(key);
			// Each channel is shown through its own toString, next to its id padded to ten
			// characters.
			pstr.println(DataFormatting.toString(key, 10) + "\t" + channel);
		}
		pstr.println();
	}

	/**    transmissionJoin
	 */
	public void transmissionJoin(String[] argv, PrintStream pstr) {
		// Both options are optional here. A missing -a or -i leaves its variable null, and that
		// pattern chooses one of the three branches below.
		String addressMulticast = null;
		String addressInterface = null;
		try {
			try {
				addressMulticast = ArgumentParsing.searchString("-a", argv);
			}
			catch (ArgumentNotFoundException arge) {
			}
			try {
				addressInterface = ArgumentParsing.searchString("-i", argv);
			}
			catch (ArgumentNotFoundException arge) {
			}
		}
		catch (ArgumentParsingException e) {
			Command.parsingException(e);
			return;
		}
		catch (Exception e) {
			pstr.println(e);
		}
		
		// With no -a, the reset message is printed. With -a but no -i, only the group is resolved.
		// With both, the group and the interface are each resolved. InetAddress.getByName throws
		// for a name it cannot resolve, which is reported as "Failed".
		if (addressMulticast == null)
			try {
				pstr.println("Attempting to reset former multicast subscription");
			}
			catch (Exception e) {
				pstr.println("   Failed");
			}
		else if (addressInterface == null)
			try {
				InetAddress multicastGroup = InetAddress.getByName(addressMulticast);
				pstr.println("Attempting to join group " + multicastGroup);
			}
			catch (Exception e) {
				pstr.println("   Failed");
			}
		else
			try {
				InetAddress multicastGroup = InetAddress.getByName(addressMulticast);
				InetAddress networkInterface = InetAddress.getByName(addressInterface);
				pstr.println("Attempting to join group " + multicastGroup
						+ " on interface " + networkInterface);
			}
			catch (Exception e) {
				pstr.println("   Failed");
			}
	}

	/**    transmissionLeave
	 */
	public void transmissionLeave(String[] argv, PrintStream pstr) {
		// Unlike join, -a is required: without it Command.missingArgument reports the error and
		// the method returns. -i stays optional.
		String addressMulticast = null;
		String addressInterface = null;
		try {
			addressMulticast = ArgumentParsing.searchString("-a", argv);
			try {
				addressInterface = ArgumentParsing.searchString("-i", argv);
			}
			catch (ArgumentNotFoundException arge) {
			}
		}
		catch (ArgumentNotFoundException e) {
			Command.missingArgument(e);
			return;
		}
		catch (ArgumentParsingException e) {
			Command.parsingException(e);
			return;
		}
		catch (Exception e) {
			pstr.println(e);
		}

		if (addressInterface == null)
			try {
				InetAddress multicastGroup = InetAddress.getByName(addressMulticast);
				pstr.print("Attempting to leave group " + multicastGroup);
			}
			catch (Exception e) {
				pstr.println("   Failed");
			}
		else
			try {
				// On the interface branch, the group is wrapped in a socket address with port 0,
				// and the interface is found from one of its addresses.
				// NetworkInterface.getByInetAddress yields null when no interface owns that
				// address.
				InetSocketAddress multicastGroup = new InetSocketAddress(addressMulticast, 0);
				NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(addressInterface));
				pstr.print("Attempting to leave group " + multicastGroup
						+ " on interface " + networkInterface);
			}
			catch (Exception e) {
				pstr.println("   Failed");
			}
	}
		
	/**    transmission_receive
	 * That method is used for "receiving" a message emulated from a file,
	 * meaning that the message is injected in the network layer.
	 */
	public void transmissionReceive(String[] argv, PrintStream pstr) {
		// Each file after the command word is handled in turn; an error on one file is printed and
		// the loop moves on to the next.
		if (argv.length <= 1) {
        	help("  ", pstr);
        	return;
		}
		// Messages go straight into the service's dispatcher, the sink that inputSink wraps, so
		// they skip the inputSink that process() writes through.
		Dispatcher<Message> d = transmissionService_.dispatcher;
		for (int f = 1; f < argv.length; ++f) {
			try {
				String fileName = argv[f];
				pstr.println("Emulating the receipt of the document stored in file " + fileName);
				MessageBufferizer mbuf = new MessageBufferizer();
				Message msg = mbuf.fromFile(fileName);
				d.write(msg);
			}
			catch(Exception e) {
				pstr.println(e);
			}
		}
	}

	/**    transmissionResume
	 */
	public void transmissionResume(String[] argv, PrintStream pstr) {
		if (argv.length != 1) {
        	help("  ", pstr);
        	return;
		}
		transmissionService_.resume();
	}

	/**    transmissionSend
	 */
	public void transmissionSend(String[] argv, PrintStream pstr) {
		if (argv.length <= 1) {
        	help("  ", pstr);
        	return;
		}
		for (int f = 1; f < argv.length; ++f) {
			try {
				String fileName = argv[f];
				pstr.println("Sending the document stored in file " + fileName);
				MessageBufferizer mbuf = new MessageBufferizer();
				Message msg = mbuf.fromFile(fileName);
				pstr.println("Sorry: cannot do that right now. Check the code...");
			}
			catch(Exception e) {
				pstr.println(e);
			}
		}
	}

	/**    transmissionFragmentation
	 */
	public void transmissionFragmentation(String[] argv, PrintStream pstr) {
		int threshold;
		try {
			try {
				threshold = ArgumentParsing.searchInt("-ft", argv);
				DodwanEnvironment denv = DodwanEnvironment.getInstance();
				// The value is stored in the DodwanEnvironment singleton, which
				// TransmissionService.toString reads for its threshold line. Without -ft, the
				// inner catch leaves the threshold unchanged.
				denv.fragmentation_threshold = threshold;
			}
			catch (ArgumentNotFoundException arge) {
			}
		}
		catch (ArgumentNotFoundException e) {
			Command.missingArgument(e);
			return;
		}
		catch (ArgumentParsingException e) {
			Command.parsingException(e);
			return;
		}
		catch (Exception e) {
			pstr.println(e);
		}
	}

	
	/**    transmissionStatus
	 */
	public void transmissionStatus(String[] argv, PrintStream pstr) {
		if (argv.length != 1) {
        	help("  ", pstr);
        	return;
		}
		// Prints the service's toString: its enabled flag, its suspended flag and the
		// fragmentation threshold.
		pstr.println(transmissionService_);

		try {
			// Lists every network interface with its up or down state, a multicast mark and all
			// its addresses. Any exception silently ends the listing.
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			while (ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				pstr.println("\nName : " + iface.getDisplayName() 
						+ (iface.isUp() ? " (UP)" : " (DOWN)")
						+ (iface.supportsMulticast() ? " (MCAST)" : ""));
				Enumeration<InetAddress> addrs = iface.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					// Addresses that are Inet6Address instances are labelled Inet6, and all others
					// Inet4.
					pstr.println((addr instanceof Inet6Address ? "Inet6: " : "Inet4: ")
							+ addr);
				}
			}
		}
		catch (Exception e) {};
	}

	/**    transmissionNeighbourhood
	 */
	public void transmissionNeighbourhood(String[] argv, PrintStream pstr) {
		if (argv.length != 1) {
        	help("  ", pstr);
        	return;
		}
		pstr.println("Address\t\t\tId\n");
		Environment env = transmissionService_.environment;
		pstr.println("Code \u00e0 revoir !");
	}
	
	/**    transmissionSuspend
	 */
	public void transmissionSuspend(String[] argv, PrintStream pstr) {
		if (argv.length != 1) {
        	help("  ", pstr);
        	return;
		}
		transmissionService_.suspend();
	}
	
	/**    transmissionVerbosity
	 */
	public void transmissionVerbosity(String[] argv, PrintStream pstr) {
		if (argv.length < 2) {
        	help("  ", pstr);
        	return;
		}
		// The -1 default means that an unparsable level, or any negative number, changes nothing.
		// For example, "v 2" enables verbosity on the service, its dispatcher and its loop, while
		// "v 0" disables all three.
		int verbosity = -1;
		try {
			verbosity = Integer.parseInt(argv[1]);
		}
		catch(Exception e) {
			pstr.println("Could not parse verbosity level");
		}
		if (verbosity >= 0)
			transmissionService_.setVerbosity(verbosity);
	}
}
