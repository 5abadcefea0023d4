/*
 * Final BaseEvent subtype exposing one shared INSTANCE created with id 6.
 */
package app.serial.kinds;

import z6.BaseEvent;

public final class ListKind extends BaseEvent {

    public static final ListKind INSTANCE = new ListKind(6);

    public ListKind(int id) {
        super(id);
    }
}
