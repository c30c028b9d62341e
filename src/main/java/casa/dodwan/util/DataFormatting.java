/*
 * Converts between program values and text: socket addresses, fixed-width columns, GMT date
 * strings, hh:mm:ss durations, bit strings, joined or split string collections, and Catalog
 * entries written as key[bits]. Several methods come in pairs meant to round-trip. The Catalog
 * writer and splitToCatalog share the key[bits] form and the bit-string converters, as main shows.
 * The only shared state is a lazily built date formatter, reached only through the two
 * synchronized date methods.
 */
package casa.dodwan.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class DataFormatting {
    
    /**
     * One formatter serves both from_date and to_date. SimpleDateFormat is not thread-safe, so it
     * is only reached from those class-synchronized methods.
     */
    private static SimpleDateFormat dateFormat_ = null;
    
    public static String toString(InetAddress inetAddress) {
        if (inetAddress == null) return "null";
        return inetAddress.getHostAddress();
    }

    public static String toString(InetSocketAddress inetAddress) {
        if (inetAddress == null) return "null";
        return toString(inetAddress.getAddress())+":"+inetAddress.getPort();
    }

    public static InetSocketAddress toInetSocketAddress(String addressString) {
        // Expected form: "hostname/address:port"
        int startingSlash = addressString.indexOf("/");
        int endingColon = addressString.lastIndexOf(":");
        String hostName = addressString.substring(startingSlash+1, endingColon);
        int port = Integer.parseInt(addressString.substring(endingColon+1));
        InetSocketAddress inetSocketAddress = new InetSocketAddress(hostName,port);
        return inetSocketAddress;
    }

    /**
     * Pads with spaces or truncates to exactly length characters: ("ab",4) gives "ab  " and
     * ("abcdef",4) gives "abcd". DomainConsole uses it for fixed-width columns.
     */
    public static String toString(String string, int length) {
        if (string.length()>length)
            return string.substring(0,length);
        String ret = string;
        for (int i=0;i<(length-string.length());++i) ret += " ";
        return ret;
    }
    
    /**
     * Built on first use with the same pattern Date.toString uses, in English and fixed to GMT, so
     * strings format and parse the same whatever the host locale or zone.
     */
    private static DateFormat dateFormat() {
    	if (dateFormat_ == null) {
        	dateFormat_ = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy",
                    Locale.ENGLISH);
        	dateFormat_.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    	return dateFormat_;
    }
    
    public synchronized static Date from_date(String s) throws Exception {
        return dateFormat().parse(s);
    }

    public synchronized static String to_date(Date d) {
        return dateFormat().format(d);
    }    
    
    /**
     * Any split or number failure is rethrown with the same message. Hours have no upper bound,
     * while minutes and seconds must not exceed 59. Example: "01:02:03" gives 1000*(3+60*(2+60*1))
     * = 3723000 ms.
     */
    public static long from_hh_mm_ss(String s) throws Exception {
		long hh,mm,ss;
		try {
			String[] elements = s.split(":", 0);
			if (elements.length!=3) 
				throw new Exception("Failed to parse hh:mm:ss pattern");
			hh = Long.parseLong(elements[0]);
			mm = Long.parseLong(elements[1]);
			ss = Long.parseLong(elements[2]);		
		} catch (Exception e) {
			throw new Exception("Failed to parse hh:mm:ss pattern");
		}
		
		if ( (mm>59) || (ss>59) ) 
			throw new Exception("Failed to parse hh:mm:ss pattern");
		
		return 1000*(ss+60*(mm+60*hh));
    }
    
    /**
     * Drops the milliseconds and pads each field to two digits; hours do not wrap at 24. Example:
     * 3723500 gives "01:02:03".
     */
    public static String to_hh_mm_ss(long l) {
    	long time = l/1000;
    	long hh = time/3600;
    	time -= hh*3600;
    	long mm = time/60;
    	time -= mm*60;
    	long ss = time;
    	return (hh<10?"0":"")+hh+":"+(mm<10?"0":"")+mm+":"+(ss<10?"0":"")+ss;
    }
    
    /**
     * Uses the same split as to_hh_mm_ss but keeps the milliseconds, padded to three digits, so
     * 3723005 gives "01:02:03.005".
     */
    public static String to_hh_mm_ss_sss(long l) {
    	long time = l;
    	long hh = time/3600000;
    	time -= hh*3600000;
    	long mm = time/60000;
    	time -= mm*60000;
    	long ss = time/1000;
    	time -= ss*1000;
    	long sss = time;
    	return (hh<10?"0":"")+hh+":"+(mm<10?"0":"")+mm+":"+(ss<10?"0":"")+ss+"."+
    		(sss<10?"00":(sss<100?"0":""))+sss;
    }
    
    public static Set<String> toSet(String[] strings) {
    	Set<String> ret = new HashSet<String>();
    	for (int i=0;i<strings.length;++i)
    		ret.add(strings[i]);
    	return ret;
    }
    
    /**
     * BitSet.length() is the highest set bit plus one, so trailing clear bits are not written.
     * Bits {1,3} give "0101", and an empty set gives "".
     */
    public static String toString(BitSet bitSet) {
    	if (bitSet==null) return "";
    	String ret = "";
    	for (int i=0;i<bitSet.length();++i) 
    		if (bitSet.get(i)) 
    			ret += "1"; 
    		else 
    			ret += "0";
    	return ret;
    }
    
    /**
     * Every character other than '1' leaves its bit clear, so "0x1" sets only bit 2.
     */
    public static BitSet toBitSet(String s) {
    	if (s==null) return null;
    	BitSet ret = new BitSet(s.length());
    	for (int i=0;i<s.length();++i) {
    		if (s.charAt(i)=='1') ret.set(i);
    	}
    	return ret;
    }

    public static String toString(Collection<String> strings, String joinString) {
        if (strings==null) return "";
        String ret = "";
        boolean first = true;
        for (String s : strings) {
            if (first) {
                ret = s;
                first = false;
            } else
                ret += joinString+s;
        }
        return ret;
    }

    /**
     * Writes each entry as key[bits], using the bit string from toString(BitSet), for example
     * "bs1[0101],bs2[001]". splitToCatalog reads this form back.
     */
    public static String toString(Catalog catalog, String catalogJoinString) {
    	if (catalog==null) return "";
    	boolean first = true;
    	String ret = "";
    	for (String key : catalog.keySet()) {
    		BitSet fragments = catalog.getFragments(key);
    		if (!first)
    			ret += catalogJoinString;
    		else
    			first = false;
    		ret += key+"["+toString(fragments)+"]";
    	}
    	return ret;
    }

    public static String toString(String[] strings, String joinString) {
        if (strings==null) return "";
        String ret = "";
        boolean first = true;
        for (int i=0;i<strings.length;++i) {
            if (first) {
                ret = strings[i];
                first = false;
            } else
                ret += joinString+strings[i];
        }
        return ret;        
    }    
    
    public static Set<String> splitToSet(String regexString, String splitString) {
    	if (regexString==null) return null;
    	String[] strings;
    	// An empty input gives an empty set, because "".split would otherwise return one empty
    	// string.
    	if (regexString.equals("")) {
    		strings = new String[0];
    	} else
    		strings = regexString.split(splitString);
    	return toSet(strings);
    }

    public static Catalog splitToCatalog(String regexString, String splitString) {
    	Catalog catalog = new Catalog();
    	if (regexString==null) return null;
    	if (regexString.equals("")) return catalog;
    	String[] strings = regexString.split(splitString);
    	for (int i=0;i<strings.length;++i) {
    		String string = strings[i];
    		// The last '[' and the last ']' delimit the bits, so a key may itself contain
    		// brackets. Each piece must contain both, or substring throws.
    		int bracket = string.lastIndexOf("[");
    		int endbracket = string.lastIndexOf("]");
    		catalog.put(string.substring(0,bracket),
    			toBitSet(string.substring(bracket+1,endbracket)));
    	}
    	return catalog;
    }
    
    public static List<String> splitToList(String regexString, String splitString) {
        if (regexString==null) return null;
        // Unlike splitToSet, "" is not special-cased here and yields a one-element list holding
        // the empty string.
        return toList(regexString.split(splitString));
    }
    
    public static Set<String> toSet(Collection<String> strings) {
    	if (strings==null) return null;
    	return new HashSet<String>(strings);
    }
    
    public static List<String> toList(Collection<String> strings) {
        if (strings==null) return null;
        return new LinkedList<String>(strings);        
    }
    
    public static List<String> toList(String[] strings) {
        if (strings==null) return null;
        List<String> ret = new LinkedList<String>();
        for (String s : strings)
            ret.add(s);
        return ret;        
    }    
    
    /**
     * Keeps only the characters isValidForIdentifier accepts, then trims spaces at both ends, so "
     * a#b " gives "ab".
     */
    public static String cleanIdentifier(String s) {
        if (s==null) return null;
        char[] t = new char[s.length()];
        int j = 0;
        for (int i=0;i<s.length();++i) {
            int codePoint = s.codePointAt(i);
            if ( ! isValidForIdentifier(codePoint) ) continue;
            t[j++] = (char)codePoint;
        }
        return String.copyValueOf(t,0,j).trim();
    }
    
    /**
     * Does the opposite of cleanIdentifier: returns the rejected characters in order, or null when
     * every character is accepted. "a#b!" gives "#!".
     */
    public static String checkIdentifier(String s) {
        if (s==null) return null;
        char[] t = new char[s.length()];
        int j = 0;
        for (int i=0;i<s.length();++i) {
            int codePoint = s.codePointAt(i);
            if ( isValidForIdentifier(codePoint) ) continue;
            t[j++] = (char)codePoint;
        }
        if (j==0) return null;
        return String.copyValueOf(t,0,j);
    }    
    
    public static boolean isValidForIdentifier(int codePoint) {
        // The last three ranges accept code points 192 to 255, except 215 and 247.
        return ( ( codePoint>96 && codePoint<123 ) || // a-z
                ( codePoint>63 && codePoint<91 )  || // '@', A-Z
                ( codePoint>47 && codePoint<58 )  || // 0-9
                ( codePoint==45 )                 || // '-'
                ( codePoint==46 )                 || // '.'
                ( codePoint==95 )                 || // '_'
                ( codePoint==32 )                 || // ' '
                ( codePoint>191 && codePoint<215) ||
                ( codePoint>215 && codePoint<247) ||
                ( codePoint>247 && codePoint<256) );        
    }
    
    /**
     * A hex string starting above '7' may exceed Long.MAX_VALUE, which Long.valueOf rejects.
     * BigInteger.longValue keeps the low 64 bits instead, so "ffffffffffffffff" gives -1. Other
     * strings parse directly.
     */
    public static long unsignedHexToLong(String s) {
        if (s.charAt(0)>'7') return new BigInteger(s,16).longValue();
        else return Long.valueOf(s,16);
    }    
    
    /**
     * Prints two bit sets as strings and parsed back, then round-trips a two-entry Catalog through
     * its string form.
     */
    public static void main(String[] argv) {
        
        BitSet b1 = new BitSet(30);
        b1.set(1);
        b1.set(3);
        b1.set(5);
        b1.set(7);
        b1.set(9);
        
        BitSet b2 = new BitSet(30);
        b2.set(11);
        b2.set(13);
        b2.set(17);
        b2.set(19);
        b2.set(23);
        
        String s1 = toString(b1);
        String s2 = toString(b2);
        
        System.out.println(s1+" / "+s2);
        
        System.out.println(toBitSet(s1)+" / "+toBitSet(s2));
        
        Catalog catalog = new Catalog();
        catalog.put("bs1", b1);
        catalog.put("bs2", b2);
        
        String catalogString = toString(catalog,",");
        
        System.out.println(catalogString);
        
        catalog = splitToCatalog(catalogString,",");
        
        System.out.println(catalog);
        
        System.exit(0);
    }
    
}
