package casa.dodwan.util;

/**
 * The timer shared by all the platform's scheduled tasks. Its thread is a daemon, so it never
 * keeps the process alive.
 */
public class Timer extends java.util.Timer {

	private static Timer instance_ = null;

	public static synchronized Timer getInstance() {
		if (instance_ == null) {
			instance_ = new Timer();
		}
		return instance_;
	}

	private Timer() {
		super("timer", true);
	}
}
