/*
 * Runs EmailValidator over one list of addresses that must pass and one that must fail, logging
 * each result at debug level before asserting it.
 */
package pl.solrivo.restserver.rest.validator;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class EmailValidatorTests {

	private static Logger log = Logger.getLogger(EmailValidatorTests.class);

	/**
	 * Accepted forms include IP literals with an optional port, apostrophes and symbols in the
	 * local part, and top-level domains from two letters up to names such as museum.
	 */
	private String[] validEmailAddresses = { "l3tt3rsAndNumb3rs@domain.com", "has-dash@domain.com", "hasApostrophe.o'leary@domain.org", "uncommonTLD@domain.museum", "uncommonTLD@domain.travel",
			"uncommonTLD@domain.mobi", "countryCodeTLD@domain.uk", "countryCodeTLD@domain.rw", "lettersInDomain@911.com", "underscore_inLocal@domain.net", "IPInsteadOfDomain@127.0.0.1",
			"IPAndPort@127.0.0.1:25", "subdomain@sub.domain.com", "local@dash-inDdomain.com", "dot.inLocal@foo.com", "a@singleLetterLocal.org", "singleLetterDomain@x.org",
			"&*=?^+{}'~@validCharsInLocal.net", "foor@bar.newTLD", };

	/**
	 * Rejected forms include a leading, trailing or doubled dot in the local part, a dash at
	 * either end of a domain label, a digit in the top-level domain, a colon with no port, the
	 * empty string and a 65-character domain label.
	 */
	private String[] invalidEmailAddresses = { "missingDomain@.com", "@missingLocal.org", "missingatSign.net", "missingDot@com", "two@@signs.com", "colonButNoPort@127.0.0.1:", "",
			"someone-else@127.0.0.1.26", ".localStartsWithDot@domain.com", "localEndsWithDot.@domain.com", "two..consecutiveDots@domain.com", "domainStartsWithDash@-domain.com",
			"domainEndsWithDash@domain-.com", "numbersInTLD@domain.c0m", "missingTLD@domain.", "! \"#$%(),/;<>[]`|@invalidCharsInLocal.org", "invalidCharsInDomain@! \"#$%(),/;<>_[]`|.org",
			"local@SecondLevelDomainNamesAreInvalidIfTheyAreLongerThan64Charactersss.org", };

	@Test
	public void testEmailValidate() {
		Validator validator = new EmailValidator();

		for (String email : validEmailAddresses) {
			// The message is built before the debug level is checked, so validate runs twice for
			// each address even when debug logging is off.
			log.debug("Processcing valid email address: " + email + " --> " + validator.validate(email));

			Assert.assertTrue(validator.validate(email));

		}

		for (String email : invalidEmailAddresses) {
			log.debug("Processcing invalid email address: " + email + " --> " + validator.validate(email));

			Assert.assertTrue(!validator.validate(email));

		}

	}

}
