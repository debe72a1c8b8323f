package text;

import kotlin.text.StringsKt;

/** The string helpers that the activity calls, done by kotlin-stdlib. */
public final class Strings {
    private Strings() {
    }

    public static CharSequence trim(CharSequence str) {
        return StringsKt.trim(str);
    }

    public static boolean isBlank(CharSequence str) {
        return StringsKt.isBlank(str);
    }

    public static boolean contains(CharSequence str, CharSequence other) {
        return StringsKt.contains(str, other, false);
    }

    public static String substringAfter(String str, String delimiter, String missingDelimiterValue) {
        return StringsKt.substringAfter(str, delimiter, missingDelimiterValue);
    }

    public static String trimChar(String str, char c) {
        return StringsKt.trim(str, new char[]{c});
    }

    public static boolean startsWith(String str, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(str, prefix, ignoreCase);
    }

    public static int indexOf(CharSequence str, String other) {
        return StringsKt.indexOf(str, other, 0, false);
    }
}
