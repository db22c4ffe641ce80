/*
 * Checks UsernameValidator for its length limits, the characters it allows and one name it
 * refuses.
 */
package pl.solrivo.restserver.rest.validator;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UsernameValidatoTests {

	private Validator usernameValidator;

	@Before
	public void setUp() {
		usernameValidator = new UsernameValidator();
	}

	@Test
	public void testValidUsername() {
		Assert.assertFalse(usernameValidator.validate(""));
		// Two characters fail and three pass, so three is the shortest accepted length.
		Assert.assertFalse(usernameValidator.validate("aa"));
		// These 65 characters fail while the 64 on the next line pass, so 64 is the longest
		// accepted length.
		Assert.assertFalse(usernameValidator.validate("01234567890123456789012345678901234567890123456789012345678912345"));
		Assert.assertTrue(usernameValidator.validate("0123456789012345678901234567890123456789012345678901234567891234"));
		Assert.assertTrue(usernameValidator.validate("aaa"));
		Assert.assertTrue(usernameValidator.validate("test"));
		// Letters, digits and the symbols _ @ . - are accepted in any mix, including names made
		// only of symbols.
		Assert.assertTrue(usernameValidator.validate("tA0_@.-"));
		Assert.assertTrue(usernameValidator.validate("selenium@test-host.example"));
		Assert.assertTrue(usernameValidator.validate("test_3-A@z1"));
		Assert.assertTrue(usernameValidator.validate("123"));
		Assert.assertTrue(usernameValidator.validate("_@."));
		Assert.assertFalse(usernameValidator.validate("\u00a3!#$%^&*(){}<>?"));
		
		// Meets the length and character rules yet fails, so the validator also refuses this
		// particular name.
		Assert.assertFalse(usernameValidator.validate("internal"));

	}

	@After
	public void tearDown() {
		usernameValidator = null;
	}
}
