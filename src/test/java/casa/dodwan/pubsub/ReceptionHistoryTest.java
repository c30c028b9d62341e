/*
 * Checks that ReceptionHistory still records a new message and rewrites its file when a directory
 * stands where its backup file "history.bak" would go.
 */
package casa.dodwan.pubsub;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import casa.dodwan.docware.Descriptor;

import org.junit.Test;

public class ReceptionHistoryTest {

	@Test
	public void historyRecordsMessagesWhenItsBackupCannotBeMade() throws Exception {
		File dir = Files.createTempDirectory("history").toFile();
		File file = new File(dir, "history");
		// Seeds the file with one entry in the form id, comma, deadline in milliseconds, one
		// minute ahead.
		Files.write(file.toPath(), Arrays.asList("m0," + (System.currentTimeMillis() + 60000)));
		// A non-empty directory at the backup path means no backup file can be made there.
		new File(dir, "history.bak/in-the-way").mkdirs();
		ReceptionHistory history = new ReceptionHistory(file);
		Descriptor descriptor = Descriptor.fromAttributes("_docid=m1");
		descriptor.setDeadline(new Date(System.currentTimeMillis() + 60000));
		history.newMessageReceived(descriptor);
		assertTrue(history.contains("m1"));
		// The rewritten file holds the new entry in the same id-comma form despite the failed
		// backup.
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("m1,"));
	}
}
