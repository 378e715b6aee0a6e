/*
 * Host-side stand-in for the device's "AndroidKeyStore" (Robolectric has none): an in-memory
 * keystore and an AES key generator that reads the alias and size from KeyGenParameterSpec.
 * Installed by the tests and the start example through install(), never by the app's code.
 */
package studio.dordevan.boloflow.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HostKeyStore extends Provider {
    static final String NAME = "AndroidKeyStore";
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private HostKeyStore() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Gen.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Gen(); }
        });
    }

    /** Registers the stand-in, replacing one registered by an earlier class loader. */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new HostKeyStore());
    }

    /** Forgets every key, as a reset device would. */
    public static void forget() { KEYS.clear(); }

    static final class Gen extends KeyGeneratorSpi {
        String alias;
        int bits = 256;
        SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int keysize, SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            // Read by name, so a spec from any class loader works.
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (size > 0) bits = size;
            } catch (Exception e) { throw new IllegalArgumentException("not a KeyGenParameterSpec", e); }
            if (r != null) random = r;
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] k = new byte[bits / 8];
            random.nextBytes(k);
            SecretKey key = new SecretKeySpec(k, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] pw) {}
        @Override public void engineLoad(InputStream in, char[] pw) {}
    }
}
