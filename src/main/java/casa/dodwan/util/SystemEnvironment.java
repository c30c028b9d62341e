/*
 * Resolves the process-wide directory layout and version once, at class load: home, var and base
 * directories, a host name, and per-host subdirectories under var and base. Values start from JVM
 * system properties and fall back to defaults. Setters replace them later and write them back into
 * system properties, so later readers of those properties see the same paths. getPath and its
 * wrappers turn a path into a directory, creating it when missing.
 */
package casa.dodwan.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

//=============================================================
// SystemEnvironment
//-------------------------------------------------------------
public class SystemEnvironment
{

	public static String version;

	public static String rootPath = System.getProperty("dodwan.root");
	public static String homePath = System.getProperty("dodwan.home");
	public static String varPath = System.getProperty("dodwan.var");
	public static String basePath = System.getProperty("dodwan.base");
	public static String host = System.getProperty("dodwan.host");
	public static String varHostPath;
	public static String baseHostPath;

	//-------------------------------------------------
	// Static initialization
	//-------------------------------------------------

	static
	{
		version = "unknown";

		Properties properties = new Properties();
		// The version comes from the Maven metadata in the jar. With no such resource the stream
		// is null and version stays 'unknown'.
		InputStream stream = SystemEnvironment.class.getResourceAsStream("/META-INF/maven/casa.dodwan/dodwan/pom.properties");
		try
		{
			if (stream != null)
			{
				properties.load(stream);
				stream.close();
			}
		} catch (IOException e)
		{
			System.err.println("No POM properties file found in jar");
		}
		// Falls back to the current value, so a missing file or missing key leaves version as
		// 'unknown'.
		version = properties.getProperty("version", version);

		// If any of the three is missing, all three are rebuilt together and any that were set are
		// discarded; for example, root /opt/x gives /opt/x/home, /opt/x/var and /opt/x/base.
		if (homePath == null || varPath == null || basePath == null)
		{
			if (rootPath != null)
			{
				homePath = rootPath + File.separator + "home";
				System.setProperty("dodwan.home", rootPath + File.separator + "home");
				varPath = rootPath + File.separator + "var";
				System.setProperty("dodwan.var", rootPath + File.separator + "var");
				basePath = rootPath + File.separator + "base";
				System.setProperty("dodwan.base", rootPath + File.separator + "base");
			} else
			{
				// Without a root, the defaults sit under a directory in the user's home and,
				// unlike the root case, are not written back to system properties.
				String rootpathname = System.getProperty("user.home") + File.separator
								+ "DoDWAN" + File.separator;

				homePath = rootpathname + "home";
				varPath = rootpathname + "var";
				basePath = rootpathname + "base";
			}
		}

		if (host == null)
		{
			try
			{
				host = InetAddress.getLocalHost().getHostName();
			} catch (Exception exception)
			{
				System.err.println("No host name found");
			}
		}
		// The host paths are derived here from the resolved host; for example, var /opt/x/var and
		// host alpha give /opt/x/var/host/alpha.
		varHostPath = varPath + File.separator + "host" + File.separator + host;
		baseHostPath = basePath + File.separator + "host" + File.separator + host;
	}

	/**
	 * Does not recompute varHostPath or baseHostPath; call a setPathsAsJvmEnv variant afterwards
	 * to apply the new host to them.
	 */
	public static void setHostAsJvmEnv(String hostname)
	{
		host = hostname;
		System.setProperty("dodwan.host", host);
	}

	public static void setPathsAsJvmEnv(String pathname)
	{
		rootPath = pathname;

		homePath = rootPath + File.separator + "home";
		System.setProperty("dodwan.home", rootPath + File.separator + "home");
		varPath = rootPath + File.separator + "var";
		System.setProperty("dodwan.var", rootPath + File.separator + "var");
		basePath = rootPath + File.separator + "base";
		System.setProperty("dodwan.base", rootPath + File.separator + "base");
		varHostPath = varPath + File.separator + "host" + File.separator + host;
		baseHostPath = basePath + File.separator + "host" + File.separator + host;
	}

	public static void setPathsAsJvmEnv(String homepath, String varpath, String basepath)
	{
		homePath = homepath;
		System.setProperty("dodwan.home", homePath);
		varPath = varpath;
		System.setProperty("dodwan.var", varPath);
		basePath = basepath;
		System.setProperty("dodwan.base", basePath);
		varHostPath = varPath + File.separator + "host" + File.separator + host;
		baseHostPath = basePath + File.separator + "host" + File.separator + host;
	}

	//-------------------------------------------------
	// Returns the directory, creating it if needed
	//-------------------------------------------------

	public static File getPath(String pathname)
	{
		File directory = new File(pathname);
		try
		{
			if (!directory.exists())
			{
				directory.mkdirs();
			}
		} catch (SecurityException exception)
		{
			// A security refusal yields null rather than a File; other mkdirs failures go
			// unreported, so the returned directory may not exist.
			directory = null;
		}
		return directory;
	}

	//wrappers
	public static File getRootPath()
	{
		return getPath(rootPath);
	}

	public static File getHomePath()
	{
		return getPath(homePath);
	}

	public static File getVarPath()
	{
		return getPath(varPath);
	}

	public static File getBasePath()
	{
		return getPath(basePath);
	}

	public static File getVarHostPath()
	{
		return getPath(varHostPath);
	}

	public static File getBaseHostPath()
	{
		return getPath(baseHostPath);
	}
}
//-------------------------------------------------------------
