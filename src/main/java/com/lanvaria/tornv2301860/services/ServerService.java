package com.lanvaria.tornv2301860.services;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository;
import com.lanvaria.tornv2301860.model.AdminViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.TornUrls;

/**
 * The app's server addresses. All of them derive from the one setting read by
 * {@link TornUrls#liveUrl()} (system property "game.server"); the web server may be an admin's
 * chosen development server (see {@link TornUrls#getBaseUrl()}), the live URLs never are.
 */
public class ServerService {

    private final Context context;

    public ServerService(Context context) {
        this.context = context;
    }

    // Web pages a logged-out WebView may stay on.
    public static List<String> allowedUrlsWithoutLogin() {
        return Arrays.asList("register", "sid=passwordReset", "rules.php", "unsubscribe");
    }

    public String getServerUrl() {
        return new TornUrls(context).getBaseUrl();
    }

    public String getLiveServerUrl() {
        return TornUrls.liveUrl();
    }

    public String getHomeUrl() {
        return getServerUrl() + "index.php";
    }

    public String getBackendUrl() {
        return new TornUrls(context).getMobilePageUrl();
    }

    public String getLiveBackendUrl() {
        return getLiveServerUrl() + TornUrls.MOBILE_PAGE;
    }

    public String getRegisterBackendUrl() {
        return getLiveBackendUrl();
    }

    public String getConfirmDonationUrl() {
        return getServerUrl() + "page.php?sid=confirmDonation";
    }

    public String getAutoAuthUrl() {
        return getServerUrl() + "page.php";
    }

    public String getDiscordUrl() {
        return getServerUrl() + "discord";
    }

    public String getReportBugUrl() {
        return getServerUrl() + "forums.php";
    }

    public String getDonatorDoneUrl() {
        return getServerUrl() + "donator.php";
    }

    public String getDonatorGPlayDoneUrl() {
        return getDonatorDoneUrl() + "#gplay";
    }

    public String getPrivacyPolicyUrl() {
        return new TornUrls(context).getPrivacyPolicyUrl();
    }

    public String getUserApiUrl() {
        return TornUrls.hostUrl("api") + "user/";
    }

    /** "Live Server" and then the development servers the backend listed for an admin. */
    public List<String> getServersList() {
        List<String> servers = new ArrayList<>();
        servers.add(AdminViewModel.LIVE_SERVER);
        try {
            List<String> saved = new Gson().fromJson(new ServerRepository(context).getServerData().getServerList(),
                    new TypeToken<List<String>>() {}.getType());
            if (saved != null) servers.addAll(saved);
        } catch (Exception ignored) {
        }
        return servers;
    }

    public boolean isImagesUrl(String url) {
        return TornUrls.isTornImageUrl(url);
    }

    public boolean isProfileUrl(String url) {
        return new TornUrls(context).isProfileLink(url);
    }

    // Keys of the development servers' basic auth: not part of this code, so empty.
    public String getSecretKey() {
        return "";
    }

    public String getUKey() {
        return "";
    }
}
