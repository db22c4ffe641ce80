/*
 * Checks CurrencyValidator: three-letter upper-case codes such as PLN pass, while any lower-case
 * letter, a fourth letter, a digit or only two letters fail.
 */
package pl.solrivo.restserver.rest.validator;

import org.junit.Assert;
import org.junit.Test;

public class CurrencyValidatorTests {

	@Test
	public void testCurrencyValidator() {
		CurrencyValidator validator = new CurrencyValidator();

		Assert.assertTrue(validator.validate("PLN"));
		Assert.assertTrue(validator.validate("USD"));
		Assert.assertTrue(validator.validate("CHF"));
		Assert.assertTrue(validator.validate("GBP"));

		// Every case variant of PLN is rejected, so matching is case-sensitive and input is not
		// normalised.
		Assert.assertFalse(validator.validate("PLn"));
		Assert.assertFalse(validator.validate("PlN"));
		Assert.assertFalse(validator.validate("pLN"));
		Assert.assertFalse(validator.validate("pln"));
		Assert.assertFalse(validator.validate("PLNN"));
		Assert.assertFalse(validator.validate("P7N"));
		Assert.assertFalse(validator.validate("PL"));
	}

}
