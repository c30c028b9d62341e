package casa.dodwan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Converts between E and its byte form; subclasses supply both directions.
 */
public abstract class Bufferizer<E> {
	public abstract E fromBuffer(byte[] b,int off, int len) throws BufferAccessException;
	public E fromBuffer(byte[] b) throws BufferAccessException {
		return fromBuffer(b,0,b.length);
	}
	public E fromFile(File file) throws BufferAccessException, IOException {
		InputStream in = new FileInputStream(file);
		// The whole file is read into one buffer sized from file.length().
		int fileSize = (int)file.length();
		byte[] buff = new byte[fileSize];
		in.read(buff, 0, fileSize);
		in.close();
		return fromBuffer(buff,0,fileSize);
	}
	public E fromFile(String filename) throws BufferAccessException, IOException {
		return fromFile(new File(filename));
	}
	public abstract byte[] toBuffer(E e) throws BufferAccessException;

	/**
	 * Writes the byte representation of <code>e</code> into <code>out</code>
	 * @param e
	 * @param out
	 * @param max
	 * @throws BufferAccessException
	 */
	public abstract int toBuffer(E e,byte[] out, int max) throws BufferAccessException;
	
	/**
	 * Store the byte representation of <code>e</code>
	 * @param e			data to store
	 * @param file		destination file
	 * @throws BufferAccessException
	 * @throws IOException
	 */
	public void toFile(E e,File file) throws BufferAccessException, IOException {
		// An existing file is truncated, so afterwards it holds exactly the bytes from
		// toBuffer(e).
		byte[] buffer = toBuffer(e);
		PrintStream output = new PrintStream(file);
		output.write(buffer);
		output.flush();
		output.close();
	}
	
	/**
	 * Store the byte representation of <code>e</code>
	 * @param e			data to store 
	 * @param pathname	full pathname
	 * @throws BufferAccessException
	 * @throws IOException
	 */
	public void toFile(E e,String pathname) throws BufferAccessException, IOException {
		toFile(e,new File(pathname));
	}
	
}
