/*
 * Holds an immutable snapshot of browser settings, filled in by
 * BrowserRepository.getBrowserSettings. Getter names are shorter than the fields they return, so
 * getTabsCount maps to torn_browser_tabs_count and getTornBrowserUrlManager maps to
 * torn_browser_url_manager_enable.
 */
package com.lanvaria.tornv2301860.models;

public class BrowserModel {

    private final int torn_browser_tabs_count;
    private final boolean torn_browser_enable;
    private final boolean torn_browser_url_manager_enable;
    private final String torn_browser_tabs_configuration;
    private final String deep_link_action;


    /**
     * The two booleans sit side by side, so swapping enable and URL-manager-enable compiles but
     * mixes up the flags. The Strings are stored as given, and the repository supplies "" when
     * nothing was saved.
     */
    public BrowserModel(int torn_browser_tabs_count,
                        boolean torn_browser_enable,
                        boolean torn_browser_url_manager_enable,
                        String torn_browser_tabs_configuration,
                        String deep_link_action) {
        this.torn_browser_tabs_count = torn_browser_tabs_count;
        this.torn_browser_enable = torn_browser_enable;
        this.torn_browser_url_manager_enable = torn_browser_url_manager_enable;
        this.torn_browser_tabs_configuration = torn_browser_tabs_configuration;
        this.deep_link_action = deep_link_action;
    }

    public int getTabsCount() {
        return torn_browser_tabs_count;
    }

    public boolean getTornBrowserUrlManager() {
        return torn_browser_url_manager_enable;
    }

    public boolean getTornBrowserEnabled() {
        return torn_browser_enable;
    }

    public String getTornTabsConfiguration() {
        return torn_browser_tabs_configuration;
    }

    public String getDeepLinkAction() {
        return deep_link_action;
    }

}
