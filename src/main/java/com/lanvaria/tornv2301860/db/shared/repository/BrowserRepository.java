/*
 * Keeps browser settings and the last long-press hit in shared preferences. Each setter writes one
 * key and commits synchronously. getBrowserSettings gathers five keys into a BrowserModel,
 * substituting defaults for missing ones. With an empty store it reports 1 tab, browser enabled,
 * URL manager disabled, and "" for both the tabs configuration and the deep-link action. The hit
 * getters and setters bypass the model and read or write their keys directly.
 */
package com.lanvaria.tornv2301860.db.shared.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvaria.tornv2301860.models.BrowserModel;
import com.lanvaria.tornv2301860.utils.SharedPrefManager;

public class BrowserRepository {

    private final static String TAG = BrowserRepository.class.getSimpleName();
    private static BrowserRepository mInstance;
    private final SharedPreferences sharedPreferences;
    private final SharedPreferences.Editor editor;

    /**
     * No method in this class writes this key, so unless other code stores b_count, the tab count
     * always reads its default of 1.
     */
    private static final String KEY_COUNT = "b_count";
    private static final String KEY_TORN_URL_MANAGER_ENABLE = "b_torn_browser_url_manager_enable";
    private static final String KEY_TORN_BROWSER_ENABLE = "b_torn_browser_enable";
    private static final String KEY_TORN_BROWSER_CONFIGURATION = "b_torn_browser_tabs_configuration";
    private static final String KEY_DEEP_LINK_ACTION = "b_deep_link_action";
    /**
     * The link and the image a long press last hit in any tab: one value each for the app, so the
     * tab whose onContextItemSelected answers the menu reads what another tab's press stored.
     */
    private static final String KEY_HIT_URL = "b_hit_url";
    private static final String KEY_HIT_IMAGE_URL = "b_hit_image_url";


    public BrowserRepository(Context context) {
        this.sharedPreferences = SharedPrefManager.getPrefs(context);
        this.editor = SharedPrefManager.getEditor(context);

    }

    /**
     * Lazily builds one shared instance under a class lock. The first caller's context is the one
     * kept.
     */
    public static synchronized BrowserRepository getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BrowserRepository(context);
        }

        return mInstance;
    }

    public BrowserModel getBrowserSettings(){
        // Values are passed in BrowserModel's parameter order, where browser-enable comes before
        // URL-manager-enable. That is the reverse of the key declarations above, and both are
        // booleans, so a swap would still compile.
        return new BrowserModel(
                sharedPreferences.getInt(KEY_COUNT, 1),
                sharedPreferences.getBoolean(KEY_TORN_BROWSER_ENABLE, true),
                sharedPreferences.getBoolean(KEY_TORN_URL_MANAGER_ENABLE, false),
                sharedPreferences.getString(KEY_TORN_BROWSER_CONFIGURATION, ""),
                sharedPreferences.getString(KEY_DEEP_LINK_ACTION,""));
    }


    public void setUrlManagerEnable(boolean url_manager_enable) {
        editor.putBoolean(KEY_TORN_URL_MANAGER_ENABLE, url_manager_enable);
        editor.commit();
    }


    public void setTornBrowserEnable(boolean torn_browser_enable) {
        editor.putBoolean(KEY_TORN_BROWSER_ENABLE, torn_browser_enable);
        editor.commit();
    }

    public void setTornBrowserConfiguration(String torn_browser_configuration) {
        editor.putString(KEY_TORN_BROWSER_CONFIGURATION, torn_browser_configuration);
        editor.commit();
    }


    public void setDeepLinkAction(String deep_link_action) {
        editor.putString(KEY_DEEP_LINK_ACTION, deep_link_action);
        editor.commit();
    }

    /**
     * After removal getBrowserSettings returns "" for the configuration, the same as if the key
     * had never been written, so callers cannot tell a cleared configuration from a never-set one.
     */
    public void removeTabsConfiguration() {
        editor.remove(KEY_TORN_BROWSER_CONFIGURATION);
        editor.commit();
    }

    public String getHitUrl() {
        // Returns "" until some tab has stored a hit, so callers should treat "" as meaning no
        // link was hit.
        return sharedPreferences.getString(KEY_HIT_URL, "");
    }

    public void setHitUrl(String hitUrl) {
        editor.putString(KEY_HIT_URL, hitUrl);
        editor.commit();
    }

    public String getHitImageUrl() {
        return sharedPreferences.getString(KEY_HIT_IMAGE_URL, "");
    }

    public void setHitImageUrl(String hitImageUrl) {
        editor.putString(KEY_HIT_IMAGE_URL, hitImageUrl);
        editor.commit();
    }

}
