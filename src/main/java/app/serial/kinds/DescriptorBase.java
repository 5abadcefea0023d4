/*
 * Abstract SerialDescriptor implementation that declares no members and leaves every method to
 * subclasses.
 */
package app.serial.kinds;

import kotlinx.serialization.descriptors.SerialDescriptor;

public abstract class DescriptorBase implements SerialDescriptor {}
