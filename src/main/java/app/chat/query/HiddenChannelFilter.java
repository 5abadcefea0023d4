/*
 * Enumerates hidden-state choices for a channel listing, each bound to a string; UNHIDDEN and
 * HIDDEN map to unhidden_only and hidden_only, so value and constant name differ.
 */
package app.chat.query;

public enum HiddenChannelFilter {
  ALL("all"),
  UNHIDDEN("unhidden_only"),
  HIDDEN("hidden_only"),
  HIDDEN_ALLOW_AUTO_UNHIDE("hidden_allow_auto_unhide"),
  HIDDEN_PREVENT_AUTO_UNHIDE("hidden_prevent_auto_unhide");

  private final String value;
  public static final HiddenChannelFilterCompanion Companion = new HiddenChannelFilterCompanion();

  private HiddenChannelFilter(String value) {
    this.value = value;
  }

  public final String getValue() {
    return this.value;
  }
}
