/*
 * Abstract BaseEvent subtype whose constructor passes its integer id straight to BaseEvent.
 */
package app.serial.kinds;

import z6.BaseEvent;

public abstract class AbstractKind extends BaseEvent {

    public AbstractKind(int id) {
        super(id);
    }
}
