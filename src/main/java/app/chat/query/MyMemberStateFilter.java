/*
 * Lists the membership states a channel listing can filter on, each bound to a string value.
 */
package app.chat.query;

public enum MyMemberStateFilter {
  ALL("all"),
  INVITED("invited_only"),
  INVITED_BY_FRIEND("invited_by_friend"),
  INVITED_BY_NON_FRIEND("invited_by_non_friend"),
  JOINED("joined_only");

  private final String value;
  public static final MyMemberStateFilterCompanion Companion = new MyMemberStateFilterCompanion();

  private MyMemberStateFilter(String value) {
    this.value = value;
  }

  public final String getValue() {
    return this.value;
  }

  /**
   * Drops the _only suffix for INVITED (invited_only becomes invited) and JOINED (joined_only
   * becomes joined); every other constant returns its value unchanged, e.g. INVITED_BY_FRIEND
   * stays invited_by_friend.
   */
  public final String getValueWithoutOnly$sendbird_release() {
    String result = this.value;
    switch(this) {
      case INVITED: {
        result = "invited";
        return result;
      }
      case JOINED: {
        result = "joined";
        return result;
      }
      default: {
        return result;
      }
    }
  }
}
