package W5;

public final class l {
    /** Folds one String field into a hash: (hash + s.hashCode()) * m. s must not be null. */
    public static int k(int hash, String s, int m) {
        return (hash + s.hashCode()) * m;
    }
}
