/*
 * Snapshots a ChannelListQueryParams into a fixed description of a paged group-channel listing,
 * plus mutable paging state in token and hasNext. The constructor copies the limit, include flags,
 * ordering and channel filters from params. It always sets createdAfter, createdBefore, the search
 * fields, and the metadata and member filters to null. toString prints most of this state in a
 * fixed order.
 */
package app.chat.query;

import channel.AiAgentChannelFilter;
import channel.ChannelTypeFilter;
import channel.DeskChannelFilter;
import channel.handler.ChannelEventHandler;

import connection.ConnectionContext;

import params.ChannelListQueryParams;

import collections.ListUtils;

import java.util.List;

public final class GroupChannelListQuery {
  public final ChannelListQueryParams params;
  /**
   * Paging cursor; together with hasNext, the only state not declared final.
   */
  public String token;
  public boolean hasNext;
  public final int limit;
  public final boolean includeEmpty;
  public final boolean includeFrozen;
  public final boolean includeMetadata;
  public final boolean includeOpen;
  public final Long createdAfter;
  public final Long createdBefore;
  public final ChannelListOrder order;
  public final String metaDataOrderKeyFilter;
  public final UserIdsFilterQueryType userIdsIncludeFilterQueryType;
  public final String searchQuery;
  public final List searchFields;
  public final String customTypeStartsWithFilter;
  public final List channelUrlsFilter;
  public final String channelNameContainsFilter;
  public final List customTypesFilter;
  public final ChannelTypeFilter superChannelFilter;
  public final PublicChannelFilter publicChannelFilter;
  public final UnreadChannelFilter unreadChannelFilter;
  public final HiddenChannelFilter hiddenChannelFilter;
  public final MyMemberStateFilter myMemberStateFilter;
  public final String metaDataKey;
  public final List metaDataValues;
  public final String metaDataValueStartsWith;
  public final String nicknameContainsFilter;
  public final List userIdsIncludeFilter;
  public final List userIdsExactFilter;
  public final AiAgentChannelFilter aiAgentChannelFilter;
  public final DeskChannelFilter deskChannelFilter;

  /**
   * Every copied value is read directly from params, so params must be non-null; the params
   * reference itself is also kept.
   */
  public GroupChannelListQuery(ConnectionContext context, ChannelEventHandler handler, ChannelListQueryParams params) {
    super();
    this.params = params;
    // A fresh query has an empty token and hasNext true, and nothing in this class changes either
    // afterwards.
    this.token = "";
    this.hasNext = true;
    this.limit = params.limit;
    this.includeEmpty = params.includeEmpty;
    this.includeFrozen = params.includeFrozen;
    this.includeMetadata = params.includeMetadata;
    this.includeOpen = params.includeOpen;
    // Date bounds are fixed to null here rather than taken from params.
    this.createdAfter = null;
    this.createdBefore = null;
    // order is copied as-is and prints by its enum constant name in toString.
    this.order = params.order;
    this.metaDataOrderKeyFilter = params.metaDataOrderKeyFilter;
    this.userIdsIncludeFilterQueryType = params.userIdsIncludeFilterQueryType;
    // Search text and search fields are likewise null, so toString prints null for both.
    this.searchQuery = null;
    this.searchFields = null;
    this.customTypeStartsWithFilter = params.customTypeStartsWithFilter;
    this.channelUrlsFilter = params.channelUrlsFilter;
    this.channelNameContainsFilter = params.channelNameContainsFilter;
    this.customTypesFilter = params.customTypesFilter;
    this.superChannelFilter = params.superChannelFilter;
    this.publicChannelFilter = params.publicChannelFilter;
    this.unreadChannelFilter = params.unreadChannelFilter;
    this.hiddenChannelFilter = params.hiddenChannelFilter;
    this.myMemberStateFilter = params.myMemberStateFilter;
    this.aiAgentChannelFilter = params.aiAgentChannelFilter;
    this.deskChannelFilter = params.deskChannelFilter;
    // The metadata key, values and prefix, and the member filters below, are also null regardless
    // of params.
    this.metaDataKey = null;
    this.metaDataValues = null;
    this.metaDataValueStartsWith = null;
    MembersFilterType nicknameContainsType = MembersFilterType.MEMBERS_NICKNAME_CONTAINS;
    this.nicknameContainsFilter = null;
    MembersFilterType filterType = MembersFilterType.MEMBERS_NICKNAME_STARTS_WITH;
    filterType = MembersFilterType.MEMBERS_NICKNAME_EXACT_MATCH;
    filterType = MembersFilterType.MEMBERS_ID_INCLUDE_IN;
    this.userIdsIncludeFilter = null;
    filterType = MembersFilterType.MEMBERS_ID_EXACTLY_IN;
    this.userIdsExactFilter = null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The token is wrapped in single quotes, so an empty token prints as token=''.
    sb.append("GroupChannelListQuery(token=\'");
    sb.append(this.token);
    sb.append("\', hasNext=");
    sb.append(this.hasNext);
    sb.append(", limit=");
    sb.append(this.limit);
    sb.append(", includeEmpty=");
    sb.append(this.includeEmpty);
    sb.append(", includeFrozen=");
    sb.append(this.includeFrozen);
    sb.append(", includeMetadata=");
    sb.append(this.includeMetadata);
    sb.append(", order=");
    sb.append(this.order);
    sb.append(", metaDataOrderKeyFilter=");
    sb.append(this.metaDataOrderKeyFilter);
    sb.append(", userIdsIncludeFilterQueryType=");
    sb.append(this.userIdsIncludeFilterQueryType);
    sb.append(", searchQuery=");
    sb.append(this.searchQuery);
    sb.append(", searchFields=");
    String none = null;
    List list = this.searchFields;
    // A null list prints as null, because StringBuilder.append(Object) writes null for a null
    // reference; a non-null list goes through ListUtils.toList first.
    sb.append((Object)(list == null ? none : ListUtils.toList(((Iterable)list))));
    sb.append(", customTypeStartsWithFilter=");
    sb.append(this.customTypeStartsWithFilter);
    sb.append(", channelUrlsFilter=");
    list = this.channelUrlsFilter;
    sb.append((Object)(list == null ? none : ListUtils.toList(((Iterable)list))));
    sb.append(", channelNameContainsFilter=");
    sb.append(this.channelNameContainsFilter);
    sb.append(", customTypesFilter=");
    list = this.customTypesFilter;
    sb.append((Object)(list == null ? none : ListUtils.toList(((Iterable)list))));
    sb.append(", superChannelFilter=");
    sb.append(this.superChannelFilter);
    sb.append(", publicChannelFilter=");
    sb.append(this.publicChannelFilter);
    sb.append(", unreadChannelFilter=");
    sb.append(this.unreadChannelFilter);
    sb.append(", hiddenChannelFilter=");
    sb.append(this.hiddenChannelFilter);
    sb.append(", myMemberStateFilter=");
    sb.append(this.myMemberStateFilter);
    sb.append(", metaDataKey=");
    sb.append(this.metaDataKey);
    sb.append(", metaDataValues=");
    List values = this.metaDataValues;
    sb.append((Object)(values == null ? none : ListUtils.toList(((Iterable)values))));
    sb.append(", metaDataValueStartsWith=");
    sb.append(this.metaDataValueStartsWith);
    sb.append(", nicknameContainsFilter=");
    sb.append(this.nicknameContainsFilter);
    sb.append(", userIdsIncludeFilter=");
    // These two lists are appended directly, without ListUtils.toList, so they print via their own
    // toString.
    sb.append(this.userIdsIncludeFilter);
    sb.append(", userIdsExactFilter=");
    sb.append(this.userIdsExactFilter);
    sb.append(')');
    return sb.toString();
  }
}
