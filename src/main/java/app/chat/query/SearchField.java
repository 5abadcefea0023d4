/*
 * Names the two fields a channel search can match, member nickname or channel name, each mapped to
 * its snake_case string.
 */
package app.chat.query;

public enum SearchField {
  MEMBER_NICKNAME("member_nickname"),
  CHANNEL_NAME("channel_name");

  private final String value;
  public static final SearchFieldCompanion Companion = new SearchFieldCompanion();

  private SearchField(String value) {
    this.value = value;
  }

  public final String getValue() {
    return this.value;
  }
}
