package casa.dodwan.net;

import casa.dodwan.message.Message;

import java.util.Set;

/**
 * A communication channel to peers, such as a UDP or TCP socket.
 */
public interface Channel {
	public void open();

	public void close();

	public boolean isOpen();

	public void write(Message message);

	/**
	 * The ids of the peers seen through this channel.
	 */
	public Set<String> getPeers();
}
