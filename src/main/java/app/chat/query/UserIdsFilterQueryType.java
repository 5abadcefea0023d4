/*
 * Two-constant choice, AND or OR, used as the type of GroupChannelListQuery's
 * userIdsIncludeFilterQueryType; getValue returns and or or.
 */
package app.chat.query;

public enum UserIdsFilterQueryType {
  AND("and"),
  OR("or");

  private final String value;
  public static final UserIdsFilterQueryTypeCompanion Companion = new UserIdsFilterQueryTypeCompanion();

  private UserIdsFilterQueryType(String value) {
    this.value = value;
  }

  public final String getValue() {
    return this.value;
  }
}
