/*
 * Background thread that drains one MessageQueue forever, calling get with its timeout and logging
 * each taken document id, or null when nothing came back; taken messages are not kept.
 */
package casa.dodwan.queue;

import casa.dodwan.message.Message;
import casa.dodwan.util.Logger;

public class QueueConsumer extends Thread {
	private MessageQueue queue_;
	private long timeout_;
	
	public QueueConsumer(MessageQueue queue, long timeout) {
		super();
		queue_ = queue;
		timeout_ = timeout;
	}
	
	public void run() {
		while (true) {
			Message message = queue_.get(timeout_);
			Logger.log("queueConsumer","<- "+((message==null)?null:message.getDescriptor().getDocumentId()));
		}
	}
}
