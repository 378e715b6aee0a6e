/*
 * The languages BoloFlow speaks and writes. ALL holds {code, name}; the first SOURCE_COUNT can be
 * spoken, the rest (Hinglish) are output only. Spinner positions map straight to indexes here.
 */
package studio.dordevan.boloflow;

public class Langs {
    public static final String[][] ALL = {
            {"hi", "Hindi"}, {"en", "English"}, {"bn", "Bengali"}, {"ta", "Tamil"}, {"te", "Telugu"},
            {"mr", "Marathi"}, {"gu", "Gujarati"}, {"kn", "Kannada"}, {"ml", "Malayalam"},
            {"pa", "Punjabi"}, {"or", "Odia"}, {"hinglish", "Hinglish"}};
    public static final int SOURCE_COUNT = 11;

    public static String[] names() {
        String[] out = new String[ALL.length];
        for (int i = 0; i < ALL.length; i++) out[i] = ALL[i][1];
        return out;
    }

    public static String[] sourceNames() {
        String[] out = new String[SOURCE_COUNT];
        for (int i = 0; i < SOURCE_COUNT; i++) out[i] = ALL[i][1];
        return out;
    }

    public static String code(int i) { return ALL[i][0]; }

    /** Index of a language code, or def when it is unknown. */
    public static int indexOf(String code, int def) {
        for (int i = 0; i < ALL.length; i++) if (ALL[i][0].equals(code)) return i;
        return def;
    }

    /** Index of a language name, or -1 when it is unknown. */
    public static int indexOfName(String name) {
        for (int i = 0; i < ALL.length; i++) if (ALL[i][1].equalsIgnoreCase(name.trim())) return i;
        return -1;
    }

    /** Tag for the speech recognizer, e.g. "hi-IN". */
    public static String speechTag(String code) { return code + "-IN"; }
}
