package casa.dodwan.util;

/**
 * A service of the platform, controlled through its own console.
 */
public abstract class Service extends Suspendable {

	public Verbosity verbosity = new Verbosity();

	public abstract Console console();
}
