package com.eldatia.mintsoftwms.gs1utils;

/**
 * GS1 mod-10 check digit: weights 3 and 1 alternate from the right, starting with 3 next to the
 * check digit.
 */
public final class CheckDigit {

    private CheckDigit() {
    }

    /**
     * @return true if the value is at least two digits and its last digit is the correct check
     * digit for the rest.
     */
    public static boolean isValid(String value) {
        if (!Internals.isDigits(value) || value.length() < 2) {
            return false;
        }
        int sum = 0;
        boolean three = true;
        for (int i = value.length() - 2; i >= 0; i--) {
            int digit = value.charAt(i) - '0';
            sum += three ? digit * 3 : digit;
            three = !three;
        }
        int check = (10 - sum % 10) % 10;
        return check == value.charAt(value.length() - 1) - '0';
    }

    /**
     * @return the value unchanged
     * @throws IllegalArgumentException if the check digit is wrong
     */
    public static String validate(String value) {
        if (!isValid(value)) {
            throw new IllegalArgumentException("Invalid check digit: " + value);
        }
        return value;
    }
}
