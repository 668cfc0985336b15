/*
 * Stand-in for the phone's Android Keystore (a device), which Robolectric lacks: a java.security
 * Provider named "AndroidKeyStore" with just what BiometricLogin calls. Keys are real JDK RSA key
 * pairs held in memory by alias, so their signatures verify.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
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

public final class AndroidKeyStore extends Provider {
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStore() { super("AndroidKeyStore", "1", "In-memory stand-in for the phone's Keystore"); put("KeyPairGenerator.RSA", Generator.class.getName()); put("KeyStore.AndroidKeyStore", Store.class.getName()); }
    public static void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore()); }

    /** Takes the alias and key size from a KeyGenParameterSpec and keeps the new pair under that alias. */
    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias; private int size;
        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is needed"); }
        /**
         * Only the alias and key size are read; purposes, digests and the user-authentication
         * requirement are ignored, so keys here sign with no prompt, unlike Android's Keystore,
         * which refuses to use such a key until the user authenticates.
         */
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); size = ((KeyGenParameterSpec) spec).getKeySize(); }
        @Override public KeyPair generateKeyPair() { try { KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA"); rsa.initialize(size); KeyPair pair = rsa.generateKeyPair(); KEYS.put(alias, pair); return pair; } catch (Exception e) { throw new IllegalStateException(e); } }
    }

    /** load, getKey and deleteEntry work on the pairs kept by alias; the rest is not called. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Key engineGetKey(String alias, char[] password) { KeyPair pair = KEYS.get(alias); return pair == null ? null : pair.getPrivate(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        /**
         * Null here, whereas Android's Keystore gives a certificate carrying the public key of a
         * generated pair.
         */
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
