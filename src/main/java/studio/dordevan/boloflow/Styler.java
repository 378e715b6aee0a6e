/*
 * Rewrites text for a chosen tone using plain substring replacements. Casual, Professional and
 * Polite act only when lang is "en" and otherwise just trim; Short splits sentences for any
 * language.
 */
package studio.dordevan.boloflow;

import java.util.Locale;

/** Local tone styler: small readable rules applied to the already-translated
 *  English. */
public class Styler {
    public static String style(String en, String lang, String tone) {
        String s = en.trim();
        if (tone == null || tone.equals("Original")) return s;
        boolean isEn = lang.equals("en");
        switch (tone) {
            case "Casual":
                if (!isEn) return s;
                // replace() is case-sensitive and matches inside longer words too, and each call
                // works on the previous call's output.
                s = s.replace("I am", "I'm").replace("do not", "don't")
                     .replace("cannot", "can't").replace("I will", "I'll")
                     .replace("It is", "It's").replace("it is", "it's")
                     .replace("Hello", "Hey")
                     .replace("Thank you", "Thanks");
                return s;
            case "Professional":
                if (!isEn) return s;
                // expand contractions and casual words
                s = s.replace("I'm", "I am").replace("don't", "do not")
                     .replace("can't", "cannot").replace("Hey", "Hello")
                     .replace("Thanks", "Thank you").replace("gonna", "going to")
                     .replace("wanna", "want to");
                return s;
            case "Polite":
                if (!isEn) return s;
                s = s.replace("Hey", "Hello");
                // For example, "Hey, see you" becomes "Hello, see you Thank you.", while text
                // already containing thank or please, in any letter case, is left as is.
                if (!s.toLowerCase(Locale.ROOT).contains("thank")
                        && !s.toLowerCase(Locale.ROOT).contains("please"))
                    s = s + " Thank you.";
                return s;
            case "Short":
                // a short note: keep only the first sentence.
                String[] parts = s.split("(?<=[.!?।])\\s+");
                return parts.length > 1 ? parts[0] : s;
            default:
                return s;
        }
    }
}
