/*
 * Builds and reads 12-character activation codes tied to a MAC address and a numeric device hash.
 * generateCode XORs each MAC byte with the hash byte, appends the hash and a CRC4 over those seven
 * bytes, then encodes the eight bytes in base 32 with DICTIONARY and formats them as
 * XXXX-XXXX-XXXX. decodeCode reverses these steps: it checks the format, decodes to hex text,
 * verifies the CRC and undoes the XOR. No instance state is kept, so one generator can be reused.
 */
package pl.solrivo.codegenerator;

import org.apache.log4j.Logger;

public class GCActivationCodeGenerator {
	
	/**
	 * 32 symbols, so each character carries 5 bits and its index is its value; the regex in
	 * validateCode lists the same characters and must stay in step with this string.
	 */
	private static final String DICTIONARY = "abcdefghijkmnopqrstuwxyz23456789";
	private static Logger log = Logger.getLogger(GCActivationCodeGenerator.class);
	
	public String generateCode(String macAddress, String deviceHash) {
		log.debug("start generate(macAddress=" + macAddress + ", deviceHash=" +deviceHash + ")");
		if (!validateMacAddress(macAddress)) {
			throw new IllegalArgumentException("Incorrect mac address: '" + macAddress + "'.");
		}
		if (deviceHash == null || deviceHash.trim().length() == 0) {
			throw new IllegalArgumentException("Incorrect device hash: '" + deviceHash +"'.");
		}
		byte[] mac = macAddressToByteArray(macAddress);
		// The hash is parsed as decimal and cut to its low 8 bits, so "300" gives 44; a
		// non-numeric value throws NumberFormatException.
		byte hash = (byte) Integer.parseInt(deviceHash);
		for (int i=0; i<mac.length; i++) {
			mac[i] ^= hash;
		}
		byte[] crcBase = new byte[7];
		System.arraycopy(mac, 0, crcBase, 0, 6);
		crcBase[6] = hash;
		int crc = CRC4.calculate(crcBase);
		// This puts the CRC in the high nibble of the last byte and leaves the low nibble zero;
		// validateDecodedCode shifts it back by 4.
		crc = crc << 4;
		log.debug("Generated crc for " + Utils.byteArrayToString(crcBase) + ": " + crc);
		byte[] payload = new byte[8];
		System.arraycopy(crcBase, 0, payload, 0, 7);
		payload[7] = (byte)crc;
		log.debug("Prepared payload: " + Utils.byteArrayToString(payload) + ".");
		// The 8 bytes are padded to 10 and give 16 characters. formatCode keeps 12 of them, which
		// is 60 bits: the 7 data bytes plus the CRC nibble. The bits dropped are all zero.
		String code = encode(payload);
		log.debug("Generated raw code: " + code + ".");
		return formatCode(code);
	}
	

	/**
	 * Accepts the MAC with or without colons; after the colons are removed it needs 12 hex digits.
	 */
	private String[] splitMacAddress(String mac) {
		mac = mac.replace(":", "");
		String[] macSegments = new String[6];
		for (int i=0; i<6; i++) {
			macSegments[i] = mac.substring(i*2, 2*(i+1));
		}
		return macSegments;
	}
	
	
	private byte[] macAddressToByteArray(String mac) {
		byte[] result = new byte[6]; // MAC -> XX:XX:XX:XX:XX:XX
		String[] macSegments = splitMacAddress(mac);
		for (int i=0; i<6; i++) {
			int segment = Integer.parseInt(macSegments[i], 16);
			result[i] = (byte) segment;
		}
		return result;
	}
	
	/**
	 * The colon form must be 17 characters long and the plain form 12; either way, 12 hex digits
	 * must remain after removing colons, in any case.
	 */
	private boolean validateMacAddress(String macAddress) {
		if (macAddress == null || macAddress.trim().length() == 0) {
			log.debug("Mac address is null or its length is zero!");
			return false;
		}
		if (macAddress.contains(":")) {
			if (macAddress.length() != 17) {
				log.debug("Invalid mac address length!");
				return false;
			}
		} else {
			if (macAddress.length() != 12) {
				log.debug("Invalid mac address length!");
				return false;
			}
			
		}
		
		String hexDigits = macAddress.replace(":", "").toLowerCase();
		if (!hexDigits.matches("[a-f0-9]{12}")) {
			log.debug("Mac addres contains illegal characters!");
			return false;
		}
		
		return true;
	}


	private String formatCode(String code) {
		if (code == null || code.length() < 12) {
			throw new IllegalArgumentException("Incorrect code (null or invalid length): " + code);
		}
		code = code.substring(0, 12);
		StringBuilder fcode = new StringBuilder();
		fcode.append(code.substring(0, 4)).append("-").append(code.substring(4, 8)).append("-").append(code.substring(8));
		return fcode.toString();
	}


	private String encode(byte[] payload) {
		log.debug("start encode(payload=" + Utils.byteArrayToString(payload) + ")");
		String encoded = "";
		// Pads to a multiple of 5 bytes; 8 bytes gives paddingCount 2, so 10 bytes.
		int paddingCount = (5 - (payload.length % 5)) % 5;
		payload = zeroPad(payload.length + paddingCount, payload);
		log.debug("Padded payload: " + Utils.byteArrayToString(payload, ", "));
		for (int i=0; i<payload.length; i+=5) {
			log.debug("Processing bytes group.");
			// Five bytes form a 40-bit value, which is split into eight 5-bit indices from high to
			// low.
			long j = ((long)(payload[i] & 255) << 32)
					+ ((long)(payload[i+1] & 255) << 24)
					+ ((long)(payload[i+2] & 255) << 16)
					+ ((long)(payload[i+3] & 255) << 8)
					+ (payload[i+4] & 255);
			log.debug("j: " + j);
			encoded = encoded.concat(""+DICTIONARY.charAt((int) ((j >> 35) & 31)))
					.concat(""+DICTIONARY.charAt((int) ((j >> 30) & 31)))
					.concat(""+DICTIONARY.charAt((int) ((j >> 25) & 31)))
					.concat(""+DICTIONARY.charAt((int) ((j >> 20) & 31)))
					.concat(""+DICTIONARY.charAt((int) ((j >> 15) & 31)))
					.concat(""+DICTIONARY.charAt((int) ((j >> 10) & 31)))
					.concat(""+DICTIONARY.charAt((int) ((j >> 5) & 31)))
					.concat(""+DICTIONARY.charAt((int) (j & 31)));
		}
		return encoded;
	}


	private byte[] zeroPad(int length, byte[] bytes) {
		byte[] padded = new byte[length];
		System.arraycopy(bytes, 0, padded, 0, bytes.length);
		return padded;
	}
	
	/**
	 * Pads with 'a' (index 0) up to a multiple of 8, so 12 characters become 16 and the zero bits
	 * cut by formatCode come back. Each group of 8 characters yields 5 bytes as uppercase hex, so
	 * 16 characters give 20 hex digits.
	 */
	private String decode(String code) {
		log.debug("start decode(code=" + code + ")");
		int rem = code.length() % 8;
		if (rem != 0) {
			for (int i=0; i<8-rem; i++) {
				code = code.concat("a");
			}
		}
		log.debug("Processing code: " + code);
		String decoded = "";
		for (int i=0; i<code.length(); i+=8) {
			long j = 0;
			// indexOf returns -1 for a character outside DICTIONARY; decodeCode only calls this
			// after validateCode has checked the characters.
			j += ((long)DICTIONARY.indexOf(code.charAt(i)) << 35);
			j += ((long)DICTIONARY.indexOf(code.charAt(i+1)) << 30);
			j += ((long)DICTIONARY.indexOf(code.charAt(i+2)) << 25);
			j += ((long)DICTIONARY.indexOf(code.charAt(i+3)) << 20);
			j += ((long)DICTIONARY.indexOf(code.charAt(i+4)) << 15);
			j += ((long)DICTIONARY.indexOf(code.charAt(i+5)) << 10);
			j += ((long)DICTIONARY.indexOf(code.charAt(i+6)) << 5);
			j += ((long)DICTIONARY.indexOf(code.charAt(i+7)));
			log.debug("j: " + j);
			byte[] batch = new byte[5];
			batch[0] = (byte) ((j >> 32) & 255);
			batch[1] = (byte) ((j >> 24) & 255);
			batch[2] = (byte) ((j >> 16) & 255);
			batch[3] = (byte) ((j >> 8) & 255);
			batch[4] = (byte) ((j >> 0) & 255);
			decoded = decoded.concat(Utils.byteArrayToString(batch));
		}
		log.debug("Decoded value for code '" + code + "': " + decoded + ".");
		return decoded;
	}

	/**
	 * Returns null on a bad format or a CRC mismatch. Otherwise returns 20 hex digits: the
	 * restored MAC, then the hash byte, the CRC byte and the two padding bytes.
	 */
	public String decodeCode(String code) {
		if (!validateCode(code)) {
			return null;
		}
		String decodedCode = decode(code.replace("-", ""));
		if (!validateDecodedCode(decodedCode)) {
			return null;
		}
		String macText = decodedCode.substring(0, 12);
		byte[] mac = macAddressToByteArray(macText);
		// The hash comes back as hex from characters 12-13, while generateCode took it in decimal.
		byte hash = (byte)Integer.parseInt(decodedCode.substring(12,14), 16);
		for (int i=0; i<mac.length; i++) {
			mac[i] ^= hash;
		}
		return Utils.byteArrayToString(mac) + decodedCode.substring(12);
	}


	private boolean validateCode(String code) {
		log.debug("start validateCode(code=" + code + ")");
		if (code == null || code.trim().length() == 0) {
			return false;
		}
		String regex = "([abcdefghijkmnopqrstuwxyz23456789]{4}-){2}[abcdefghijkmnopqrstuwxyz23456789]{4}";
		if (!code.matches(regex)) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * The first 14 hex digits are the 7 bytes covered by the CRC; digits 14-15 hold the CRC in
	 * their high nibble.
	 */
	private boolean validateDecodedCode(String code) {
		log.debug("start validateDecodedCode(code=" + code + ")");
		String crcBaseText = code.substring(0, 14);
		byte[] crcBase = convertToByteArray(crcBaseText);
		int crc = Integer.parseInt(code.substring(14, 16), 16) >> 4;
		if (CRC4.calculate(crcBase) != crc) {
			return false;
		}
		return true;
	}


	/**
	 * Cuts the text into 2-character pieces; an odd final character is ignored.
	 */
	private String[] splitText(String text) {
		int segCount = text.length() / 2;
		String[] segments = new String[segCount];
		for (int i=0; i<segCount; i++) {
			segments[i] = text.substring(i*2, 2*(i+1));
		}
		return segments;
	}


	private byte[] convertToByteArray(String text) {
		int segCount = text.length() / 2;
		byte[] result = new byte[segCount];
		String[] segments = splitText(text);
		for (int i=0; i<segCount; i++) {
			int segment = Integer.parseInt(segments[i], 16);
			result[i] = (byte) segment;
		}
		return result;
	}



}
