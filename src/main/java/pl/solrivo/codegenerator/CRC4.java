/*
 * Computes a 4-bit CRC over the bits of each byte, most significant bit first, with polynomial 0x3
 * (x^4+x+1) and initial value 0xF.
 */
package pl.solrivo.codegenerator;

public class CRC4 {
	
	public static int calculate(byte[] bytes) {
		int poly = 0x3;
		int crc = 0xf;
		for (int i=0; i<bytes.length; i++) {
			for (int bit=0x80, j=0; j<8; bit>>=1,j++) {
				// Bit 3 is the top bit of the 4-bit register, read before the shift pushes it out.
				boolean c15 = (crc & 8) == 8;
				crc <<= 1;
				if ((bytes[i] & bit) != 0) {
					c15 = !c15;
				}
				if (c15) {
					crc ^= poly;
				}
			}
		}
		return crc & 0xf;
	}
	

}
