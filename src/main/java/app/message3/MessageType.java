/*
 * Three message kinds, each paired with a four-letter code that getValue returns, for example
 * "MESG" for USER_MESSAGE.
 */
package app.message3;

public enum MessageType {
    ADMIN_MESSAGE("ADMM"),
    USER_MESSAGE("MESG"),
    FILE_MESSAGE("FILE");
    
    public static final MessageTypeCompanion Companion = new MessageTypeCompanion();
    
    private final String value;
    
    MessageType(String value) {
        this.value = value;
    }
    
    public final String getValue() {
        return this.value;
    }
}
