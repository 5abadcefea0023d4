/*
 * Registers the AEAD key manager when this class is first loaded and, outside FIPS-only mode, also
 * registers the AEAD key type. Before anything is registered, a factory map keyed by primitive
 * class is built so that duplicate factories are rejected. Any registration failure makes class
 * loading fail.
 */
package crypto.tink.aead;

import fips.FipsSupport;

import keyset.Aead;
import keyset.KeyRegistry;

import keytypes.KeyFactoryEntry;
import keytypes.KeyTypeEntry;

import proto.AeadKey;
import proto.RegistryConfig;

import util.ClassNames;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;

public abstract class AeadRegistration {
  public static final int INIT_STATE;

  static {
    INIT_STATE = 0;
    // Rejects duplicate primitive factories.
    KeyFactoryEntry[] factories = {new KeyFactoryEntry(Aead.class, 9)};
    HashMap map = new HashMap<>();
    KeyFactoryEntry factory = factories[0];
    Class primitiveClass = factory.primitiveClass;
    // A second factory for the same primitive class would throw here, with the class name appended
    // to the message.
    if (map.containsKey(primitiveClass)) {
      String message = ClassNames.appendTo(primitiveClass,
          new StringBuilder("KeyTypeManager constructed with duplicate factories for primitive "));
      throw new IllegalArgumentException(message);
    }
    map.put(primitiveClass, factory);
    Class firstPrimitiveClass = factories[0].primitiveClass;
    Collections.unmodifiableMap(map);
    int configNameField = RegistryConfig.CONFIG_NAME_FIELD_NUMBER;
    try {
      KeyRegistry.registerKeyManager(AeadKeyManager.INSTANCE);
      if (!FipsSupport.isFipsOnly()) {
        Class<AeadKey> keyClass = AeadKey.class;
        KeyFactoryEntry[] keyFactories = {new KeyFactoryEntry(Aead.class, 9)};
        KeyRegistry.registerKeyTypeManager(new KeyTypeEntry(keyClass, keyFactories, 8), true);
      }
    } catch (GeneralSecurityException e) {
      // Wrapping the checked exception lets it leave the static block. The class then cannot be
      // initialized, so later uses of it fail.
      throw new ExceptionInInitializerError(e);
    }
  }
}
