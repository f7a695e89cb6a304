package unnamed;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Makes random strings of a fixed length from letters and digits, e.g. the suffix of the ids
 * that Messaging gives its stanzas.
 */
public final class RandomStringGenerator {

    private static final char[] SYMBOLS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final Random random = new SecureRandom();
    private final char[] buffer;

    public RandomStringGenerator(int length) {
        if (length < 1) {
            throw new IllegalArgumentException("length < 1: " + length);
        }
        buffer = new char[length];
    }

    public synchronized String nextString() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
        }
        return new String(buffer);
    }
}
