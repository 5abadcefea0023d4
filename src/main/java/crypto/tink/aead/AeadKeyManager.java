/*
 * Shared key manager that reports AEAD as both its primitive class and its key class. It turns a
 * keyed primitive set into the prefix-aware AEAD wrapper.
 */
package crypto.tink.aead;

import keyset.Aead;
import keyset.KeyManager;

import primitives.KeyedPrimitives;

import java.util.logging.Logger;

public final class AeadKeyManager implements KeyManager {

  /**
   * The wrapper also uses this logger for prefix-matched keys that fail to decrypt.
   */
  public static final Logger logger = Logger.getLogger(AeadKeyManager.class.getName());

  public static final AeadKeyManager INSTANCE = new AeadKeyManager();

  @Override
  public final Class getPrimitiveClass() {
    return Aead.class;
  }

  @Override
  public final Class getKeyClass() {
    return Aead.class;
  }

  @Override
  public final Object createPrimitive(KeyedPrimitives primitiveSet) {
    return new PrefixedAead(primitiveSet);
  }

}
