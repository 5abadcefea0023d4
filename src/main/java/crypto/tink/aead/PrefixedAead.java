/*
 * AEAD wrapper over a keyed set of primitives that puts the primary key's prefix on its output and
 * picks keys by prefix on input. Encryption always uses the primary entry. Decryption tries the
 * entries whose prefix matches the first five bytes, then falls back to raw entries. Both paths
 * report successes and failures to monitoring loggers that are chosen once in the constructor.
 */
package crypto.tink.aead;

import annotations.KeysetAnnotations;

import bytes.ByteArrays;

import keyset.Aead;
import keyset.KeyEntry;
import keyset.Prefixes;

import loggers.PrimitiveLogger;

import monitoring.MonitoringClient;
import monitoring.MonitoringRegistry;
import monitoring.MonitoringUtil;

import primitives.KeyedPrimitives;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

public final class PrefixedAead implements Aead {
  public final KeyedPrimitives primitiveSet;

  public final PrimitiveLogger encryptMonitor;
  public final PrimitiveLogger decryptMonitor;

  public PrefixedAead(KeyedPrimitives primitiveSet) {
    this.primitiveSet = primitiveSet;
    // Monitoring is wired up only when the set carries annotations; otherwise both loggers do
    // nothing. A registered global client is used in place of the default client.
    if (!((KeysetAnnotations) primitiveSet.annotations).entries.isEmpty()) {
      MonitoringClient registered = (MonitoringClient) MonitoringRegistry.GLOBAL.client.get();
      MonitoringClient client = registered == null ? MonitoringRegistry.DEFAULT_CLIENT : registered;
      this.encryptMonitor =
          client.createLogger(MonitoringUtil.keysetInfo(primitiveSet), "aead", "encrypt");
      this.decryptMonitor =
          client.createLogger(MonitoringUtil.keysetInfo(primitiveSet), "aead", "decrypt");
    } else {
      this.encryptMonitor = MonitoringUtil.DO_NOTHING_LOGGER;
      this.decryptMonitor = MonitoringUtil.DO_NOTHING_LOGGER;
    }

  }

  @Override
  public byte[] encrypt(final byte[] plaintext, final byte[] associatedData)
      throws GeneralSecurityException {
    try {
        byte[] prefix = ((KeyEntry) primitiveSet.primary).prefix;
      // A copy of the primary key's prefix goes in front of the primitive's ciphertext. A null
      // prefix skips the copy.
      byte[] prefixCopy = prefix == null ? null : Arrays.copyOf(prefix, prefix.length);
      byte[] encrypt =
          ByteArrays.concat(
              prefixCopy,
              ((Aead) ((KeyEntry) primitiveSet.primary).primitive).encrypt(plaintext, associatedData));
      int keyId = ((KeyEntry) primitiveSet.primary).keyId;
      // The monitor records the primary key id and the plaintext length, not the output length.
      encryptMonitor.log(keyId, plaintext.length);
      return encrypt;
    } catch (GeneralSecurityException e) {
      // The failure is counted and then rethrown unchanged.
      encryptMonitor.logFailure();
      throw e;
    }
  }

  @Override
  public byte[] decrypt(final byte[] ciphertext, final byte[] associatedData)
      throws GeneralSecurityException {
    // Prefixed ciphertexts start with a 5-byte key prefix.
    if (ciphertext.length > 5) {
      byte[] prefix = Arrays.copyOf(ciphertext, 5);
      byte[] ciphertextNoPrefix = Arrays.copyOfRange(ciphertext, 5,
          ciphertext.length);
      List<KeyEntry> entries = (List<KeyEntry>) primitiveSet.getEntries(prefix);
      for (KeyEntry entry : entries) {
        try {
          byte[] decrypt = ((Aead) entry.primitive).decrypt(ciphertextNoPrefix, associatedData);
          decryptMonitor.log(entry.keyId, ciphertextNoPrefix.length);
          return decrypt;
        } catch (GeneralSecurityException e) {
          // A key with a matching prefix that fails is only logged, and the next matching key is
          // tried. Its error is not thrown.
          AeadKeyManager.logger
              .info("ciphertext prefix matches a key, but cannot decrypt: " + e);
        }
      }
    }
    // If there is no prefix, or if we cannot find any keys with the correct prefix, we try all keys
    // with RAW prefix.
    List<KeyEntry> entries = (List<KeyEntry>) primitiveSet.getEntries(Prefixes.RAW);
    // Raw keys receive the whole input, prefix bytes included, and any failure is skipped without
    // logging.
    for (KeyEntry entry : entries) {
      try {
        byte[] decrypt = ((Aead) entry.primitive).decrypt(ciphertext, associatedData);
        decryptMonitor.log(entry.keyId, ciphertext.length);
        return decrypt;
      } catch (GeneralSecurityException ignored) {
      }
    }
    // nothing works.
    decryptMonitor.logFailure();
    // Reached only when no prefixed or raw key succeeded, including when the set has no such keys.
    throw new GeneralSecurityException("decryption failed");
  }

}
