/*
 * Part of the ML Kit stand-in (not ML Kit's own API): the plain "model" behind the stand-in
 * Translator and language identification. The Indian scripts share one layout, 128 code points
 * apart, so text is carried between them by that offset, spelt out in Latin letters for English,
 * and Latin text is spelt into the target script. Also names the language of a text by its script.
 */
package com.google.mlkit.nl.translate;

import java.util.Locale;

public class Script {
    static final String[] CODES = {"hi", "bn", "pa", "gu", "or", "ta", "te", "kn", "ml"};
    static final int FIRST = 0x0900, LAST = 0x0D7F;
    // Latin spelling of each offset in a block; consonants carry an inherent "a".
    static final String[] LATIN = new String[128];
    static final boolean[] CONSONANT = new boolean[128], SIGN = new boolean[128];
    static {
        String[] v = {"05a", "06aa", "07i", "08ii", "09u", "0Auu", "0Bri", "0Fe", "10ai", "13o", "14au",
                "3Eaa", "3Fi", "40ii", "41u", "42uu", "43ri", "47e", "48ai", "4Bo", "4Cau", "4D", "01n", "02n", "03h", "64.", "65."};
        String[] c = {"15k", "16kh", "17g", "18gh", "19ng", "1Ach", "1Bchh", "1Cj", "1Djh", "1Eny", "1Ft", "20th",
                "21d", "22dh", "23n", "24t", "25th", "26d", "27dh", "28n", "2Ap", "2Bph", "2Cb", "2Dbh", "2Em",
                "2Fy", "30r", "32l", "33l", "35v", "36sh", "37sh", "38s", "39h"};
        for (String s : v) { int o = Integer.parseInt(s.substring(0, 2), 16); LATIN[o] = s.substring(2); SIGN[o] = o >= 0x3E && o <= 0x4D; }
        for (String s : c) { int o = Integer.parseInt(s.substring(0, 2), 16); LATIN[o] = s.substring(2); CONSONANT[o] = true; }
        for (int d = 0; d < 10; d++) LATIN[0x66 + d] = String.valueOf(d);
    }

    /** The first code point of the block that writes this language, or -1 for Latin letters. */
    static int block(String code) {
        if (code.equals("mr")) return FIRST;
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return FIRST + 128 * i;
        return -1;
    }

    public static String convert(String text, String target) {
        int base = block(target);
        return base < 0 ? toLatin(text) : toBlock(toIndic(text), base);
    }

    /** The language whose script most letters use; "en" for Latin, "und" when there are none. */
    public static String detect(String text) {
        int[] n = new int[CODES.length + 1];
        text.codePoints().forEach(cp -> {
            if (cp >= FIRST && cp <= LAST && Character.isLetter(cp)) n[(cp - FIRST) / 128]++;
            else if (cp < 0x250 && Character.isLetter(cp)) n[CODES.length]++;
        });
        int best = 0;
        for (int i = 1; i < n.length; i++) if (n[i] > n[best]) best = i;
        return n[best] == 0 ? "und" : best == CODES.length ? "en" : CODES[best];
    }

    static String toBlock(String text, int base) {
        StringBuilder out = new StringBuilder();
        text.codePoints().forEach(cp -> {
            int moved = cp >= FIRST && cp <= LAST ? base + (cp - FIRST) % 128 : cp;
            out.appendCodePoint(Character.isDefined(moved) ? moved : cp);
        });
        return out.toString();
    }

    static String toLatin(String text) {
        StringBuilder out = new StringBuilder();
        int[] cps = text.codePoints().toArray();
        for (int i = 0; i < cps.length; i++) {
            int cp = cps[i];
            if (cp < FIRST || cp > LAST) { out.appendCodePoint(cp); continue; }
            int o = (cp - FIRST) % 128;
            if (LATIN[o] == null) continue;
            out.append(LATIN[o]);
            if (!CONSONANT[o]) continue;
            int next = i + 1 < cps.length && cps[i + 1] >= FIRST && cps[i + 1] <= LAST ? (cps[i + 1] - FIRST) % 128 : -1;
            // The inherent vowel is silent before a vowel sign and at the end of a longer word.
            boolean wordEnd = next < 0 || LATIN[next] == null || next == 0x64 || next == 0x65;
            if (next >= 0 && SIGN[next]) continue;
            if (wordEnd && i > 0 && cps[i - 1] >= FIRST && cps[i - 1] <= LAST) continue;
            out.append('a');
        }
        return out.toString();
    }

    /** Spells Latin letters in Devanagari, longest letter group first. */
    static String toIndic(String text) {
        String s = text.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        boolean afterConsonant = false;
        for (int i = 0; i < s.length(); ) {
            int o = -1, len = 0;
            for (int l = 3; l >= 1 && o < 0; l--) {
                if (i + l > s.length()) continue;
                o = latinOffset(s.substring(i, i + l), afterConsonant);
                if (o >= 0) len = l;
            }
            if (o < 0) {
                out.append(s.charAt(i++));
                afterConsonant = false;
                continue;
            }
            boolean consonant = CONSONANT[o];
            if (consonant && afterConsonant) out.append((char) (FIRST + 0x4D));   // joins a cluster
            if (o != 0x05 || !afterConsonant) out.append((char) (FIRST + o));      // "a" after a consonant is inherent
            afterConsonant = consonant;
            i += len;
        }
        return out.toString();
    }

    static int latinOffset(String g, boolean afterConsonant) {
        switch (g) { case "w": g = "v"; break; case "f": g = "ph"; break; case "z": g = "j"; break;
            case "q": case "c": g = "k"; break; case "ee": g = "ii"; break; case "oo": g = "uu"; break; }
        for (int o = 0; o < 128; o++) {
            if (!g.equals(LATIN[o]) || o == 0x33 || o == 0x37 || (o >= 0x1F && o <= 0x23)) continue;
            if (CONSONANT[o]) return o;
            if (o >= 0x05 && o <= 0x14 && !afterConsonant) return o;
            if (SIGN[o] && o != 0x4D && afterConsonant) return o;
            if (o == 0x05) return o;
        }
        return -1;
    }
}
