/*
 * Final AbstractPairKind subtype that exposes four shared instances.
 */
package app.serial.kinds;

public final class QuadKind extends AbstractPairKind {

    /**
     * All four are built with id 6, so only object identity tells them apart.
     */
    public static final QuadKind VARIANT_A = new QuadKind(6);
    public static final QuadKind VARIANT_B = new QuadKind(6);
    public static final QuadKind VARIANT_C = new QuadKind(6);
    public static final QuadKind VARIANT_D = new QuadKind(6);

    public QuadKind(int id) {
        super(id);
    }
}
