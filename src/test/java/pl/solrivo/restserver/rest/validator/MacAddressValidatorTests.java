/*
 * Checks MacAddressValidator with null, blank and malformed strings that must fail, and six
 * addresses in colon, dash and bare-hex form that must pass.
 */
package pl.solrivo.restserver.rest.validator;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class MacAddressValidatorTests {

	private Validator macAddressValidator;

	@Before
	public void setUp() {
		macAddressValidator = new MacAddressValidator();
	}

	@Test
	public void test() {
		Assert.assertFalse(macAddressValidator.validate(null));
		Assert.assertFalse(macAddressValidator.validate(""));
		// A lone space passes the null check and is then rejected by the trimmed-length test.
		Assert.assertFalse(macAddressValidator.validate(" "));
		Assert.assertFalse(macAddressValidator.validate("a"));
		Assert.assertFalse(macAddressValidator.validate("aabo-cc2z-t2af)"));
		// Uses dashes but in groups of four, so it fits none of the patterns even though every
		// character is a hex digit.
		Assert.assertFalse(macAddressValidator.validate("aaaa-aaaa-aaaf"));

		Assert.assertTrue(macAddressValidator.validate("00:00:00:00:00:00"));
		Assert.assertTrue(macAddressValidator.validate("00:11:22:33:44:55"));
		Assert.assertTrue(macAddressValidator.validate("00:1A:B6:00:0E:9A"));
		Assert.assertTrue(macAddressValidator.validate("00:1A:B6:11:22:04"));
		Assert.assertTrue(macAddressValidator.validate("00-1A-B6-11-22-04"));
		Assert.assertTrue(macAddressValidator.validate("001AB6112204"));

		// Matches an accepted address except for the final G, which is outside the hex range.
		Assert.assertFalse(macAddressValidator.validate("00:1A:B6:11:22:0G"));

	}

	@After
	public void tearDown() {
		macAddressValidator = null;
	}
}
