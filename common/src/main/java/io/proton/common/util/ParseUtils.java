/*
 * Checks whether a string parses as a long or a double by trying the parse and returning false on
 * NumberFormatException.
 */
package io.proton.common.util;

public final class ParseUtils {

    private ParseUtils() {
    }

    public static boolean isLong(String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
