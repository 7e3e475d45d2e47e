package com.amazon.alexa.datastore.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Keeps one AES data key per region in private SharedPreferences, stored encrypted with an RSA
 * master key pair that lives in the Android Key Store and is shared by all regions.
 */
public class FileBackedKeyStore {
    private static final String TAG = FileBackedKeyStore.class.getSimpleName();

    private static final String INVALID_KEY_STRING = "INVALID_KEY_STRING";
    private static final String INTERNAL_STORAGE_REGION = "InternalStorage";
    private static final String ALIAS_PREFIX = "SarasDataStore.";

    private Context mContext;
    private String mRegion;
    private String mSharedPrefKey;
    private MetricsManager mMetricsManager;
    public static final String WIPE_ON_CRYPT_FAILURE = "wipe_on_crypt_failure";

    public FileBackedKeyStore(Context context, String region) {
        mContext = context;
        mRegion = region;
        // The preference key is "SarasDataStore." + region + ".key"; the file that holds it is
        // named without the ".key" suffix.
        mSharedPrefKey = ALIAS_PREFIX + mRegion + KEY_ALIAS_SUFFIX;
        mMetricsManager = createMetricsManagerInstance(context);
    }

    MetricsManager createMetricsManagerInstance(Context context) {
        return new MetricsManager(context);
    }

    MetricsManager getMetricsManager() {
        return mMetricsManager;
    }

    /**
     * Checks for Arcus Configuration. If no configuration exists, it behaves like a feature not turned ON
     * @return true, if arcus treatment exists and is turned ON, false otherwise
     */
    Boolean shouldWipeOnCryptFailure() {
        // The flag is read from default SharedPreferences, so it only takes effect once some other
        // component has written it there.
        final Boolean shouldWipeOnCryptFailure = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(WIPE_ON_CRYPT_FAILURE, false);
        Log.d(TAG, "Status of arcus controlled " + WIPE_ON_CRYPT_FAILURE + " flag is : " + shouldWipeOnCryptFailure);
        return shouldWipeOnCryptFailure;
    }

    /**
     * Returns null when the key cannot be generated or decrypted; callers must treat null as
     * "region cannot be unlocked".
     */
    public synchronized SecretKey getKey() {
        getMetricsManager().init();
        final SharedPreferences sharedPreferences = mContext.getSharedPreferences(ALIAS_PREFIX + mRegion, Context.MODE_PRIVATE);
        String aesKeyString = sharedPreferences.getString(mSharedPrefKey, INVALID_KEY_STRING);
        SecretKey key;
        if (aesKeyString == null || INVALID_KEY_STRING.equals(aesKeyString)) {
            // Stored values are checked against a sentinel default so that a missing entry and a
            // null value are handled the same way.
            key = generateKey(sharedPreferences);
        } else {
            Log.d(TAG, "Using existing secret key");
            key = decodeAndDecryptData(aesKeyString);
        }

        // If the key is null (due to a failure in either the above decode operation
        // or the above key generation) and if the wipe_on_crypt_failure flag is set in ARCUS,
        // delete the corrupted key and the region associated with the key.
        // The failure count metric is only recorded for the InternalStorage region.
        if (key == null) {
            if (INTERNAL_STORAGE_REGION.equals(mRegion)) {
                logEncFailureCountMetric("DS_Enc_RK_IS_Failure_Count");
            }
            if (shouldWipeOnCryptFailure()) {
                Log.i(TAG,"Clearing the previously corrupted encryption key stored in shared preferences for region: " + mRegion);
                // Both the stored key and the region database are removed, so the next call
                // regenerates a key for an empty region instead of failing on data it can no
                // longer decrypt.
                sharedPreferences.edit().clear().apply();
                deleteRegion();
            }
        }
        return key;
    }

    /**
     * Deletes the database file of the current region.
     */
    void deleteRegion() {
        try {
            // The path is dataDir/<region>.db; it has to match wherever the region database is
            // actually created.
            final String regionFilePath = String.format("%s/%s.db",
                    mContext.getApplicationInfo().dataDir,
                    mRegion);
            final File file = new File(regionFilePath);
            if (file.delete()) {
                Log.i(TAG, String.format("Deleted %s region successfully for encryption failure recovery.", mRegion));
            } else {
                Log.w(TAG, String.format("Failed to delete the %s region for encryption failure recovery.", mRegion));
            }
        } catch(Exception e) {
            Log.e(TAG, "Could not clear the InternalStorage region despite of encryption key failure due to exception: ", e);
        }
    }

    /**
     * synchronized on this instance only; each caller builds a new FileBackedKeyStore, so the
     * re-read below is what guards against another writer storing the key first.
     */
    private synchronized SecretKey generateKey(SharedPreferences sharedPreferences) {
        //Checking again to ensure the key was not generated by another process when this was waiting to acquire lock
        String aesKeyString = sharedPreferences.getString(mSharedPrefKey, INVALID_KEY_STRING);
        if (aesKeyString == null || INVALID_KEY_STRING.equals(aesKeyString)) {
            Log.d(TAG, "Secret key is not present for client. Generating it");
            return generateAndStoreKey(sharedPreferences);
        }
        Log.d(TAG, "Using existing secret key");
        return decodeAndDecryptData(aesKeyString);
    }

    /*
     * This method decodes the base 64 encoded AES key cipher text and decrypts it.
     *
     *  When an exception is encountered in this conversion process, we return null, which enables the condition
     *  to attempt and re-initialize the key.
     */
    SecretKey decodeAndDecryptData(String aesKeyDataCipherText) {
        try {
            byte[] encryptedAesKey = Base64.decode(aesKeyDataCipherText, Base64.DEFAULT);
            byte[] decryptedAesKey = cryptData(encryptedAesKey, Cipher.DECRYPT_MODE);
            //Return null here if decrypt operation was unsuccessful
            if (decryptedAesKey == null || decryptedAesKey.length <= 0) {
                Log.w(TAG, "Unable to decrypt key. Returning null");
                return null;
            }
            Log.d(TAG, "Returning decrypted aes key.");
            // The key length is whatever the decrypted bytes contain; a freshly generated key is
            // 32 bytes (AES-256).
            return new SecretKeySpec(decryptedAesKey, 0, decryptedAesKey.length, AES_ALG);
        } catch (IllegalArgumentException ex) {
            logEncFailureMetricWithDimension("DS_Enc_RK_Failure_Count", ex.getClass().getSimpleName());
            Log.wtf(TAG, String.format("Encountered error while trying to decode cipherText " +
                            "for region: %s. Returning null. Exception: %s",
                            mRegion, getExceptionDetails(ex)));
            return null;
        } catch (Exception ex) {
            logEncFailureMetricWithDimension("DS_Enc_RK_Failure_Count", ex.getClass().getSimpleName());
            Log.wtf(TAG, String.format("Unable to decode cipherText " +
                    "for region: %s . Returning null due to exception: %s", mRegion, getExceptionDetails(ex)));
            return null;
        }
    }

    /*
     * This method generates a random AES key, encrypts it with the RSA master key
     * and writes it base64 encoded to preferences.
     *
     *  When the encryption fails, we return null.
     */
    SecretKey generateAndStoreKey(SharedPreferences sharedPreferences) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] randomDataGeneratedBytes = new byte[AES_KEY_BYTE_LEN];
        secureRandom.nextBytes(randomDataGeneratedBytes);
        SecretKeySpec randomDataSecretKeySpec = new SecretKeySpec(randomDataGeneratedBytes, AES_ALG);
        byte[] encryptedKeyArray = cryptData(randomDataSecretKeySpec.getEncoded(), Cipher.ENCRYPT_MODE);
        if (encryptedKeyArray != null) {
            String base64EncodedString = Base64.encodeToString(encryptedKeyArray, Base64.DEFAULT);
            // apply() writes asynchronously, so a process that dies right afterwards can lose the
            // key even though it was already returned and used.
            sharedPreferences.edit().putString(mSharedPrefKey, base64EncodedString).apply();
            return randomDataSecretKeySpec;
        } else {
            Log.d(TAG, "RSA EncryptedKeyArray is null");
            return null;
        }
    }

    /**
     * This method creates a KeyStore entry if it does not exist and use that to
     * encrypt/decrypt the key stored in shared preferences
     * @param data byte[] that needs to be encrypted/decrypted
     * @param mode Encrypt/Decrypt mode {@link Cipher}
     * @return the encrypted or decrypted bytes, or null on failure
     */
    byte[] cryptData(byte[] data, int mode) {
        //If Master Keypair does not exist or unable to generate a new one, return null
        Key masterKey = getMasterKeyPair(mode);
        if (masterKey == null) {
            Log.d(TAG, "Master key is not available for required operation. Returning null");
            return null;
        }

        try {
            Cipher cipher;
            // API 22 and lower use PKCS#1 padding so that master keys created on those devices
            // keep working; newer devices use OAEP with SHA-1, matching the key spec in
            // generateNewMasterKey.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // This is to handle keys that were already created on FOS5 devices and we need to support them.
                Log.d(TAG, "Using FOS5 transformation");
                try {
                    cipher = Cipher.getInstance(TRANSFORMATION_FOS5);
                } catch(RuntimeException ex) {
                    // Fall back to the OpenSSL provider
                    Log.w(TAG, "Encountered exception while initializing cipher without specific provider. Re-trying with OpenSSL", ex);
                    // Retries the same transformation with an explicit provider in case default
                    // provider selection throws.
                    cipher = Cipher.getInstance(TRANSFORMATION_FOS5, PROVIDER);
                }
            } else {
                cipher = Cipher.getInstance(TRANSFORMATION);
            }
            // Encryption uses the public key and decryption the private key, as selected in
            // getMasterKeyPair.
            cipher.init(mode, masterKey);
            Log.d(TAG, "successfully initialized cipher");
            return cipher.doFinal(data);
        } catch (NoSuchProviderException
                | NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | IllegalBlockSizeException
                | BadPaddingException
                | RuntimeException ex) {
            logEncFailureMetricWithDimension("DS_Enc_RK_Failure_Count", ex.getClass().getSimpleName());
            Log.wtf(TAG, String.format("Encountered exception during crypt operation on secret key for region: %s. Returning null due to error : %s", mRegion, getExceptionDetails(ex)));
            return null;
        }
    }

    synchronized Key getMasterKeyPair(int mode) {
        try {
            final KeyStore androidKeyStore = loadKeyStore();

            // Load the keypair from the Android Key Store if it exists
            if (androidKeyStore.containsAlias(ALIAS_PREFIX + MASTER_KEY_ALIAS_SUFFIX) &&
                    androidKeyStore.getCertificate(ALIAS_PREFIX + MASTER_KEY_ALIAS_SUFFIX) != null) {
                return (mode == Cipher.ENCRYPT_MODE ? androidKeyStore.getCertificate(ALIAS_PREFIX + MASTER_KEY_ALIAS_SUFFIX).getPublicKey()
                        : androidKeyStore.getKey(ALIAS_PREFIX + MASTER_KEY_ALIAS_SUFFIX, null));
            }
            else {
                // A new key pair only returns its public key, so decrypting right after generating
                // it fails; this path is only useful in encrypt mode.
                return generateNewMasterKey(ALIAS_PREFIX + MASTER_KEY_ALIAS_SUFFIX);
            }
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableEntryException ex) {
            logEncFailureMetricWithDimension("DS_Enc_MK_Failure_Count", ex.getClass().getSimpleName());
            Log.wtf(TAG, String.format("Encountered exception when accessing master key for region: %s. Returning null due to exception: %s", mRegion, getExceptionDetails(ex)));
            if (shouldWipeOnCryptFailure()) {
                // Deleting the master key makes every region's stored AES key undecryptable, not
                // just this region's.
                deleteKeyStoreEntry(ALIAS_PREFIX + MASTER_KEY_ALIAS_SUFFIX);
                return generateNewMasterKey(ALIAS_PREFIX + MASTER_KEY_ALIAS_SUFFIX);
            }
            return null;
        }
    }

    void deleteKeyStoreEntry(String alias) {
        try {
            KeyStore androidKeyStore = loadKeyStore();
            androidKeyStore.deleteEntry(alias);
        } catch (Exception deleteKeyStoreEntryException) {
            Log.w(TAG, String.format("Unable to delete the keystore entry due to exception: %s", deleteKeyStoreEntryException.toString()));
        }
    }

    KeyStore loadKeyStore() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        KeyStore androidKeyStore = KeyStore.getInstance(KEY_STORE);
        // The Android Key Store needs load(null) before use; no file stream or password is
        // involved.
        androidKeyStore.load(null);
        return androidKeyStore;
    }

    /**
     * A keypair is generated using RSA in the Android Key Store.
     *
     * It initializes the key pair generator with a spec for the given alias,
     * generates the keypair and returns the public key.
     *
     * @param alias Alias is used as identifier
     * @return Public key if key generation is successful, null otherwise
     */
    Key generateNewMasterKey(String alias) {
        final Locale currentLocale = Locale.getDefault();
        try {
            Log.i(TAG, "Generating New Android Master Key");
            KeyPairGenerator keyGen = getKeyPairGenerator();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyGen.initialize(new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setDigests(KeyProperties.DIGEST_SHA1)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .build());
            } else {
                // Using default "Locale" results in invalid DN exception
                setLocale(mContext, Locale.ENGLISH);

                // Generate KeyPair if none exists
                Calendar calendarStart = Calendar.getInstance();
                Calendar calendarEnd = Calendar.getInstance();
                // The validity window runs from 1000 years ago to 1000 years ahead, so the
                // certificate should not expire during normal use.
                calendarStart.add(Calendar.YEAR, ONE_THOUSAND_YEARS_IN_PAST);
                calendarEnd.add(Calendar.YEAR, ONE_THOUSAND_YEARS_IN_FUTURE);

                KeyPairGeneratorSpec.Builder keyPairBuilder = new KeyPairGeneratorSpec.Builder(mContext)
                        .setAlias(alias)
                        .setSubject(new X500Principal("OU=Identity O=Amazon C=US"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(calendarStart.getTime())
                        .setEndDate(calendarEnd.getTime());
                // Key type and size setters only exist from KitKat onward; before that the
                // provider default is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    keyPairBuilder.setKeyType(MASTER_KEY_ALG)
                            .setKeySize(RSA_KEYSIZE);
                }
                keyGen.initialize(keyPairBuilder.build());
            }
            // Only the public key is returned; the private key stays in the Key Store under the
            // alias.
            return keyGen.generateKeyPair().getPublic();
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | ProviderException ex) {
            logEncFailureMetricWithDimension("DS_Enc_MK_Failure_Count", ex.getClass().getSimpleName());
            Log.wtf(TAG, String.format("Encountered exception when generating master key for region: %s. Returning null due to exception: %s", mRegion, getExceptionDetails(ex)));
            return null;
        } catch (RuntimeException ex) {
            logEncFailureMetricWithDimension("DS_Enc_MK_Failure_Count", ex.getClass().getSimpleName());
            Log.wtf(TAG, String.format("Failed to get Master key pair for region: %s , due to error: %s", mRegion, getExceptionDetails(ex)));
            return null;
        } finally {
            // Setting locale back to default
            setLocale(mContext, currentLocale);
        }
    }

    KeyPairGenerator getKeyPairGenerator() throws NoSuchAlgorithmException, NoSuchProviderException {
        return KeyPairGenerator.getInstance(MASTER_KEY_ALG, KEY_STORE);
    }

    void setLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * This helper logs the failure count metric
     *
     * @param dataStoreDimension The datastore dimension that identifies where the failure has occurred
     */
    void logEncFailureCountMetric(String dataStoreDimension) {
        getMetricsManager().recordCountMetrics(dataStoreDimension, true);
    }

    void logEncFailureMetricWithDimension(String dataStoreDimension, String value) {
        // Put in failure metrics
        getMetricsManager().logMinervaMetricWithDimension(
                dataStoreDimension,
                COUNT_ONE,
                "DS_Enc_Failure_Exception_Type",
                value);
        // Shut down the minerva client after logging
        getMetricsManager().shutdownMinervaClient();
    }

    /**
     * Class helper to return the exception details as a string
     * @param exception the exception we want the details.
     * @return the stack trace of exception as a string
     */
    String getExceptionDetails(Exception exception) {
        StringWriter exceptionStackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(exceptionStackTrace));
        return exceptionStackTrace.toString();
    }

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS_SUFFIX = ".key";
    private static final String MASTER_KEY_ALG = "RSA";
    private static final String MASTER_KEY_ALIAS_SUFFIX = "MasterKey";
    private static final int RSA_KEYSIZE = 2048;
    private static final int AES_KEY_BYTE_LEN = 32;
    private static final String AES_ALG = "AES";
    private static final int ONE_THOUSAND_YEARS_IN_PAST = -1000;
    private static final int ONE_THOUSAND_YEARS_IN_FUTURE = 1000;
    private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final String PROVIDER = "AndroidOpenSSL";
    private static final String TRANSFORMATION_FOS5 = "RSA/ECB/PKCS1Padding";
    private static final Long COUNT_ONE = 1L; // used to report count of 1
}
