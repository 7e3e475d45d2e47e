package com.amazon.alexa.datastore.crypto;

/**
 * Implementations return the raw symmetric key for a region, or null when none is available.
 */
public interface KeyProvider {
  /**
   * Symmetric key for each region. To unlock a region, the key in bytes must be provided.
   * The unlocked region is used for reading and writing data.
   * @param region the name of the region to get a key for
   * @return the key in bytes that will be used to unlock a region and read/write the data in it
   */
  byte[] getKeyForRegion(String region);
}
