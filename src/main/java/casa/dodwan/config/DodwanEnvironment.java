package casa.dodwan.config;

import casa.dodwan.util.ConfigurationProperties;
import casa.dodwan.util.ServiceEnvironment;
import casa.dodwan.util.SystemEnvironment;

import java.io.File;

/**
 * The settings of a node, read from the "dodwan" service environment: the defaults file, the
 * user file, then the -Ddodwan.<field>=value system properties. Sizes may be written as 32k or
 * 2m.
 */
public class DodwanEnvironment {

	private static DodwanEnvironment instance_ = null;

	public static synchronized DodwanEnvironment getInstance() {
		if (instance_ == null) {
			instance_ = new DodwanEnvironment();
		}
		return instance_;
	}

	/**
	 * The node's state folder: cache, pubsub, queue, log, pid and cport.
	 */
	public File directory;

	/**
	 * TCP console port: -1 for none, 0 for any free port.
	 */
	public int console_port;

	/**
	 * Period of the activity log in ms; 0 for none.
	 */
	public long activity_period;

	public int cache_capacity;

	/**
	 * Number of documents offered to a peer at once.
	 */
	public int offer_capacity;

	/**
	 * Largest fragment of a payload; with its descriptor, a fragment fits one UDP datagram.
	 */
	public int fragmentation_threshold;

	/**
	 * Largest payload published; 0 for no limit.
	 */
	public int max_payload_size;

	private DodwanEnvironment() {
		ConfigurationProperties properties = new ServiceEnvironment("dodwan").properties;
		directory = SystemEnvironment.getPath(properties.getString("dodwan.directory", SystemEnvironment.varHostPath));
		console_port = properties.getInteger("dodwan.console_port", 0);
		activity_period = properties.getLong("dodwan.activity_period", 0);
		cache_capacity = properties.getQuantifiedInteger("dodwan.cache_capacity", 0);
		offer_capacity = properties.getInteger("dodwan.offer_capacity", 10);
		fragmentation_threshold = properties.getQuantifiedInteger("dodwan.fragmentation_threshold", 32 * 1024);
		max_payload_size = properties.getQuantifiedInteger("dodwan.max_payload_size", 0);
	}

	public void displayProperties() {
		System.out.println("DoDWAN " + SystemEnvironment.version + " on host " + SystemEnvironment.host);
		System.out.println("  directory               = " + directory);
		System.out.println("  console_port            = " + console_port);
		System.out.println("  activity_period         = " + activity_period);
		System.out.println("  cache_capacity          = " + cache_capacity);
		System.out.println("  offer_capacity          = " + offer_capacity);
		System.out.println("  fragmentation_threshold = " + fragmentation_threshold);
		System.out.println("  max_payload_size        = " + max_payload_size);
	}
}
