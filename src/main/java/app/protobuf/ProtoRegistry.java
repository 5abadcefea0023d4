/*
 * Shared extension registry that starts empty; it is volatile so a reassignment is visible across
 * threads.
 */
package app.protobuf;

import com.google.protobuf.ExtensionRegistryLite;

public abstract class ProtoRegistry {
    public volatile static ExtensionRegistryLite registry = ExtensionRegistryLite.getEmptyRegistry();
}
