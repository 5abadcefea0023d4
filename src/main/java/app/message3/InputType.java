/*
 * Six input kinds, each paired with a lowercase string that getValue returns, such as
 * "decimal_place" for DECIMAL_PLACE.
 */
package app.message3;

public enum InputType {
    NUMBER("number"),
    ENUM("enum"),
    TEXT("text"),
    REGEX("regex"),
    DECIMAL_PLACE("decimal_place"),
    UNKNOWN("unknown");
    
    public static final InputTypeCompanion Companion = new InputTypeCompanion();
    
    private final String value;
    
    InputType(String value) {
        this.value = value;
    }
    
    public final String getValue() {
        return this.value;
    }
}
