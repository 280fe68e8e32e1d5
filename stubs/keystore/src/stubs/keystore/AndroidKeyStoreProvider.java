// Stand-in for the device's Android key store, which Robolectric lacks: an "AndroidKeyStore" provider holding keys in memory.
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyStore "AndroidKeyStore", and KeyPairGenerator "RSA" / KeyGenerator "AES" for that store that
 * take an android.security.keystore.KeyGenParameterSpec and keep the new key under its alias.
 * The keys are ordinary software keys, used with the JVM's ciphers; user authentication is not
 * enforced. Install it with {@link #install()} before the app touches the key store.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The keys of the "device", shared by every KeyStore instance. */
    static final Map<String, KeyStore.Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The aliases of the key pairs that a newly enrolled biometric invalidates. */
    static final Set<String> INVALIDATED_BY_ENROLLMENT = Collections.synchronizedSet(new HashSet<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        putService(new StandInService(this, "KeyStore", NAME, Store::new, null));
        putService(new StandInService(this, "KeyPairGenerator", "RSA", RsaGenerator::new, null));
        putService(new StandInService(this, "KeyGenerator", "AES", AesGenerator::new, null));
        putService(new StandInService(this, "Cipher", "RSA", InvalidatedCipher::new,
                Collections.singletonMap("SupportedKeyClasses", InvalidatedKey.class.getName())));
    }

    /**
     * A biometric newly enrolled on the "device": each key pair made with user authentication required and
     * invalidated by enrollment can no longer decrypt; Cipher.init with its private key throws
     * KeyPermanentlyInvalidatedException, as the device's key store does.
     */
    public static void enrollBiometric() {
        synchronized (ENTRIES) {
            for (String alias : INVALIDATED_BY_ENROLLMENT) {
                final KeyStore.Entry entry = ENTRIES.get(alias);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(new InvalidatedKey(),
                            ((KeyStore.PrivateKeyEntry) entry).getCertificateChain()));
                }
            }
        }
    }

    /** The private key of an invalidated key pair. */
    static final class InvalidatedKey implements PrivateKey {
        @Override
        public String getAlgorithm() {
            return "RSA";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    /** The only cipher that takes an InvalidatedKey: its init fails as the device's does. */
    static final class InvalidatedCipher extends CipherSpi {
        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return 0;
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            throw new IllegalStateException("not initialized");
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
            throw new IllegalStateException("not initialized");
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
            throw new IllegalStateException("not initialized");
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
            throw new IllegalStateException("not initialized");
        }
    }

    /** Adds the provider once (no-op if an "AndroidKeyStore" provider is there). */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    private static final class StandInService extends Provider.Service {
        private final Supplier<Object> factory;

        StandInService(Provider provider, String type, String algorithm, Supplier<Object> factory,
                Map<String, String> attributes) {
            super(provider, type, algorithm, AndroidKeyStoreProvider.class.getName() + "$" + type, null, attributes);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }
    }

    /** A certificate that only carries the public key of a key pair. */
    static final class StandInCertificate extends Certificate {
        private final PublicKey publicKey;

        StandInCertificate(PublicKey publicKey) {
            super("StandIn");
            this.publicKey = publicKey;
        }

        /**
         * Unlike the Android key store, which hands back an X.509 certificate for a generated
         * pair, this certificate is no X509Certificate, verify always throws, and its encoding is
         * the public key's own.
         */
        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("stand-in certificate has no signature");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            throw new SignatureException("stand-in certificate has no signature");
        }

        @Override
        public String toString() {
            return "StandInCertificate[" + publicKey.getAlgorithm() + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    static final class Store extends KeyStoreSpi {

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            final KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            final KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            final Certificate[] chain = engineGetCertificateChain(alias);
            return chain != null ? chain[0] : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives the time of the call, unlike the Android key store, which reports when the
            // entry was made, so two calls for one alias give different dates.
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }

        /**
         * Both key-entry setters and the certificate setter always throw, so keys get in only
         * through the generators; the Android key store accepts imported keys given with a
         * KeyProtection, and trusted certificate entries.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key generators");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the key generators");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
            INVALIDATED_BY_ENROLLMENT.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, KeyStore.Entry> e : ENTRIES.entrySet()) {
                    if (cert.equals(engineGetCertificate(e.getKey()))) return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android key store is not stored to a stream");
        }

        /**
         * Any stream is ignored here, unlike the Android key store, which rejects a non-null
         * stream in load.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the entries live in memory.
        }
    }

    static String aliasOf(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        return ((KeyGenParameterSpec) params).getKeystoreAlias();
    }

    static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;
        private boolean invalidatedByEnrollment;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = aliasOf(params);
            final KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            invalidatedByEnrollment = spec.isUserAuthenticationRequired() && spec.isInvalidatedByBiometricEnrollment();
            if (spec.getAlgorithmParameterSpec() instanceof RSAKeyGenParameterSpec) {
                keySize = ((RSAKeyGenParameterSpec) spec.getAlgorithmParameterSpec()).getKeysize();
            } else if (spec.getKeySize() > 0) {
                keySize = spec.getKeySize();
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("not initialized");
            try {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", otherProvider("KeyPairGenerator.RSA"));
                generator.initialize(keySize);
                final KeyPair pair = generator.generateKeyPair();
                // The stored private key is an ordinary software key whose getEncoded gives its
                // bytes, unlike a key of the Android key store, which gives null.
                ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[]{new StandInCertificate(pair.getPublic())}));
                if (invalidatedByEnrollment) INVALIDATED_BY_ENROLLMENT.add(alias);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySize = 256;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = aliasOf(params);
            final int size = ((KeyGenParameterSpec) params).getKeySize();
            if (size > 0) keySize = size;
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialized");
            final byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            final SecretKey key = new SecretKeySpec(bytes, "AES");
            // The key keeps its raw bytes in getEncoded, unlike an Android key store secret key,
            // which gives null; generating again under the same alias replaces the entry.
            ENTRIES.put(alias, new KeyStore.SecretKeyEntry(key));
            return key;
        }
    }

    /** The first provider other than this one that offers the service. */
    static Provider otherProvider(String filter) {
        for (Provider p : Security.getProviders(filter)) {
            if (!(p instanceof AndroidKeyStoreProvider)) return p;
        }
        throw new IllegalStateException("no provider for " + filter);
    }
}
