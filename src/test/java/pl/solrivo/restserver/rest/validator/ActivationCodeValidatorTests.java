/*
 * Checks ActivationCodeValidator: three dash-separated groups of four lowercase letters pass,
 * while wrong group lengths and missing dashes fail.
 */
package pl.solrivo.restserver.rest.validator;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ActivationCodeValidatorTests {

	private Validator activationVodeValidator;

	@Before
	public void setUp() {
		activationVodeValidator = new ActivationCodeValidator();
	}

	@Test
	public void test() {
		Assert.assertTrue(activationVodeValidator.validate("aaom-naap-uiao"));
		Assert.assertTrue(activationVodeValidator.validate("aaom-nejc-araj"));

		Assert.assertFalse(activationVodeValidator.validate("aaom-nejc-ara"));
		Assert.assertFalse(activationVodeValidator.validate("aaom-nejc-araja"));
		Assert.assertFalse(activationVodeValidator.validate("aaomanejcaara"));
		// Each of these keeps the accepted shape but changes one character to an l, a 0 or a 1, so
		// the validator must reject those characters as well as check the layout.
		Assert.assertFalse(activationVodeValidator.validate("aaom-nejc-arlj"));
		Assert.assertFalse(activationVodeValidator.validate("aaom-nejc-ar0j"));
		Assert.assertFalse(activationVodeValidator.validate("aaom-nejc-a1aj"));
	}

	@After
	public void tearDown() {
		activationVodeValidator = null;
	}
}
