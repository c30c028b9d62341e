/*
 * Looks up a command-line option by exact match and reads the argument that follows it as a typed
 * value. Every typed lookup first calls searchIndex. It throws ArgumentNotFoundException when the
 * option is absent, and ArgumentParsingException when the option is the last argument or its value
 * fails to parse; for args {"-n","5"}, searchInt("-n", args) returns 5.
 */
package casa.dodwan.util;

public class ArgumentParsing {



	
	/**
	 * Conversion is left to DataFormatting.from_hh_mm_ss; any exception it throws is reported as
	 * an ArgumentParsingException naming the option.
	 */
	public static long search_hh_mm_ss(String argument,String[] args) throws Exception {
		int i = searchIndex(argument,args);
		if(i==-1) {
			throw new ArgumentNotFoundException(argument);
		} else if(i==args.length-1) {
			throw new ArgumentParsingException(argument);
		} else {
			try {
				long result = DataFormatting.from_hh_mm_ss(args[i+1]);
				return result;
			} catch (Exception e) {
				throw new ArgumentParsingException(argument);
			}
		}
	}
	
	public static double searchDouble(String argument,String[] args) throws Exception {
		int i = searchIndex(argument,args);
		if(i==-1) {
			throw new ArgumentNotFoundException(argument);
		} else if(i==args.length-1) {
			throw new ArgumentParsingException(argument);
		} else {
			try {
				double result = Double.parseDouble(args[i+1]);
				return result;
			} catch (Exception e) {
				throw new ArgumentParsingException(argument);
			}
		}
	}
	
	/**
	 * Returns the index of the first argument equal to the option, or -1; later repeats of the
	 * option are never seen.
	 */
	public static int searchIndex(String argument, String[] args) {
		int found = -1;
		for (int count = 0; count < args.length; count++) {
			if (args[count].equals(argument)) {
				found =  count;
				break;
			}
		}
		return found;
	}
	
	public static int searchInt(String argument, String[] args) throws Exception {
		int i = searchIndex(argument,args);
		if(i==-1) {
			throw new ArgumentNotFoundException(argument);
		} else if(i==args.length-1) {
			throw new ArgumentParsingException(argument);
		} else {
			try {
				int result = Integer.parseInt(args[i+1]);
				return result;
			} catch (Exception e) {
				throw new ArgumentParsingException(argument);
			}
		}
	}

	public static long searchLong(String argument, String[] args) throws Exception {
		int i = searchIndex(argument,args);
		if(i==-1) {
			throw new ArgumentNotFoundException(argument);
		} else if(i==args.length-1) {
			throw new ArgumentParsingException(argument);
		} else {
			try {
				long result = Long.parseLong(args[i+1]);
				return result;
			} catch (Exception e) {
				throw new ArgumentParsingException(argument);
			}
		}
	}

	public static boolean searchBoolean(String argument, String[] args) throws Exception {
		int i = searchIndex(argument,args);
		if(i==-1) {
			throw new ArgumentNotFoundException(argument);
		} else if(i==args.length-1) {
			throw new ArgumentParsingException(argument);
		} else {
			try {
				// Boolean.parseBoolean does not throw: any value other than "true", ignoring case,
				// gives false, so a misspelt value is read as false rather than rejected.
				boolean result = Boolean.parseBoolean(args[i+1]);
				return result;
			} catch (Exception e) {
				throw new ArgumentParsingException(argument);
			}
		}
	}
	
	public static String searchString(String argument, String[] args) throws Exception {
		int i = searchIndex(argument,args);
		if(i==-1) {
			throw new ArgumentNotFoundException(argument);
		} else if(i==args.length-1) {
			throw new ArgumentParsingException(argument);
		} else {
			// The next argument is returned as is, even if it is itself an option.
			return args[i+1];
		}
	}

	public static String[] searchStringArray(String argument, String[] args) throws Exception {
		int i = searchIndex(argument,args);
		if(i==-1) {
			throw new ArgumentNotFoundException(argument);
		} else if(i==args.length-1) {
			throw new ArgumentParsingException(argument);
		} else {
			// Copies every argument after the option, up to the end of args; for {"-f","a","b"}
			// this gives {"a","b"}.
			int len = args.length - i - 1;
			String[] result = new String[len];
			for (int k = 0; k < len; k++) {
				result[k] = args[k + i + 1];
			}
			return result;
		}
	}

}
