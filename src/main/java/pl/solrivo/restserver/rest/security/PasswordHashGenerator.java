/*
 * Produces salted, Base64-encoded SHA-256 password hashes with Shiro, and supplies salt strings
 * built from random bytes.
 */
package pl.solrivo.restserver.rest.security;

import org.apache.shiro.crypto.RandomNumberGenerator;
import org.apache.shiro.crypto.SecureRandomNumberGenerator;
import org.apache.shiro.crypto.hash.Sha256Hash;

public class PasswordHashGenerator {
	
	RandomNumberGenerator numberGenerator = new SecureRandomNumberGenerator();
	
	public String generate(final String plainTextPassword, final String salt) {
		// The hash is iterated 1024 times over password and salt, so checking a password needs the
		// same salt and iteration count.
		String hashedPasswordBase64 = new Sha256Hash(plainTextPassword, salt, 1024).toBase64();
		return hashedPasswordBase64;
	} 
	
	public String getSalt() {
		return numberGenerator.nextBytes().toString();
	}
}
