/*
 * Logs, to a file opened for appending, the spans during which this thread keeps waking on
 * schedule and the gaps when it does not. The thread sleeps period_ ms per pass, and a pass that
 * finds more than four periods since the previous wake counts as a gap and ends one tab-separated
 * row.
 */
package casa.dodwan.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ActivityMonitor extends Thread {

	private PrintStream ps_ = null;
	private long period_;

	final static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"HH:mm:ss.SSS", Locale.ENGLISH);

	/**
	 * The period must be positive. If the file cannot be opened, this is only reported on standard
	 * output and ps_ stays null, so that run() returns at once.
	 */
	public ActivityMonitor(long period, File file) throws Exception {
		period_ = period;
		if (period <= 0)
			throw new Exception("Invalid activity period");

		try {
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			ps_ = new PrintStream(new FileOutputStream(file, true));
		} catch (Exception e) {
			System.out.println("ActivityMonitor(" + file.getAbsolutePath()
					+ "): failed to open file");
		}
	}

	public void run() {

		long starttime = System.currentTimeMillis();
		long closing = starttime;
		long current = starttime;
		if (ps_ == null)
			return;
		
		//header
		ps_.println("\n# On\t\tOff\t\tOn-Off (ms)\tOff-On (ms)");
		ps_.print(dateFormat.format(current) + "\t");

		while (true) {
			current = System.currentTimeMillis();
			// Example with period_ 1000: wakes at 0, 1000, 2000, then 9000; 7000 > 4000, so the
			// row gets time 2000, then 2000 ms since the row began, then the 7000 ms gap.
			if((current-closing)>4*period_) {
				long opening = closing;
				long offTime = opening - starttime;
				long onTime = current-opening;
				closing=current;
				starttime=current;
				
				ps_.println(dateFormat.format(opening) + "\t" + offTime
						+ "\t\t" + onTime);
				ps_.print(dateFormat.format(closing) + "\t");
			}
			closing = current;
			
			
			try {
				sleep(period_);
			} catch (Exception e) {}
		}
	}
}
