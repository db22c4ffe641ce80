/*
 * Checks that an activation code made from a MAC address and a number can be decoded back, that a
 * changed code is refused and that a short MAC is rejected.
 */
package pl.solrivo.codegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GCActivationCodeGeneratorTests {

	private GCActivationCodeGenerator generator = new GCActivationCodeGenerator();

	@Test
	public void codeDecodesToMacAndHash() {
		String code = generator.generateCode("00:11:22:33:44:55", "17");
		// A code is three groups of four characters, each a lower-case letter or a digit from 2 to
		// 9, joined by dashes.
		assertTrue(code, code.matches("[a-z2-9]{4}-[a-z2-9]{4}-[a-z2-9]{4}"));
		assertTrue(generator.decodeCode(code).toUpperCase().startsWith("00112233445511"));
	}

	@Test
	public void alteredCodeIsRefused() {
		String code = generator.generateCode("00:11:22:33:44:55", "17");
		// Changing only the first character must make the checksum fail, so decodeCode answers
		// null instead of a wrong MAC.
		String altered = (code.charAt(0) == 'a' ? "b" : "a") + code.substring(1);
		assertNull(generator.decodeCode(altered));
	}

	@Test(expected = IllegalArgumentException.class)
	public void wrongMacIsRefused() {
		generator.generateCode("00:11:22:33:44", "17");
	}
}
