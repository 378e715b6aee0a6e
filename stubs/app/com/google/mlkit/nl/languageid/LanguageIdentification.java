/* Stand-in for ML Kit's LanguageIdentification entry point. */
package com.google.mlkit.nl.languageid;

public class LanguageIdentification {
    public static LanguageIdentifier getClient() { return new LanguageIdentifier(); }
}
