// Stand-in for the integration platform's API: localized texts; the key serves as its own text.
package emds.util;

public final class LocalizedStringRepository {
    private LocalizedStringRepository() {
    }

    /** The key's text with {n} filled from the arguments; quotes in a key are plain characters. */
    public static String get(String key, Object... args) {
        if (args.length == 0) {
            return key;
        }
        return java.text.MessageFormat.format(key.replace("'", "''"), args);
    }
}
