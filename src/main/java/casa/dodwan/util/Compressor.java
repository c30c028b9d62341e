/*
 * Compresses byte ranges with zlib deflate at its fastest level and restores them with inflate,
 * collecting output in 1 KB steps into a growing byte array. main measures throughput and ratio on
 * random data.
 */
package casa.dodwan.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Compressor {
	
	public static byte[] compress(byte[] b) throws Exception {
		return compress(b,0,b.length);
	}
	
	
	public static byte[] compress(byte[] b,int offset, int length) throws Exception {

		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		deflater.setInput(b,offset,length);
		deflater.finish();
		ByteArrayOutputStream o = new ByteArrayOutputStream(b.length);
		byte[] buff = new byte[1024];
		 
		// finish() was called, so deflate keeps emitting until the whole input and the end of the
		// stream are written; each pass may fill less than the buffer.
		while(!deflater.finished()) {
			int numCompressedBytes=deflater.deflate(buff);
			o.write(buff, 0, numCompressedBytes);
		}
		deflater.end();

		try {
			o.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return o.toByteArray();
	}

	public static byte[] uncompress(byte[] b,int offset,int length) throws Exception {

		Inflater inflater = new Inflater();
		inflater.setInput(b,offset,length);
		
		ByteArrayOutputStream o = new ByteArrayOutputStream(b.length);
		byte[] buff = new byte [1024];

		// Input must be a complete stream from compress(): the default Inflater expects the zlib
		// header that the default Deflater writes. Corrupt or truncated input throws a
		// DataFormatException.
		while (!inflater.finished()) {
		    try {
				int numUncompressedBytes = inflater.inflate(buff);
				o.write(buff, 0, numUncompressedBytes);
				// A pass that produces nothing while the stream is unfinished, and while the
				// inflater wants more input or a dictionary, cannot make progress, so it is
				// reported as truncated rather than looping forever.
				if (numUncompressedBytes == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("truncated data");
			} catch (DataFormatException e) {
				inflater.end();
				throw e;
			}
		}
		try {
			o.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		inflater.end();
		return o.toByteArray();
	}
	
	public static byte[] uncompress(byte[] b) throws Exception {
		return uncompress(b,0,b.length);
	}
	
	public static void main(String[] argv) throws Exception {
		Random random = new Random(System.currentTimeMillis());
		byte[] b = new byte[10000000];
		random.nextBytes(b);
		for(int i=1;i<10;++i) {
			int length = i*1000000;
			// Byte sums wrap modulo 256, so they compare input and output only coarsely.
			byte checksum=0;
			for(int j=0;j<length;++j) {
				checksum+=b[j];
			}

			long t1 = System.currentTimeMillis();
			byte[] c = compress(b,0,length);
			long t2 = System.currentTimeMillis();
			// Random bytes barely compress, so this ratio stays near 1.
			float ratio = (float)length/c.length;
			// Bytes per millisecond, which is about kilobytes per second.
			int rateCompress = length/(int)(t2-t1);

			long t6 = System.currentTimeMillis();
			byte[] decompressed_data = uncompress(c);
			long t7 = System.currentTimeMillis();
			int rateUncompress = length/(int)(t7-t6);

			byte newchecksum=0;
			for(int j=0;j<decompressed_data.length;++j) {
				newchecksum+=decompressed_data[j];
			}
			if(checksum!=newchecksum) {
				System.out.println("Invalid checksum!");
			}
			System.out.println("Cnt="+i+"\tDeflate: " +
					""+rateCompress+" kBps\tratio="+ratio+
					"\tInflate: "+rateUncompress+" kBps");
		}
	}
	
}
