/*
 * Abstract BaseEvent subtype, extended by QuadKind, that forwards its integer id to BaseEvent.
 */
package app.serial.kinds;

import z6.BaseEvent;

public abstract class AbstractPairKind extends BaseEvent {

    public AbstractPairKind(int id) {
        super(id);
    }
}
