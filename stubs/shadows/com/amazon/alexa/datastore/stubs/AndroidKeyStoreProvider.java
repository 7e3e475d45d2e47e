/*
 * Stands in for the device's "AndroidKeyStore" JCA provider (android.security.keystore), which the
 * platform installs in every app process and which Robolectric lacks. It keeps RSA key pairs
 * generated through KeyPairGenerator("RSA", "AndroidKeyStore") under their alias, each with a
 * certificate that carries the public key, and hands them out through KeyStore("AndroidKeyStore").
 * The keys are real RSA keys from the JDK, so Cipher works with them.
 */
package com.amazon.alexa.datastore.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.ProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final int DEFAULT_KEY_SIZE = 2048;

    private final Map<String, KeyPair> mEntries = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's Android Key Store");
        // Only a KeyStore and an RSA KeyPairGenerator are offered, so asking this provider for EC
        // keys or an AES or HMAC key generator gives NoSuchAlgorithmException, although the device
        // provides them.
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Generator();
            }
        });
    }

    /**
     * Installs an empty key store, as a device has from its start.
     */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private final class Store extends KeyStoreSpi {
        /**
         * The device store refuses a non-null stream or password; this one ignores both.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The entries live in the provider; there is nothing to read.
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return mEntries.containsKey(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            final KeyPair keyPair = mEntries.get(alias);
            return keyPair == null ? null : new PublicKeyCertificate(keyPair.getPublic());
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            final KeyPair keyPair = mEntries.get(alias);
            // This private key is a plain JDK key with a readable encoding, unlike a device key,
            // whose getEncoded returns null.
            return keyPair == null ? null : keyPair.getPrivate();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            mEntries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(mEntries.keySet());
        }

        @Override
        public int engineSize() {
            return mEntries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return mEntries.containsKey(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            final Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        /**
         * Key and certificate import, which the device supports, throws here.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Generates an RSA key pair and keeps it under the alias of its KeyGenParameterSpec.
     */
    private final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec mSpec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            mSpec = (KeyGenParameterSpec) params;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (mSpec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // Only the alias and key size are read from the spec; purposes, paddings, digests
                // and user authentication, which the device enforces, are ignored.
                generator.initialize(mSpec.getKeySize() > 0 ? mSpec.getKeySize() : DEFAULT_KEY_SIZE);
                final KeyPair keyPair = generator.generateKeyPair();
                mEntries.put(mSpec.getKeystoreAlias(), keyPair);
                return keyPair;
            } catch (NoSuchAlgorithmException e) {
                throw new ProviderException(e);
            }
        }
    }

    /**
     * The certificate of a key pair, as far as it is used: it carries the public key.
     */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey mPublicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            mPublicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return mPublicKey;
        }

        /**
         * The device gives a real X.509 encoding and a working verify; this certificate only
         * carries the public key.
         */
        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("Not encoded");
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "Certificate of " + mPublicKey;
        }
    }
}
