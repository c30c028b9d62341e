/*
 * Builds the configuration of a named service, registers it in a static table under that name,
 * then finds a defaults file and a configuration file and loads them into ConfigurationProperties.
 * Both paths derive from SystemEnvironment, so its paths must be settled before construction.
 */
package casa.dodwan.util;

import java.io.File;
import java.util.Hashtable;

//=============================================================
/**
 * Holds the configuration properties of a named service.
 */
public class ServiceEnvironment
{

	private static Hashtable<String, ServiceEnvironment> instances = new Hashtable<String, ServiceEnvironment>();

	public static ServiceEnvironment getInstance(String servicename)
	{
		// Returns null for a name that no instance has been built for.
		return instances.get(servicename);
	}

	private String name_ = null;
	public ConfigurationProperties properties = null;

	public ServiceEnvironment(String servicename)
	{
		super();
		name_ = servicename;
		// Registration comes before the properties load, and a later instance with the same name
		// replaces this one in the table.
		instances.put(servicename, this);

		String defaultspathname = System.getProperty(servicename + ".defaults");
		if (defaultspathname == null)
		{
			defaultspathname = SystemEnvironment.homePath + File.separator + "conf" + File.separator + servicename + ".defaults";
		}
		String pathname = System.getProperty(servicename + ".conf");

		if (pathname == null)
		{
			String varhostconfpathname = SystemEnvironment.baseHostPath + File.separator + "conf";
			File varhostconf = new File(varhostconfpathname);
			if (!varhostconf.exists())
			{
				varhostconf.mkdirs();
			}
			pathname = varhostconfpathname + File.separator + servicename + ".conf";
		}
		properties = new ConfigurationProperties(servicename, defaultspathname, pathname);
	}

	public String getName()
	{
		return name_;
	}

	public ConfigurationProperties getProperties()
	{
		return properties;
	}
}
//-------------------------------------------------------------
