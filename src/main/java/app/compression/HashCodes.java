/*
 * Example: fold(0, "a", 31) is (0 + 97) × 31 = 3007; the product wraps around on int overflow.
 */
package app.compression;

public final class HashCodes {
    /** Folds one String field into a hash: (hash + value.hashCode()) * multiplier. value must not be null. */
    public static int fold(int hash, String value, int multiplier) {
        return (hash + value.hashCode()) * multiplier;
    }
}
