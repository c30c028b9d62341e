package casa.dodwan.util;

/**
 * Tells whether an object prints what it does; off by default.
 */
public class Verbosity {

	private boolean isEnabled_ = false;

	public void enable() {
		isEnabled_ = true;
	}

	public void disable() {
		isEnabled_ = false;
	}

	public boolean isEnabled() {
		return isEnabled_;
	}
}
