package casa.dodwan;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A program of the project run in its own JVM from the built classes, for end-to-end tests.
 */
public class Daemon {

	public final String host;

	public final File root;

	private final Process process_;

	private int consolePort_;

	private Daemon(String host, File root, Process process, int consolePort) {
		this.host = host;
		this.root = root;
		process_ = process;
		consolePort_ = consolePort;
	}

	/**
	 * Starts mainClass with the JVM options (-Dname=value) and arguments; its output goes to
	 * <root>/out.
	 */
	public static Daemon java(File root, List<String> options, String mainClass, String... args) throws Exception {
		root.mkdirs();
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(options);
		command.add("-cp");
		command.add(new File("target/classes").getAbsolutePath());
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(root, "out")).start();
		return new Daemon(null, root, process, -1);
	}

	/**
	 * Starts a node, runs the command lines, and waits for its TCP console.
	 */
	public static Daemon node(File base, String host, String mainClass, List<String> options, String... commands) throws Exception {
		File root = new File(base, host);
		root.mkdirs();
		File commandFile = new File(root, "commands");
		Files.write(commandFile.toPath(), Arrays.asList(commands));
		List<String> all = new ArrayList<String>(Arrays.asList("-Ddodwan.host=" + host, "-Ddodwan.root=" + root));
		all.addAll(options);
		Daemon started = java(root, all, mainClass, "-c", commandFile.getPath());
		Daemon daemon = new Daemon(host, root, started.process_, -1);
		File cport = new File(daemon.directory(), "cport");
		if (!waitFor(() -> cport.length() > 0, 15000)) {
			throw new Exception(host + " did not start: " + daemon.output());
		}
		daemon.consolePort_ = Integer.parseInt(new String(Files.readAllBytes(cport.toPath())).trim());
		return daemon;
	}

	public static Daemon dodwand(File base, String host, String... commands) throws Exception {
		return node(base, host, "casa.dodwan.run.dodwand", new ArrayList<String>(), commands);
	}

	public File directory() {
		return new File(root, "var/host/" + host);
	}

	public int consolePort() {
		return consolePort_;
	}

	public void setConsolePort(int port) {
		consolePort_ = port;
	}

	/**
	 * Runs command lines in a TCP console session and returns what it answered.
	 */
	public String command(String... lines) throws Exception {
		Socket socket = new Socket("127.0.0.1", consolePort_);
		socket.setSoTimeout(30000);
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		for (String line : lines) {
			out.println(line);
		}
		socket.shutdownOutput();
		StringBuilder answer = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			answer.append(line).append('\n');
		}
		socket.close();
		return answer.toString();
	}

	public String output() throws Exception {
		return new String(Files.readAllBytes(new File(root, "out").toPath()));
	}

	public boolean isAlive() {
		return process_.isAlive();
	}

	public boolean waitForExit(long millis) throws Exception {
		return process_.waitFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	public void stop() {
		process_.destroy();
		try {
			if (!waitForExit(5000)) {
				process_.destroyForcibly();
			}
		} catch (Exception e) {
			process_.destroyForcibly();
		}
	}

	/**
	 * Waits until the condition holds; a condition that throws does not hold.
	 */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			try {
				if (condition.call()) {
					return true;
				}
			} catch (Exception e) {
				// not yet
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/**
	 * Waits up to 20 s for a file to be written, then a little more for it to be complete.
	 */
	public static File waitForFile(File dir, String name) throws Exception {
		File file = new File(dir, name);
		if (!waitFor(() -> file.length() > 0, 20000)) {
			throw new AssertionError("no " + file);
		}
		Thread.sleep(200);
		return file;
	}

	public static int freeUdpPort() throws Exception {
		DatagramSocket socket = new DatagramSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * The "d t add" line of a UDP channel between two loopback ports, beaconing every second.
	 */
	public static String udp(String id, int local, int remote, String... options) {
		return "d t add " + id + " -t udp -la 127.0.0.1 -lp " + local + " -ra 127.0.0.1 -rp " + remote + " -p 1 " + String.join(" ", options);
	}

	/**
	 * The names of the files in a folder, or none.
	 */
	public static List<String> files(File dir) {
		String[] names = dir.list();
		return names == null ? new ArrayList<String>() : Arrays.asList(names);
	}
}
