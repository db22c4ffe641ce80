/*
 * Checks PasswordValidator with one accepted password, test5A1q, and a series of rejected ones
 * that differ from it in length or in one or two characters.
 */
package pl.solrivo.restserver.rest.validator;

import org.junit.Assert;
import org.junit.Test;

public class PasswordValidatorTests {

	@Test
	public void test() {
		PasswordValidator validator = new PasswordValidator();

		// Eight characters that mix lower case, an upper-case letter and a digit.
		Assert.assertTrue(validator.validate("test5A1q"));

		Assert.assertFalse(validator.validate(null));
		// The accepted sample with its last letter removed, so seven characters are too few.
		Assert.assertFalse(validator.validate("test5A1"));
		// Same length with an upper-case letter but no digit, so a digit is required.
		Assert.assertFalse(validator.validate("testqAqq"));
		// Has a digit but no upper-case letter, so an upper-case letter is required.
		Assert.assertFalse(validator.validate("test5a1q"));
		Assert.assertFalse(validator.validate("test5a1\ufffd"));
		Assert.assertFalse(validator.validate("test5a1\ufffd"));
		// Each of these also lacks an upper-case letter, as in test5a1q above, and ends in one
		// punctuation mark in place of the final letter.
		Assert.assertFalse(validator.validate("test5a1!"));
		Assert.assertFalse(validator.validate("test5a1@"));
		Assert.assertFalse(validator.validate("test5a1#"));
		Assert.assertFalse(validator.validate("test5a1$"));
		Assert.assertFalse(validator.validate("test5a1%"));
		Assert.assertFalse(validator.validate("test5a1^"));
		Assert.assertFalse(validator.validate("test5a1&"));
		Assert.assertFalse(validator.validate("test5a1*"));
		Assert.assertFalse(validator.validate("test5a1("));
		Assert.assertFalse(validator.validate("test5a1)"));
		Assert.assertFalse(validator.validate("test5a1_"));
		Assert.assertFalse(validator.validate("test5a1+"));
		Assert.assertFalse(validator.validate("test5a1="));
		Assert.assertFalse(validator.validate("test5a1["));
		Assert.assertFalse(validator.validate("test5a1]"));
		Assert.assertFalse(validator.validate("test5a1{"));
		Assert.assertFalse(validator.validate("test5a1}"));
		Assert.assertFalse(validator.validate("test5a1|"));
		Assert.assertFalse(validator.validate("test5a1\\"));
		Assert.assertFalse(validator.validate("test5a1/"));
		Assert.assertFalse(validator.validate("test5a1;"));
		Assert.assertFalse(validator.validate("test5a1:"));
		Assert.assertFalse(validator.validate("test5a1'"));
		Assert.assertFalse(validator.validate("test5a1\""));
		Assert.assertFalse(validator.validate("test5a1<"));
		Assert.assertFalse(validator.validate("test5a1>"));
		Assert.assertFalse(validator.validate("test5a1,"));
		Assert.assertFalse(validator.validate("test5a1."));
		Assert.assertFalse(validator.validate("test5a1?"));

	}

}
