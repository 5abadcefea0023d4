/*
 * Defines the shared base for Pub/Sub API requests, which holds the standard query parameters
 * common to every call and passes the HTTP method, URI template, body and response class to the
 * Google JSON client request superclass. Each parameter is a private field tagged with @Key, which
 * the google-http-client data mapping reads when it builds the request, and each setter returns
 * this so parameters can be chained before execute. The overrides at the end only narrow return
 * types, so chained calls keep returning a PubsubRequest instead of the superclass type.
 */
package com.google.api.services.pubsub;

/**
 * Subclasses fix the method, path template and response type; T is the parsed JSON response class
 * handed to the superclass.
 */
public abstract class PubsubRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {
  public PubsubRequest(Pubsub client,
String method,
String uriTemplate,
Object content,
Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  @com.google.api.client.util.Key("$.xgafv")
  private String $Xgafv;

  public String get$Xgafv() {
    return $Xgafv;
  }

  public PubsubRequest<T> set$Xgafv(String $Xgafv) {
    this.$Xgafv = $Xgafv;
    return this;
  }

  /**
   * Explicit key names like "access_token" are needed wherever the wire name uses underscores and
   * the field uses camel case.
   */
  @com.google.api.client.util.Key("access_token")
  private String accessToken;

  public String getAccessToken() {
    return accessToken;
  }

  public PubsubRequest<T> setAccessToken(String accessToken) {
    this.accessToken = accessToken;
    return this;
  }

  @com.google.api.client.util.Key
  private String alt;

  public String getAlt() {
    return alt;
  }

  public PubsubRequest<T> setAlt(String alt) {
    this.alt = alt;
    return this;
  }

  @com.google.api.client.util.Key("bearer_token")
  private String bearerToken;

  public String getBearerToken() {
    return bearerToken;
  }

  public PubsubRequest<T> setBearerToken(String bearerToken) {
    this.bearerToken = bearerToken;
    return this;
  }

  @com.google.api.client.util.Key
  private String callback;

  public String getCallback() {
    return callback;
  }

  public PubsubRequest<T> setCallback(String callback) {
    this.callback = callback;
    return this;
  }

  @com.google.api.client.util.Key
  private String fields;

  public String getFields() {
    return fields;
  }

  public PubsubRequest<T> setFields(String fields) {
    this.fields = fields;
    return this;
  }

  @com.google.api.client.util.Key
  private String key;

  public String getKey() {
    return key;
  }

  public PubsubRequest<T> setKey(String key) {
    this.key = key;
    return this;
  }

  @com.google.api.client.util.Key("oauth_token")
  private String oauthToken;

  public String getOauthToken() {
    return oauthToken;
  }

  public PubsubRequest<T> setOauthToken(String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  /**
   * Boxed Boolean rather than boolean, so null can mean the parameter was never set.
   */
  @com.google.api.client.util.Key
  private Boolean pp;

  public Boolean getPp() {
    return pp;
  }

  public PubsubRequest<T> setPp(Boolean pp) {
    this.pp = pp;
    return this;
  }

  @com.google.api.client.util.Key
  private Boolean prettyPrint;

  public Boolean getPrettyPrint() {
    return prettyPrint;
  }

  public PubsubRequest<T> setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  @com.google.api.client.util.Key
  private String quotaUser;

  public String getQuotaUser() {
    return quotaUser;
  }

  public PubsubRequest<T> setQuotaUser(String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  @com.google.api.client.util.Key
  private String uploadType;

  public String getUploadType() {
    return uploadType;
  }

  public PubsubRequest<T> setUploadType(String uploadType) {
    this.uploadType = uploadType;
    return this;
  }

  @com.google.api.client.util.Key("upload_protocol")
  private String uploadProtocol;

  public String getUploadProtocol() {
    return uploadProtocol;
  }

  public PubsubRequest<T> setUploadProtocol(String uploadProtocol) {
    this.uploadProtocol = uploadProtocol;
    return this;
  }

  /**
   * Final so subclasses cannot change it; the cast holds because the constructor only accepts a
   * Pubsub client.
   */
  @Override
  public final Pubsub getAbstractGoogleClient() {
    return (Pubsub) super.getAbstractGoogleClient();
  }

  @Override
  public PubsubRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    // The superclass setter returns the same request, so the cast keeps the chain typed as
    // PubsubRequest.
    return (PubsubRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public PubsubRequest<T> setRequestHeaders(com.google.api.client.http.HttpHeaders headers) {
    return (PubsubRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public PubsubRequest<T> set(String parameterName, Object value) {
    return (PubsubRequest<T>) super.set(parameterName, value);
  }
}
