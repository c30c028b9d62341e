/*
 * Stores each object as one file, named by its key, under a fixed directory, using a Bufferizer to
 * write and read the files. The directory is the only state: keys, size and contents are read back
 * from its listing on every call. Failures are printed rather than thrown, so the caller does not
 * see a failed put or delete, and a failed get returns null.
 */
package casa.dodwan.util;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

public class FileBasedRepository<OBJ_TYPE>
	implements Repository<String,OBJ_TYPE> {

	private File path_ = null;
	private Bufferizer<OBJ_TYPE> bufferizer_ = null;
	public Verbosity verbosity = new Verbosity();
	
	public FileBasedRepository(File path,Bufferizer<OBJ_TYPE> bufferizer) {
		path_ = path;
		// mkdirs also creates any missing parent directories.
		if (!path.exists()) path.mkdirs();
		this.bufferizer_ = bufferizer;
	}
	
	@Override
	public void clear() {
		File[] files = path_.listFiles();
		// Deletes only the entries directly in the directory; File.delete does not remove a
		// non-empty subdirectory.
		for (File file : files) file.delete();
	}

	@Override
	public boolean contains(String key) {
		return (new File(path_,key)).exists();
	}

	@Override
	public void delete(String key) {
        if (verbosity.isEnabled())
            System.out.println("FileBasedRepository.delete("+key+")");
		try {
			if (!(new File(path_,key)).delete())
				System.out.println("FileBasedRepository.delete(): failed");
		} catch (Exception e) {
			System.out.println("FileBasedRepository.delete(): failed");
		}
	}

	@Override
	public void put(String key, OBJ_TYPE element) {
        if (verbosity.isEnabled())
            System.out.println("FileBasedRepository.put("+key+")");
		try {
			bufferizer_.toFile(element,new File(path_,key));
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("FileBasedRepository.put(): failed");
		}
	}

	@Override
	public OBJ_TYPE get(String key) {
        if (verbosity.isEnabled())
            System.out.println("FileBasedRepository.get("+key+")");
		// Stays null when the file is missing or cannot be decoded.
		OBJ_TYPE ret = null;
		try {
			ret = bufferizer_.fromFile(new File(path_,key));
		} catch (Exception e) {
			System.out.println("FileBasedRepository.get("+key+"): failed");
		}
		return ret;
	}
	
	public long getSize(String key) {
        if (verbosity.isEnabled())
            System.out.println("FileBasedRepository.getSize("+key+")");
        // A missing key reports size 0, the same as an empty file.
        long ret = 0;
		File file = new File(path_,key);
		if (file.exists()) ret = file.length();
		return ret;
	}

	@Override
	public Collection<OBJ_TYPE> getElements() {
        if (verbosity.isEnabled())
            System.out.println("FileBasedRepository.getElements()");
		File[] files = path_.listFiles();		
		// Files that fail to decode are skipped. Because the result is a HashSet, objects that are
		// equal collapse into one.
		Collection<OBJ_TYPE> ret = new HashSet<OBJ_TYPE>();
		for (File file : files) {
			try {
				ret.add(bufferizer_.fromFile(file));
			} catch (Exception e) {
				System.out.println("FileBasedRepository.getElements(): failed");
			}
		}
		return ret;
	}

	@Override
	public Collection<String> getKeys() {
        if (verbosity.isEnabled())
            System.out.println("FileBasedRepository.getKeys()");
		// Keys are file names, so a file placed in the directory by other means also shows up here
		// and in size().
		File[] files = path_.listFiles();		
		Collection<String> ret = new HashSet<String>();
		for (File file : files)
			ret.add(file.getName());
		return ret;
	}

	@Override
	public int size() {
        if (verbosity.isEnabled())
            System.out.println("FileBasedRepository.size()");
		return path_.listFiles().length;
	}

}
