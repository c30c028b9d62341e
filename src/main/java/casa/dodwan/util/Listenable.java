package casa.dodwan.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the listeners of an object.
 */
public class Listenable<L> {

	private List<L> listeners_ = new ArrayList<L>();

	public synchronized void addListener(L listener) {
		listeners_.add(listener);
	}

	public synchronized void removeListener(L listener) {
		listeners_.remove(listener);
	}

	/**
	 * Returns a copy, so listeners may be added or removed while callers iterate it.
	 */
	public synchronized List<L> getListeners() {
		return new ArrayList<L>(listeners_);
	}
}
