/*
 * Holds one user's identity and session data. The five identity fields are final. The token,
 * sToken, app version and token timestamp are only assigned in the full constructor, and no method
 * here changes them later. The short constructor leaves the three Strings null and
 * tokenGenerationTimestamp at 0, so callers need null checks before using session values.
 */
package com.lanvaria.tornv2301860.models;

public class UserModel {

    private final int id;
    private final String username;
    private final String email;
    private final String api;
    private final String hash;
    private String token;
    private String sToken;
    private String app_version;
    private long tokenGenerationTimestamp;

    public UserModel(
            int id,
            String username,
            String email,
            String api,
            String hash,
            String token,
            String sToken,
            String app_version,
            long tokenGenerationTimestamp) {
        this.id = id;
        this.username = username;
        this.email = email;
        this.api = api;
        this.hash = hash;
        this.token = token;
        this.sToken = sToken;
        this.app_version = app_version;
        this.tokenGenerationTimestamp = tokenGenerationTimestamp;
    }

    /**
     * Builds an identity-only user. getToken, getSToken and getAppVersion then return null, and
     * getTokenGenerationTimestamp returns 0.
     */
    public UserModel(
            int id,
            String username,
            String email,
            String api,
            String hash) {
        this.id = id;
        this.username = username;
        this.email = email;
        this.api = api;
        this.hash = hash;
    }

    public int getId() {
        return id;
    }

    public String getUsername() { return username; }

    public String getEmail() {
        return email;
    }

    public String getApi() {
        return api;
    }

    public String getHash() {
        return hash;
    }

    public String getToken() {
        return token;
    }

    public String getSToken() {
        return sToken;
    }

    public String getAppVersion() {
        return app_version;
    }

    /**
     * Returns the long passed to the full constructor, or 0 when the short constructor was used.
     */
    public long getTokenGenerationTimestamp() {
        return tokenGenerationTimestamp;
    }

}
