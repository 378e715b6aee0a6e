/*
 * Encrypts string preferences with an AES-GCM key kept in the Android keystore, which is created
 * on first use under a fixed alias. put() trims the value and encrypts it through enc(); get()
 * recognises the "v1:" prefix and decrypts through dec(). Values without the prefix are read as
 * plaintext and rewritten encrypted. Both entry points swallow every failure: put removes the
 * entry, and get returns an empty string for an encrypted value it cannot read.
 */
package studio.dordevan.boloflow;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Minimal keystore-backed secret storage. A non-extractable AES-256-GCM key
 *  lives in the AndroidKeyStore; values are stored as
 *  "v1:" + base64(IV||ciphertext). Stored values that are not wrapped are
 *  treated as legacy plaintext on first read, then re-saved encrypted. */
public class Secure {
    static final String ALIAS = "boloflow_keys_v1";

    static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must run before the keystore can be queried; if the alias is missing, a new
        // key is generated, and values encrypted under any earlier key will then fail
        // authentication.
        ks.load(null);
        if (ks.containsAlias(ALIAS))
            return (SecretKey) ks.getKey(ALIAS, null);
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    public static String enc(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        // The cipher picks a fresh IV on init; it is read back and stored in front of the
        // ciphertext, so the same input gives a different string on every call.
        byte[] iv = c.getIV(), ct = c.doFinal(plain.getBytes("UTF-8"));
        byte[] all = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(ct, 0, all, iv.length, ct.length);
        return "v1:" + Base64.encodeToString(all, Base64.NO_WRAP);
    }

    public static String dec(String s) throws Exception {
        // substring(3) strips the "v1:" prefix, so only prefixed values may be passed in.
        byte[] all = Base64.decode(s.substring(3), Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // first 12 bytes are the IV, the rest is ciphertext + tag
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
        return new String(c.doFinal(all, 12, all.length - 12), "UTF-8");
    }

    /** Stores the trimmed value encrypted; a null or blank value removes the key. */
    public static void put(SharedPreferences sp, String k, String v) {
        String t = v == null ? "" : v.trim();
        try {
            (t.isEmpty() ? sp.edit().remove(k) : sp.edit().putString(k, enc(t))).apply();
        } catch (Throwable e) {
            // never fall back to plaintext — keep the credential out of storage
            sp.edit().remove(k).apply();
            Log.e("keys", "could not store key securely", null);
        }
    }

    /** Like prefs.getString, but values decrypt transparently.
     *  A legacy plaintext value is returned as-is and immediately migrated. */
    public static String get(SharedPreferences sp, String k) {
        String s = sp.getString(k, "");
        if (s.isEmpty()) return "";
        try {
            if (s.startsWith("v1:"))
                return dec(s);
            // put() catches its own failures, so migration never throws here; if encryption fails,
            // the plaintext entry is removed but this call still returns it.
            put(sp, k, s);   // migrate legacy plaintext in place
            return s.trim();
        } catch (Throwable e) {
            // unreadable envelope — never return the raw ciphertext as if it were a key
            return s.startsWith("v1:") ? "" : s.trim();
        }
    }
}
