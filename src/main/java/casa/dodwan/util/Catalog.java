/*
 * Tracks, per file name, which numbered fragments are present as a BitSet, and combines such
 * catalogs as sets. add unions fragments, remove(Catalog) subtracts them and drops files left with
 * none, and retainAll keeps only listed files. BitSets stored through put are kept by reference,
 * while clone and add copy the ones they take from another catalog.
 */
package casa.dodwan.util;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Catalog {
	
	private Map<String, BitSet> map_;

	public Catalog() {
		map_ = new HashMap<String, BitSet>();
	}

	public int size() {
		return map_.size();
	}
	
    public void clear() {
        map_.clear();
    }
    
    public boolean isEmpty() {
        return(map_.isEmpty());
    } 

    /**
     * The key must be present: for an unknown key map_.get returns null and the call throws
     * NullPointerException.
     */
    public boolean isEmpty(String key) {
        return(map_.get(key).isEmpty());
    }

    /**
     * Returns the map's live key view, so removing names from it removes their entries.
     */
    public Set<String> keySet() {
        return map_.keySet();
    }
	
	public boolean contains(String file) {
		return(map_.containsKey(file));
	}
	
	public void put(String file) {
		BitSet fragments = new BitSet();
		map_.put(file,fragments);
	}

	public void put(String file,BitSet fragments) {
		map_.put(file,fragments);
	}
	
	public void set(String file,int fragment) {
		if(map_.containsKey(file)) {
			map_.get(file).set(fragment);
		} else {
			BitSet fragments = new BitSet();
			fragments.set(fragment);
			map_.put(file,fragments);
		}
	}
	
	/**
	 * Clearing a fragment of an unknown file still adds that file with an empty BitSet.
	 */
	public void clear(String file,int fragment) {
		if(map_.containsKey(file)) {
			map_.get(file).clear(fragment);
		} else {
			BitSet fragments = new BitSet();
			map_.put(file,fragments);
		}
	}
	
	public BitSet getFragments(String file) {
		return map_.get(file);
	}

	public Object clone() {
		Catalog c = new Catalog();
		for(String file: map_.keySet()) {
			c.put(file,(BitSet)(map_.get(file).clone()));
		}
		return c;
	}
	
	public void add(Catalog c) {
		if(c == null)
			return; // nothing to add
		for(String file: c.map_.keySet()) {
			if(map_.containsKey(file)) {
				map_.get(file).or(c.map_.get(file));
			} else {
				// Files new to this catalog take a copy of the other catalog's BitSet.
				map_.put(file,(BitSet)c.map_.get(file).clone());
			}
		}
	}
	
	public void remove(String file) {
		map_.remove(file);
	}
	
	public void remove(Collection<String> files) {
		for(String file: files) {
			map_.remove(file);
		}
	}

	public void remove(Catalog c) {
		if (c == null)
			return; // nothing to do
		for(String file: c.map_.keySet()) {
			if(map_.containsKey(file)) {
				// Example: this file has {0,2,4} and the other catalog {2,3}; andNot leaves {0,4},
				// and a file reduced to no fragments is removed.
				map_.get(file).andNot(c.map_.get(file));
				if(map_.get(file).isEmpty()) {
					map_.remove(file);
				}
			}
		}
	}
	
	public void retainAll(Collection<String> files) {
		
		if(files == null)
			return; // nothing to retain
		// Names are gathered first and removed afterwards, since removing from map_ while
		// iterating its key set would throw ConcurrentModificationException.
		Set<String> toremove = new HashSet<String>();
		for(String file: map_.keySet()) {
			if(!files.contains(file)) {
				toremove.add(file);
			}
		}
		remove(toremove);
		
	}
	
	/*
	 * This method outputs the list of files in the form file[0101011],...
	 * The bit representation of the fragments goes from the least significative
	 * to the most significative bit. 
	 */
	public String toString() {
		String result = "";
		boolean first=true;
		for(String file: map_.keySet()) {
			BitSet fragments = map_.get(file);
			
			if(!first) {
				result+=",";
			} else {
				first = false;
			}
			result+=file+"[";
			
			// BitSet.length() is one past the highest set bit, so trailing clear bits are not
			// printed: bits 1 and 3 give [0101], and an empty set gives [].
			for(int i=0;i<fragments.length();++i) {
				if(fragments.get(i))
					result+="1";
				else
					result+="0";
			}
			
			result+="]";
		}
		return result;
	}
	
	public static void main(String[] argv) {
		
		final String splitString = ",";

		Catalog c1 = DataFormatting.splitToCatalog("b1[01010101],b2[1010101]",splitString);
		Catalog c2 = DataFormatting.splitToCatalog("b3[1111111],b2[1111]",splitString);
		System.out.println("c1\t\t\t= "+c1);
		System.out.println("c2\t\t\t= "+c2);
		Catalog c3 = (Catalog)c1.clone();
		System.out.println("c3\t\t\t= "+c3);
		c3.add(c2);
		System.out.println("c3.add(c2)\t\t= "+c3);
		c3.remove(c1);				
		System.out.println("c3.remove(c1)\t\t= "+c3);
		c3.retainAll(c1.keySet());
		System.out.println("c3.retainAll(c1)\t= "+c3);
	}
	
}
