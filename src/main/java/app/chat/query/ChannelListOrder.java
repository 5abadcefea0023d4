/*
 * Lists the orders a group channel listing can use, each pairing a numeric code with a string
 * value.
 */
package app.chat.query;

import app.tasks.ChannelSortOrder;

public enum ChannelListOrder {
  CHRONOLOGICAL(0, "chronological"),
  LATEST_LAST_MESSAGE(1, "latest_last_message"),
  CHANNEL_NAME_ALPHABETICAL(2, "channel_name_alphabetical"),
  METADATA_VALUE_ALPHABETICAL(3, "metadata_value_alphabetical");

  private final int numValue;
  private final String value;
  public static final ChannelListOrderCompanion Companion = new ChannelListOrderCompanion();

  private ChannelListOrder(int numValue, String value) {
    this.numValue = numValue;
    this.value = value;
  }

  /**
   * Only CHANNEL_NAME_ALPHABETICAL sorts ascending; CHRONOLOGICAL, LATEST_LAST_MESSAGE and
   * METADATA_VALUE_ALPHABETICAL all give DESC.
   */
  public final ChannelSortOrder getChannelSortOrder() {
    switch(this) {
      case CHANNEL_NAME_ALPHABETICAL: {
        return ChannelSortOrder.ASC;
      }
      default: {
        return ChannelSortOrder.DESC;
      }
    }
  }

  /**
   * Numeric code, running from 0 to 3 in declaration order.
   */
  public final int getNumValue$sendbird_release() {
    return this.numValue;
  }

  public final String getValue() {
    return this.value;
  }
}
