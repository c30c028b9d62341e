package casa.dodwan.docware;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The subscription patterns of a host, as announced to its peers.
 */
public class Profile {

	private Set<Descriptor> descriptors_ = new LinkedHashSet<Descriptor>();

	public void add(Descriptor descriptor) {
		descriptors_.add(descriptor);
	}

	public Set<Descriptor> descriptors() {
		return descriptors_;
	}

	public String toString() {
		return "Profile" + descriptors_;
	}
}
