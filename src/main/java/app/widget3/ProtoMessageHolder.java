package app.widget3;

public abstract class ProtoMessageHolder {
    /**
     * One shared instance, taken when this class is first loaded.
     */
    public static final WidgetHelper Companion = WidgetHelper.INSTANCE;
}
