package com.brivazo.common.lockPattern;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utilities for the pattern lock.
 */
public class PatternUtils {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private PatternUtils() {
        // Non-instantiable.
    }

    /**
     * Serialize a pattern.
     *
     * @param pattern The pattern.
     * @return The pattern in byte array form.
     */
    public static byte[] convertPatternToBuffer(final List<PatternView.Cell> pattern, int grilleGlissement) {
        final byte[] buffer = new byte[pattern.size()];

        int i = 0;
        for (PatternView.Cell cell : pattern) {
            buffer[i] = (byte) (cell.getRow() * grilleGlissement + cell.getColumn());
            i++;
        }

        return buffer;
    }

    /**
     * Deserialize a pattern.
     *
     * @param buffer The pattern serialized with {@link #convertPatternToBuffer}
     * @return The pattern.
     */
    public static List<PatternView.Cell> convertBufferToPattern(byte[] buffer, int grilleGlissement) {
        List<PatternView.Cell> result = new ArrayList<>();

        for (byte b : buffer) {
            result.add(PatternView.Cell.of(b / grilleGlissement, b % grilleGlissement));
        }
        return result;
    }

    /**
     * Generate an SHA-1 hash for the pattern.
     *
     * @param pattern the gesture pattern.
     * @return the hash of the pattern as lowercase hex characters.
     */
    public static char[] hashPattern(List<PatternView.Cell> pattern, int grilleGlissement) {
        // An empty pattern still hashes, giving the digest of empty input.
        byte[] bytes = convertPatternToBuffer(pattern, grilleGlissement);

        // For bytes 0..127 the UTF-8 round trip returns the same bytes, so the hash covers the raw
        // cell indexes.
        String patternAsString = new String(bytes, PatternUtils.UTF_8);

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            md.update(patternAsString.getBytes(PatternUtils.UTF_8));

            byte[] digest = md.digest();
            BigInteger bi = new BigInteger(1, digest);
            // A digest of 20 bytes gives a width of 40, zero-padded so leading zero bytes are
            // kept. The signum of 1 keeps the number non-negative.
            String hex = String.format((Locale) null, "%0" + (digest.length << 1) + "x", bi).toLowerCase();
            return hex.toCharArray();
        } catch (NoSuchAlgorithmException nsa) {

            // SHA-1 unavailable: return a single-character placeholder array
            return new char[1];
        }
    }


    /**
     * Generate an SHA-1 hash for the pattern.
     *
     * @param pattern the gesture pattern.
     * @return the hash of the pattern as a String.
     */
    public static String hashPatternAsString(List<PatternView.Cell> pattern, int grilleGlissement) {
        return new String(hashPattern(pattern, grilleGlissement));
    }
}
