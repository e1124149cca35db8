package util;

public final class TextBuilder {
    /** A StringBuilder holding a followed by b. */
    public static StringBuilder concat(String a, String b) {
        return new StringBuilder(a).append(b);
    }
}
