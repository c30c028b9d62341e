/*
 * Builds one set of settings from three layers. The first is a default file whose ${name}
 * references are filled from system properties; the others are entries of a user file and of the
 * system properties whose keys start with the namespace and are not listed as immutable. Lookups
 * fall back to the defaults, and typed getters return the caller's default when a key is absent or
 * unparsable. Setters record the keys they change so saveUserConfiguration can write just those
 * back into the user file.
 */
package casa.dodwan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;

public class ConfigurationProperties {

	private String userConfFileName_ = null;
	private Properties defaultProps_;
	private Properties confProps_;
	/**
	 * Holds what was read from the user file; saveUserConfiguration adds modified keys to it
	 * before writing.
	 */
	private Properties userProps_ = null;
	/**
	 * Keys changed through the setters since the last saveUserConfiguration.
	 */
	private HashSet<String> modifiedKeys_;

	public ConfigurationProperties(String namespace,
			String defaultConfFileName,
			String userConfFileName) {
		
		System.out.println("Create ConfigurationProperties("+namespace+", "+defaultConfFileName+", "+userConfFileName);
		userConfFileName_ = userConfFileName;
		defaultProps_ = new Properties();
		userProps_ = new Properties();
		modifiedKeys_ = new HashSet<String>();
		
		File file;
		FileInputStream fis;
		
		/*
		 *  Load default configuration if it exists
		 */
		if(defaultConfFileName!=null) {
			file = new File(defaultConfFileName);
			if(file.exists()) {
				try {
					System.out.println("ConfigurationProperties() : Reading default configuration file "+defaultConfFileName);
					fis = new FileInputStream(file);
					try {
						defaultProps_.load(fis);
					} finally {
						fis.close();
					}
				} catch (Exception e) {
					System.out.println("ConfigurationProperties() :  Cannot read default configuration file "+defaultConfFileName);
				}
			}
		} 
		
		//
		// Default properties may contain variables to be replaced by their values
		//
		replaceVariables(defaultProps_);
		
		// confProps_ starts with no own entries and falls back to the defaults in getProperty;
		// later setProperty calls shadow a default without changing it.
		confProps_ = new Properties(defaultProps_);
		
		/*
		 * Variables that are immutable must not be overriden by user
		 * configuration file or system properties
		 * e.g. immutable = mydefaultvariable,mysecondvariable
		 * does not allow mydefaultvariable and mysecondvariable
 		 * to be modified by user configuration file or 
		 * system properties.
		 */
		HashSet<String> immutable = new HashSet<String>();
		// At this point only the defaults can supply the immutable list, so user files and system
		// properties cannot change it; names are trimmed, so "a, b" protects a and b.
		String str = confProps_.getProperty("immutable");
		if(str!=null) {
			String[] vars = str.split(",");
			for(int i=0; i<vars.length; ++i) {
				immutable.add(vars[i].trim());
			}
		}

		/*
		 * Load and complete with user configuration file if it exists
		 */
		
		if(userConfFileName!=null) {
			file = new File(userConfFileName);
			if(file.exists()) {
				try {
					System.out.println("ConfigurationProperties() : Reading user configuration file "+userConfFileName);
					fis = new FileInputStream(file);
					try {
						userProps_.load(fis);
					} finally {
						fis.close();
					}

					// add user properties to configuration properties
					complete(confProps_,userProps_,namespace,immutable);

				} catch (Exception e) {
					System.out.println("ConfigurationProperties() :  Cannot read user configuration file "+userConfFileName);
				}
			}
		}

		/* 
		 * Complete with system properties
		 */ 
	
		complete(confProps_,System.getProperties(),namespace,immutable);
	}
	
	private void complete(Properties p1,
						  Properties p2,
						  String namespace,
						  HashSet<String> immutable) {
		Enumeration enumKeys = p2.keys();
		while (enumKeys.hasMoreElements()) {
			String key = (String) enumKeys.nextElement();
			// The test is a plain prefix match on the key string, with no separator required.
			if (key.startsWith(namespace) && !immutable.contains(key)) {
				String value = p2.getProperty(key);
				p1.setProperty(key,replaceVariables(value));
			}
		}
	}
	
	private void replaceVariables(Properties p) {
		Enumeration enumKeys = p.keys();
		while (enumKeys.hasMoreElements()) {
			String key = (String) enumKeys.nextElement();
			p.setProperty(key,replaceVariables(p.getProperty(key)));
		}
	}
	
	/**
	 * Replaces each ${name} with the system property of that name; unknown names, ${} and an
	 * unclosed ${ stay as they are. With system property a=1 and b not set, "p${a}q${b}" becomes
	 * "p1q${b}". The search resumes after the inserted value, so text brought in by a value is not
	 * expanded again.
	 */
	private String replaceVariables(String s) {
		String result = s;
		int begin = result.indexOf("${");
		int end;
		while (begin!=-1) {
			end = result.indexOf("}", begin + 2);
			if (end == -1) break;
			if (begin == end - 2) {
				// Skip ${}
				begin = result.indexOf("${", end);
			} else {
				String vname = result.substring(begin + 2,end);
				String value = System.getProperty(vname);
				if (value != null) {
					result = result.substring(0, begin) + value
							+ result.substring(end + 1, result.length());
					begin = result.indexOf("${", begin + value.length());
				} else {
					begin = result.indexOf("${", end);
				}
			}
		}
		return result;
	}

	public void saveConfiguration() throws IOException {
		if (userConfFileName_ != null) {
			System.out.println("ConfigurationProperties()saveConfiguration(): Writing file "+userConfFileName_);
			FileOutputStream fos = new FileOutputStream(userConfFileName_);
			// store writes only confProps_'s own entries, not the defaults behind it, so the file
			// gets user, system and set values but no default-only keys.
			confProps_.store(fos, null);
			fos.close();
		}
	}
	
	public void saveUserConfiguration() throws IOException {
		// Nothing is written unless a setter has run since the last save; keys already in the user
		// file are kept, and the modified ones are overwritten or added.
		if (userConfFileName_ != null && !modifiedKeys_.isEmpty()) {
			System.out.println("ConfigurationProperties().saveUserConfiguration(): Writing file "+userConfFileName_);
			FileOutputStream fos = new FileOutputStream(userConfFileName_);
			for(String key:modifiedKeys_) {
				userProps_.setProperty(key,confProps_.getProperty(key));
			}
			userProps_.store(fos, null);
			fos.close();
			modifiedKeys_.clear();
		}
	}
	
	public String getString(String property, String defaultValue) {
		String s = confProps_.getProperty(property);
		String result = defaultValue;
		if (s != null) {
			result = s;
		}
		return result;
	}
	
	public int getInteger(String property,int defaultValue) {
		String s = confProps_.getProperty(property);
		int result = defaultValue;
		if(s!=null) {
			try  {
				result = Integer.parseInt(s);
			} catch (NumberFormatException e) {}
		}
		return result;
	}

	public int getQuantifiedInteger(String property,int defaultValue) {
		String s = confProps_.getProperty(property);
		int result = defaultValue;

		if(s==null)
			return result;

		// Suffixes are tested longest first: "mb" and "kb" also end with "b", so checking "b"
		// earlier would leave "2m" or "4k" to parse as digits.
		int multiplier = 1;

		s=s.toLowerCase();
		int len = s.length();
		try {

			if(s.endsWith("mb")) {
				multiplier = 1024*1024;
				String d = s.substring(0,len-2);
				result = Integer.parseInt(d);
			} else if(s.endsWith("m")) {
				multiplier = 1024*1024;
				String d = s.substring(0,len-1);
				result = Integer.parseInt(d);
			} else if(s.endsWith("kb")) {
				multiplier = 1024;
				String d = s.substring(0,len-2);
				result = Integer.parseInt(d);
			} else if(s.endsWith("k")) {
				multiplier = 1024;
				String d = s.substring(0,len-1);
				result = Integer.parseInt(d);
			} else if(s.endsWith("b")) {
				String d = s.substring(0,len-1);
				result = Integer.parseInt(d);
			} else {
				result = Integer.parseInt(s);
			}
			
		} catch (NumberFormatException e) {
			return defaultValue;
		}
		// After lowercasing, "4K" gives 4*1024 = 4096 and "2MB" gives 2*1048576; the product is an
		// int, so "2048m" wraps to -2147483648.
		return multiplier*result;
	}

	public long getLong(String property,long defaultValue) {
		String s = confProps_.getProperty(property);
		long result = defaultValue;
		if(s!=null) {
			try  {
				result = Long.parseLong(s);
			} catch (NumberFormatException e) {}
		}
		return result;
	}

	public boolean getBoolean(String property,boolean defaultValue) {
		String s = confProps_.getProperty(property);
		boolean result = defaultValue;
		if(s!=null) {
			try  {
				// Boolean.parseBoolean never throws; any value other than "true", ignoring case,
				// gives false even when the default is true.
				result = Boolean.parseBoolean(s);
			} catch (NumberFormatException e) {}
		}
		return result;
	}

	public double getDouble(String property,double defaultValue) {
		String s = confProps_.getProperty(property);
		double result = defaultValue;
		if(s!=null) {
			try  {
				result = Double.parseDouble(s);
			} catch (NumberFormatException e) {}
		}
		return result;
	}

	public void setString(String property,String value) {
		confProps_.setProperty(property,value);
		// Marking the key lets saveUserConfiguration write it back.
		modifiedKeys_.add(property);
	}
	
	public void setInteger(String property,int value) {
		confProps_.setProperty(property, Integer.toString(value));
		modifiedKeys_.add(property);
	}

	public void setLong(String property,long value) {
		confProps_.setProperty(property, Long.toString(value));
		modifiedKeys_.add(property);
	}

	public void setBoolean(String property,boolean value) {
		confProps_.setProperty(property, Boolean.toString(value));
		modifiedKeys_.add(property);
	}

	public void setDouble(String property,double value) {
		confProps_.setProperty(property, Double.toString(value));
		modifiedKeys_.add(property);
	}
	
	public void dump() {
		System.out.println("############# Default Configuration properties :");
		list(defaultProps_);
		System.out.println("############# User Configuration properties :");
		list(userProps_);
		System.out.println("############# Configuration properties :");
		list(confProps_);
	}

	private void list(Properties p) {
		// keys() lists only own entries, so the merged listing does not show values known only
		// from the defaults.
		Enumeration enumKeys = p.keys();
		while (enumKeys.hasMoreElements()) {
			String key = (String) enumKeys.nextElement();
			String value = p.getProperty(key);
			System.out.println(key + " = " + value);
		}
	}
}
