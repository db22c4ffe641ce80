/*
 * Builds a fixed character table once per instance, then produces strings by drawing random table
 * entries from SecureRandom.
 */
package pl.solrivo.restserver.rest.security;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PasswordGenerator {

    private Map<Integer, Character> dictionary;

    /**
     * Keys run consecutively from 0: character codes 48 to 56 fill keys 0 to 8, codes 65 to 89
     * fill 9 to 33, and codes 97 to 121 fill 34 to 58, so there are 59 entries.
     */
    public PasswordGenerator() {
        dictionary = new HashMap<Integer, Character>();
        int count = 0;
        for (int i = 48; i < 57; i++)
            dictionary.put(count++, (char) i);
        for (int i = 65; i < 90; i++)
            dictionary.put(count++, (char) i);
        for (int i = 97; i < 122; i++)
            dictionary.put(count++, (char) i);
    }

    /**
     * A new SecureRandom is created on each call; a length of 0 gives an empty string.
     */
    public String generate(int length) {
        StringBuilder password = new StringBuilder(length);
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++)
            password.append(dictionary.get(random.nextInt(dictionary.size() - 1)));
        return password.toString();
    }
}
