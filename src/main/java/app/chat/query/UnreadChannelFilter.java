/*
 * Chooses between all channels and only those with unread messages; getValue yields all or
 * unread_message.
 */
package app.chat.query;

public enum UnreadChannelFilter {
  ALL("all"),
  UNREAD_MESSAGE("unread_message");

  private final String value;
  public static final UnreadChannelFilterCompanion Companion = new UnreadChannelFilterCompanion();

  private UnreadChannelFilter(String value) {
    this.value = value;
  }

  public final String getValue() {
    return this.value;
  }
}
