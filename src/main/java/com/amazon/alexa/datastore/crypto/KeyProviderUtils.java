/*
 * Builds a KeyProvider that, on each call, creates a FileBackedKeyStore for the named region,
 * fetches that region's AES key and returns its encoded bytes, or null when no key could be
 * obtained.
 */
package com.amazon.alexa.datastore.crypto;

import android.content.Context;
import android.util.Log;

import javax.crypto.SecretKey;

/**
 * Provides a KeyProvider callback for regions.
 */

public final class KeyProviderUtils {
    /**
     * Generates the KeyProvider callback
     *
     * @return the implementation of KeyProvider backed by a FileBackedKeyStore for each region
     */
    public static KeyProvider getKeyProviderCallback(final Context context) {
        return new KeyProvider() {
            @Override
            public final byte[] getKeyForRegion(String region) {
                final String TAG = "KeyProvider";
                Log.d(TAG, "Providing data encryption key for region=" + region);
                // A new store is made per call, so nothing is kept between calls; the key itself
                // persists in the store's shared preferences.
                FileBackedKeyStore fileBackedKeyStore = new FileBackedKeyStore(context, region);
                SecretKey key = fileBackedKeyStore.getKey();
                // getKey yields null when key generation or decryption fails.
                if (key == null) {
                    Log.e(TAG, "Error in generating encryption key for region=" + region + ". Returning null.");
                    return null;
                }
                byte[] keyBytes = key.getEncoded();
                Log.i(TAG, String.format("Key retrieval was successful for the region: %s", region));
                return keyBytes;
            }
        };
    }
}
