/*
 * Static helpers that convert between ints, byte arrays, hex, decimal or ASCII strings and dotted
 * IPv4 text, and compute MD5 hex digests; the methods share no state besides the logger.
 */
package belrabex;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class Utility {
	private static Logger log = Logger.getLogger(Utility.class);
	
	/**
	 * Big-endian: 0x01020304 becomes {1, 2, 3, 4}.
	 */
	public static final byte[] intToByteArray(int value) {
		
		return new byte[] {
			(byte) (value >>> 24),
			(byte) (value >>> 16),
			(byte) (value >>> 8),
			(byte) value
		};
		
	}
	
	public static final long byteArrayToInt(byte[] b) { 
		return byteArrayToInt(b, 0, b.length);
	}
	
	/**
	 * Each byte is masked to 0..255 and shifted by 8*(length-i-1), so the first byte is most
	 * significant; {0x01, 0x02} gives 0x0102 = 258.
	 */
	public static final int byteArrayToInt(byte[] b, int pos, int length) { 
		int result = 0;
	
		for (int i = 0; i < length; i++)
			result += (b[pos + i] & 0xff) << (8 * (length - i - 1));
		return result;
	}
	
	/**
	 * Expects an even length; each pair of hex characters becomes one byte, so "0AFF" gives {0x0A,
	 * (byte) 0xFF}, and an odd length makes charAt(i+1) throw.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	/**
	 * Bytes are printed unsigned, with the delimiter only between items; {1, -1} with "," gives
	 * "01,FF" in hex and "1,255" in decimal.
	 */
	private static final String byteArrayToString(byte[] data, int offset, int size, String delim, boolean hex) { 
		String result = new String();
		for (int i=offset; i < offset+size; i++) {

			int value = data[i] < 0 ? data[i] + 256 : data[i];
			if (hex)
				result += String.format("%02X", value);
			else
				result += Integer.toString(value);
			
			if (i != (offset+size-1)) result += delim; 
		}
		return result;
	}
	
	/**
	 * Reads from offset to the end of the array, or up to the first byte equal to delim; a delim
	 * of 0 means no stop character.
	 */
	public static final String byteArrayASCIIToString(byte[] data, int offset, char delim) {
		String result = new String();
		for (int i=offset; i < data.length; i++) {
			int value = data[i] < 0 ? data[i] + 256 : data[i];
			if ((delim != 0) && (value == (int)delim) ) break;
			
			result += (char)value;
		}
		return result;
	}
	
	public static final String byteArrayASCIIToString(byte[] data, int offset) {
		return byteArrayASCIIToString(data, offset, (char)0);
	}
	public static final String byteArrayASCIIToString(byte[] data) {
		return byteArrayASCIIToString(data, 0);
	}
	
	public static final String byteArrayToString(byte[] data, int offset, int size, String delim) { 
		return byteArrayToString(data, offset, size, delim, false);
	}
	
	public static final String byteArrayToHexString(byte[] data, int offset, int size, String delim ) {
		return byteArrayToString(data, offset, size, delim, true);
	}
	
	/**
	 * Keeps only the low 8 bits of each char.
	 */
	public static byte[] stringToByteArray(String message) {
		byte[] result = new byte[message.length()];
		
		for(int i=0; i < message.length(); i++)
			result[i] = (byte) message.charAt(i);
		
		return result;
	}
	
	/**
	 * Hashes input.getBytes() in the platform default charset; signum 1 keeps the BigInteger
	 * positive, and %032x restores leading zeros. Returns null if MD5 is unavailable.
	 */
	public static String generateMD5(String input) { 
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(input.getBytes());
			byte[] resultByte = messageDigest.digest();
			BigInteger number = new BigInteger(1, resultByte);
			return String.format("%032x", number);
		} catch (NoSuchAlgorithmException ex) {
			log.error("Cannot find digest algorithm");
			return null;
		}
	}
	
	public static byte[] ipAddressToByteArray(String ipAddress) {
		byte[] result = new byte[4]; // IP -> xxx.xxx.xxx.xxx
		String[] octets = ipAddress.split("\\.");
		for (int i = 0; i < 4; i++) {
			int octet = Integer.parseInt(octets[i]);
			result[i] = (byte) octet;
		}
		
		return result;
	}

}
