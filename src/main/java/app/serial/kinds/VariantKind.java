/*
 * Final AbstractKind subtype that exposes nine shared constants, VARIANT_A through VARIANT_I.
 */
package app.serial.kinds;

public final class VariantKind extends AbstractKind {
    /**
     * Every constant is built with the same id 6, so the id alone does not distinguish them; each
     * is a separate object.
     */
    public static final VariantKind VARIANT_A = new VariantKind(6);
    public static final VariantKind VARIANT_B = new VariantKind(6);
    public static final VariantKind VARIANT_C = new VariantKind(6);
    public static final VariantKind VARIANT_D = new VariantKind(6);
    public static final VariantKind VARIANT_E = new VariantKind(6);
    public static final VariantKind VARIANT_F = new VariantKind(6);
    public static final VariantKind VARIANT_G = new VariantKind(6);
    public static final VariantKind VARIANT_H = new VariantKind(6);
    public static final VariantKind VARIANT_I = new VariantKind(6);

    public VariantKind(int id) {
        super(id);
    }
}
