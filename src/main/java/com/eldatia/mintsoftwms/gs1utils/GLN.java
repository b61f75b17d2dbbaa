package com.eldatia.mintsoftwms.gs1utils;

public final class GLN {

    public static final int LENGTH = 13;

    /**
     * Checks only for exactly 13 digits. The check digit is not tested here.
     */
    public static boolean isGLN(String value) {
        return (Internals.isDigits(value) && value.length() == LENGTH);
    }

    /**
     * Checks if the string is a valid GLN
     * @param value The GLN string
     * @return True if the code is a valid GLN
     */
    public static boolean isValid(String value) {
        return (isGLN(value) && CheckDigit.isValid(value));
    }

    public static String validateFormat(String value) {
        return Internals.validateFormat("GLN", LENGTH, value);
    }

    public static String validateFormatAndCheckDigit(String value) {
        // The format is checked first, and its result goes on to the check-digit validation.
        return CheckDigit.validate(validateFormat(value));
    }
}
