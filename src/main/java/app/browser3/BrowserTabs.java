/*
 * Keeps the browser's tab configuration in one lazily created shared instance and offers static
 * URL and title helpers. The constructor reads a stored JSON string through BrowserRepository and
 * parses it with Gson; when that gives null, it builds a TabList holding one default tab.
 * createDefaultTab reads config.tabs, so config must be non-null before it is called.
 */
package app.browser3;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.lanvaria.tornv2301860.db.shared.repository.BrowserRepository;

import io.sentry.Sentry;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Logger;

public final class BrowserTabs {
    public static BrowserTabs instance;
    public TabList config;

    public static String encodeUrl(String url) {
        try {
            // API 24 and above name UTF-8 explicitly; older levels use the one-argument form.
            // Either way a space becomes "+", so "a b" gives "a+b".
            return Build.VERSION.SDK_INT >= 24 ? URLEncoder.encode(url, StandardCharsets.UTF_8.toString()) : URLEncoder.encode(url);
        } catch (UnsupportedEncodingException e) {
            Sentry.captureException(e);
            throw new RuntimeException(e.getCause());
        }
    }

    public static String truncateTitle(String title) {
        // Length is checked first, so a title over 20 characters is cut to 20 plus "..." even if
        // it contains "authenticate"; a short "Authenticate" gives "Home".
        if (title.length() > 20) {
            return title.substring(0, 20) + "...";
        } else if (title.toLowerCase().contains("authenticate")) {
            return "Home";
        }
        return title;
    }

    public static String extractHost(String input) {
        if (input != null && !input.trim().isEmpty()) {
            String trimmed = input.trim();
            String asciiLowerCase = trimmed.toLowerCase(Locale.ROOT);
            if (asciiLowerCase.startsWith("about:") || asciiLowerCase.startsWith("data:") || asciiLowerCase.startsWith("file:") || asciiLowerCase.startsWith("chrome:") || asciiLowerCase.startsWith("edge:")) {
                return null;
            }
            if (!trimmed.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
                trimmed = "http://".concat(trimmed);
            }
            try {
                String host = new URI(trimmed).getHost();
                if (host == null) {
                    return null;
                }
                String lowerCase = IDN.toASCII(host).toLowerCase(Locale.ROOT);
                if (lowerCase.startsWith("www.")) {
                    lowerCase = lowerCase.substring(4);
                }
                return lowerCase;
            } catch (Exception unused) {
                return null;
            }
        }
        return null;
    }

    public static synchronized BrowserTabs getInstance(Context context) {
        if (instance == null) {
            instance = new BrowserTabs(context);
        }
        return instance;
    }

    // Returns what follows the host and port, without its first character; the input itself if that fails.
    public static String extractPath(String url) {
        Matcher matcher = Pattern.compile("(https?://)([^:^/]*)(:\\d*)?(.*)?").matcher(url);
        matcher.find();
        try {
            return matcher.group(4).substring(1);
        } catch (Exception e) {
            Sentry.captureException(e);
            return url;
        }
    }

    public BrowserTabs(Context context) {
        BrowserRepository browserRepository = new BrowserRepository(context);
        this.config = null;
        try {
            String tornBrowserTabsConfiguration = browserRepository.getTornBrowserTabsConfiguration();
            Logger.tree.info(new Object[0]);
            TabList tabList = new Gson().fromJson(tornBrowserTabsConfiguration, TabList.class);
            this.config = tabList;
            // Gson gives null for an empty or null string, so an empty stored configuration leads
            // to the default tab.
            if (tabList == null) {
                this.config = new TabList();
                TabConfiguration createDefaultTab = createDefaultTab();
                this.config.tabs.add(createDefaultTab);
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
    }

    public final TabConfiguration createDefaultTab() {
        // The name counts from the current size: with two tabs it is "Tab 3". The tab is only
        // returned, not added to the list.
        String str = "Tab " + (this.config.tabs.size() + 1);
        String uuid = UUID.randomUUID().toString();
        TabConfiguration tabConfiguration = new TabConfiguration();
        tabConfiguration.uuid = uuid;
        tabConfiguration.name = str;
        tabConfiguration.url = "index.php";
        return tabConfiguration;
    }
}
