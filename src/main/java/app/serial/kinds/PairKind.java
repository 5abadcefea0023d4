/*
 * Final BaseEvent subtype with two shared instances; both use id 6, so the id alone does not tell
 * them apart.
 */
package app.serial.kinds;

import z6.BaseEvent;

public final class PairKind extends BaseEvent {

    public static final PairKind VARIANT_A = new PairKind(6);
    public static final PairKind VARIANT_B = new PairKind(6);

    public PairKind(int id) {
        super(id);
    }
}
