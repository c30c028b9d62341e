package casa.dodwan.util;

/**
 * Thrown when an option has no value, or a value that does not parse.
 */
public class ArgumentParsingException extends Exception {

	/**
	 * The option whose value could not be parsed, e.g. "-lp".
	 */
	public String argument;

	public ArgumentParsingException(String argument) {
		super(argument);
		this.argument = argument;
	}

	public String toString() {
		return "Could not parse argument for option '" + argument + "'";
	}
}
