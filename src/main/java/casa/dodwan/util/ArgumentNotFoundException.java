package casa.dodwan.util;

/**
 * Thrown when an option is absent from a command line.
 */
public class ArgumentNotFoundException extends Exception {

	/**
	 * The option that was searched for, e.g. "-k".
	 */
	public String argument;

	public ArgumentNotFoundException(String argument) {
		super(argument);
		this.argument = argument;
	}

	public String toString() {
		return "Argument '" + argument + "' is missing";
	}
}
