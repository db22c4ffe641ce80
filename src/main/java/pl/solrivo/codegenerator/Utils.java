/*
 * Formats bytes as uppercase two-digit hex, with an optional separator between them; a null array
 * yields null.
 */
package pl.solrivo.codegenerator;

public class Utils {
	
	public static String byteArrayToString(byte[] data) {
		return byteArrayToString(data, null);
	}
	public static String byteArrayToString(byte[] data, String separator) {
		if (data == null) {
			return null;
		}
		StringBuilder rep = new StringBuilder();
		for (int i=0; i<data.length; i++) {
			// %02X prints a Byte unsigned, so -1 becomes "FF".
			rep.append(String.format("%02X", data[i]));
			if (separator != null && i+1 < data.length) {
				rep.append(separator);
			}
		}
		return rep.toString();
	}

}
