/*
 * Checks NotEmptyValidator: null and the empty string fail, and one or more letters or digits
 * pass.
 */
package pl.solrivo.restserver.rest.validator;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class NotEmptyValidatorTests {

	private Validator notEmptyValidator;

	@Before
	public void setUp() {
		notEmptyValidator = new NotEmptyValidator();
	}

	@Test
	public void test() {
		Assert.assertFalse(notEmptyValidator.validate(null));
		Assert.assertFalse(notEmptyValidator.validate(""));
		
		Assert.assertTrue(notEmptyValidator.validate("a"));
		Assert.assertTrue(notEmptyValidator.validate("123"));
		
	}

}
