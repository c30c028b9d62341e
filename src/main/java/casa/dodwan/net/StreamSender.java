package casa.dodwan.net;

import casa.dodwan.util.Logger;

import java.io.OutputStream;

/**
 * Sends bytes as one Stream_IO bundle on a stream, one sender at a time per stream.
 */
public class StreamSender extends Thread {

	private OutputStream out_;

	private byte[] bytes_;

	public StreamSender(OutputStream out, byte[] bytes) {
		out_ = out;
		bytes_ = bytes;
	}

	public void run() {
		synchronized (out_) {
			try {
				Stream_IO.sendBundle(out_, bytes_);
			} catch (Exception e) {
				Logger.log("stream", "warning: failed to send " + bytes_.length + " bytes (" + e + ")");
			}
		}
	}
}
