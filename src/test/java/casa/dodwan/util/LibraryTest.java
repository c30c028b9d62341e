package casa.dodwan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.net.InetSocket;

import org.junit.Test;

/**
 * The library classes, driven by a caller that hands in what they take.
 */
public class LibraryTest {

	/**
	 * The read below blocks, so the timeout makes a lost datagram fail the test instead of hanging
	 * it.
	 */
	@Test(timeout = 10000)
	public void inetSocketCarriesAMessage() throws Exception {
		// The receiver is bound to a loopback port from Daemon.freeUdpPort, while the sender is
		// built without an address and names the destination on each write.
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", casa.dodwan.Daemon.freeUdpPort());
		InetSocket<Message> receiver = new InetSocket<Message>(address, new MessageBufferizer());
		InetSocket<Message> sender = new InetSocket<Message>(new MessageBufferizer());
		sender.write(address,
				new Message(Descriptor.fromAttributes("topic=udp"), "payload".getBytes()));
		Message message = receiver.read();
		assertEquals("topic=udp", message.getDescriptor().toString());
		assertEquals("payload", new String(message.getPayload()));
		sender.close();
		receiver.close();
	}

	@Test
	public void providerPipesSelectedObjectsUnlessSuspended() throws Exception {
		// Each proceed pulls the next word: "keep" is written, "drop" fails the filter, "kept"
		// passes it but meets the suspended sink and is not written later, and "lost" would fail
		// the filter anyway.
		final Iterator<String> words = Arrays.asList("keep", "drop", "kept", "lost").iterator();
		List<String> written = new ArrayList<String>();
		SuspendableSink<String> sink = new SuspendableSink<String>(written::add, false);
		Filter<String> filter = new Filter<String>(sink, word -> word.startsWith("k"));
		Provider<String> provider = new Provider<String>(words::next, filter);
		provider.proceed();
		provider.proceed();
		sink.suspend();
		provider.proceed();
		sink.resume();
		provider.suspend();
		provider.proceed();
		assertEquals(Arrays.asList("keep"), written);
	}

	@Test
	public void taskManagerRunsEachKeyOnce() throws Exception {
		// "refused" is recorded at once when the duplicate key throws, "b" is cancelled before its
		// 100 ms delay, and the 500 ms sleep lets only "a" run.
		TaskManager<TaskTrigger> manager = new TaskManager<TaskTrigger>("test");
		List<String> ran = new ArrayList<String>();
		manager.schedule("a", new TaskTrigger(() -> ran.add("a")), 100);
		manager.schedule("b", new TaskTrigger(() -> ran.add("b")), 100);
		try {
			manager.schedule("a", new TaskTrigger(() -> ran.add("again")), 100);
		} catch (Exception e) {
			ran.add("refused");
		}
		manager.cancel("b");
		Thread.sleep(500);
		assertEquals(Arrays.asList("refused", "a"), ran);
		// The key "a" is still known to the manager after its task has run.
		assertTrue(manager.containsKey("a"));
	}
}
