package casa.dodwan.docware;

import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.StringGenerator;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.PatternSyntaxException;

/**
 * The attributes of a document, each a name with a string value. Its text form is
 * "name=value;name=value": a value may hold a regular expression or a comma-separated list.
 */
public class Descriptor {

	/**
	 * Read directly by DescriptorBufferizer.
	 */
	Map<String, String> attributes_ = new TreeMap<String, String>();

	public Descriptor() {
	}

	public Descriptor(Descriptor descriptor) {
		attributes_.putAll(descriptor.attributes_);
	}

	/**
	 * Reads the text form, e.g. "topic=news;src=n1". A pair is cut at its first '=', so a value
	 * may hold '='; words without '=' are ignored.
	 */
	public static Descriptor fromAttributes(String attributes) {
		Descriptor descriptor = new Descriptor();
		for (String pair : attributes.split(";")) {
			int equal = pair.indexOf('=');
			if (equal > 0) {
				descriptor.setAttribute(pair.substring(0, equal), pair.substring(equal + 1));
			}
		}
		return descriptor;
	}

	public String getAttribute(String name) {
		return attributes_.get(name);
	}

	/**
	 * A null value removes the attribute.
	 */
	public void setAttribute(String name, String value) {
		if (value == null) {
			attributes_.remove(name);
		} else {
			attributes_.put(name, value);
		}
	}

	public void removeAttribute(String name) {
		attributes_.remove(name);
	}

	public String getDocumentId() {
		return getAttribute("_docid");
	}

	public void setDocumentId(String id) {
		setAttribute("_docid", id);
	}

	public void setUniqueDocumentId() {
		setDocumentId(StringGenerator.getGenerator().newString());
	}

	public String getKey() {
		return getDocumentId();
	}

	public int getNbFragments() {
		String value = getAttribute("_nbfrag");
		return value == null ? 0 : Integer.parseInt(value);
	}

	public void setNbFragments(int nbFragments) {
		setAttribute("_nbfrag", String.valueOf(nbFragments));
	}

	/**
	 * In ms, -1 when unset.
	 */
	public long getLifetime() {
		String value = getAttribute("_ltime");
		return value == null ? -1 : Long.parseLong(value);
	}

	public void setLifetime(long lifetime) {
		setAttribute("_ltime", String.valueOf(lifetime));
	}

	/**
	 * Null when unset, or when the attribute does not parse.
	 */
	public Date getDeadline() {
		String value = getAttribute("_deadline");
		try {
			return value == null ? null : DataFormatting.from_date(value);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A null date leaves the deadline unset.
	 */
	public void setDeadline(Date deadline) {
		setAttribute("_deadline", deadline == null ? null : DataFormatting.to_date(deadline));
	}

	public String getSource() {
		return getAttribute("src");
	}

	public void setSource(String source) {
		setAttribute("src", source);
	}

	public void setDestination(String destination) {
		setAttribute("_dst", destination);
	}

	public String getServiceType() {
		return getAttribute("_stype");
	}

	/**
	 * True when every attribute of the pattern is present here, with a value that matches the
	 * pattern's value as a regular expression, or as plain text when it is not a valid expression.
	 * An empty pattern matches every descriptor.
	 */
	public boolean matches(Descriptor pattern) {
		for (Map.Entry<String, String> entry : pattern.attributes_.entrySet()) {
			String value = getAttribute(entry.getKey());
			if (value == null || !matches(value, entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	private static boolean matches(String value, String pattern) {
		try {
			return value.matches(pattern);
		} catch (PatternSyntaxException ex) {
			return value.equals(pattern);
		}
	}

	/**
	 * Returns the document ids of the descriptors that match this pattern.
	 */
	public Collection<String> getMatchingKeys(Collection<Descriptor> descriptors) {
		Set<String> keys = new HashSet<String>();
		for (Descriptor descriptor : descriptors) {
			if (descriptor.matches(this)) {
				keys.add(descriptor.getDocumentId());
			}
		}
		return keys;
	}

	public String toString() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : attributes_.entrySet()) {
			if (text.length() > 0) {
				text.append(';');
			}
			text.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return text.toString();
	}
}
