package casa.dodwan.util;

/**
 * An object that can be enabled or disabled, and suspended or resumed. It starts disabled and
 * not suspended.
 */
public class Suspendable {

	protected boolean isSuspended_ = false;

	private boolean isEnabled_ = false;

	public void suspend() {
		isSuspended_ = true;
	}

	public void resume() {
		isSuspended_ = false;
	}

	public boolean isSuspended() {
		return isSuspended_;
	}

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
