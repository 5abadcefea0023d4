/*
 * Names the member-based filter kinds, each with a fixed string value.
 * MEMBERS_NICKNAME_EXACT_MATCH maps to plain members_nickname and the starts-with kind to
 * members_nickname_startswith, so names and values differ.
 */
package app.chat.query;

public enum MembersFilterType {
  ALL("all"),
  MEMBERS_ID_INCLUDE_IN("members_include_in"),
  MEMBERS_ID_EXACTLY_IN("members_exactly_in"),
  MEMBERS_NICKNAME_CONTAINS("members_nickname_contains"),
  MEMBERS_NICKNAME_STARTS_WITH("members_nickname_startswith"),
  MEMBERS_NICKNAME_EXACT_MATCH("members_nickname");

  private final String value;
  public static final MembersFilterTypeCompanion Companion = new MembersFilterTypeCompanion();

  private MembersFilterType(String value) {
    this.value = value;
  }

  public final String getValue() {
    return value;
  }
}
