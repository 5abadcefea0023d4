/*
 * Selects whether a channel listing covers all, public or private channels; getValue returns the
 * lowercase string bound to each.
 */
package app.chat.query;

public enum PublicChannelFilter {
  ALL("all"),
  PUBLIC("public"),
  PRIVATE("private");

  private final String value;
  public static final PublicChannelFilterCompanion Companion = new PublicChannelFilterCompanion();

  private PublicChannelFilter(String value) {
    this.value = value;
  }

  public final String getValue() {
    return this.value;
  }
}
