/*
 * Keeps the browser's tab list as a process-wide singleton. The list is loaded as JSON from
 * BrowserRepository when the instance is built and saved back as JSON after every
 * updateBrowserConfiguration call. TabsConfigurationList holds the TabConfiguration entries, which
 * implement Parcelable so they can be written to a Parcel. Static helpers alongside it strip the
 * scheme and host from a URL, normalise URL encoding, shorten page titles and read cookies from
 * the WebView CookieManager. InlineScripts holds javascript: snippets to run in a WebView page.
 */
package com.lanvaria.tornv2301860.utils;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanvaria.tornv2301860.consts.URLs;
import com.lanvaria.tornv2301860.db.shared.repository.BrowserRepository;

import io.sentry.Sentry;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserUtils {
  private static final String TAG = "BrowserUtils";
  private static final String TITLE_PREFIX = "TORN ";
  private static final String TITLE_SUFFIX = " | TORN";
  public static final int MAX_TABS_COUNT = 5;
  /**
   * ADD_TAB, REMOVE_TAB and UPDATE_TAB select the branch taken in updateBrowserConfiguration.
   */
  public static final String ADD_TAB = "ADD_TAB", UPDATE_TAB = "UPDATE_TAB", REMOVE_TAB = "REMOVE_TAB", CLEAR_CACHE = "CLEAR_CACHE ";
  private final BrowserRepository browserRepository;
  private Context context;
  private ArrayList<JsonObject> browserConfiguration;
  private TabsConfigurationList tabsConfigurationList;
  private static BrowserUtils browserUtils;

  /**
   * Only the first caller's context is used, and later calls return the existing instance.
   */
  public static synchronized BrowserUtils getInstance(Context context) {
    if (browserUtils == null) {
      browserUtils = new BrowserUtils(context);
    }
    return browserUtils;
  }

  /**
   * Replaces the singleton with a fresh one that rereads storage, while objects that kept the old
   * instance or its list keep the old data.
   */
  public static synchronized void refreshInstance(Context context) {
    browserUtils = new BrowserUtils(context);
  }

  private BrowserUtils(Context context) {
    this.browserRepository = new BrowserRepository(context);
    // Starting from null means a failure while loading leaves getTabList and
    // getTabsConfigurationList returning null.
    this.tabsConfigurationList = null;
    parseConfigurationFromStorage();
  }

  public TabConfiguration getDefaultTabConfiguration() {
    // The number counts from the current size, so a list of two tabs gives "Tab 3", and after a
    // removal the new name can match an existing tab's. tabsConfigurationList must be non-null
    // here.
    String tabName = "Tab " + (tabsConfigurationList.getListSize() + 1);
    String url = "index.php";
    return new TabConfiguration(tabName, url);
  }

  public TabConfiguration getCustomTabConfiguration(String redirectUrl) {
    String tabName = "Tab " + (tabsConfigurationList.getListSize() + 1);
    return new TabConfiguration(tabName, redirectUrl);
  }

  public static class TabsConfigurationList {
    private final List<TabConfiguration> tabConfigurationList;

    public TabsConfigurationList() {
      tabConfigurationList = new ArrayList<>();
    }

    public int getListSize() {
      return tabConfigurationList.size();
    }

    public TabConfiguration getTab(int position) {
      return tabConfigurationList.get(position);
    }

    public List<TabConfiguration> getTabConfigurationList() {
      return tabConfigurationList;
    }

    public void addTab(TabConfiguration tabConfiguration) {
      tabConfigurationList.add(tabConfiguration);
    }

    /**
     * Copies name and url onto the existing entry so its id stays the same. An out-of-range
     * position throws inside the try, is reported to Sentry and leaves the list unchanged.
     */
    public void updateTab(TabConfiguration tabConfiguration, int position) {
      try {
        TabConfiguration tabConfigurationOld = getTab(position);
        tabConfigurationOld.name = tabConfiguration.name;
        tabConfigurationOld.url = tabConfiguration.url;
      } catch (Exception e) {
        Sentry.captureException(e);
      }
    }

    /**
     * TabConfiguration does not override equals, so List.remove matches by identity: only the very
     * object stored in the list is removed, and an equal-looking copy removes nothing.
     */
    public void removeTab(TabConfiguration tabConfiguration) {
      tabConfigurationList.remove(tabConfiguration);
    }
  }

  public String getUriFromUrl(String currentUrl) {

    Pattern p = Pattern.compile("(https?://)([^:^/]*)(:\\d*)?(.*)?");
    Matcher m = p.matcher(currentUrl);

    // If nothing matches, find returns false and group throws IllegalStateException. That
    // exception, or an empty or null group 4 reaching substring, lands in the catch, which returns
    // the input unchanged.
    m.find();
    try {
      return m.group(4).substring(1);
    } catch (Exception e) {
      Sentry.captureException(e);
      return currentUrl;
    }
  }

  private void parseConfigurationFromStorage() {
    try {
      String json = browserRepository.getBrowserSettings().getTornTabsConfiguration();
      Log.d(TAG, "parseConfigurationFromStorage: $json " + json);
      Gson gson = new Gson();
      tabsConfigurationList = gson.fromJson(json, TabsConfigurationList.class);

      // Gson gives null for null or empty JSON, and that case becomes a list with one default tab
      // named "Tab 1", because getDefaultTabConfiguration counts the new empty list. This default
      // is not stored until updateBrowserConfiguration runs.
      if (tabsConfigurationList == null) {
        tabsConfigurationList = new TabsConfigurationList();
        BrowserUtils.TabConfiguration tabConfiguration = getDefaultTabConfiguration();
        tabsConfigurationList.addTab(tabConfiguration);
      }
    } catch (Exception e) {
      Sentry.captureException(e);
    }
  }

  public TabsConfigurationList getTabList() {
    return tabsConfigurationList;
  }

  /**
   * Returns the same object as getTabList.
   */
  public TabsConfigurationList getTabsConfigurationList() {
    return tabsConfigurationList;
  }

  public static class TabConfiguration implements Parcelable {
    /**
     * id identifies the tab and survives updateTab. intID is not written to the Parcel, so it
     * reads back as 0.
     */
    public String name, url, id;
    public long intID;

    /**
     * A new tab gets a random UUID string as its id.
     */
    public TabConfiguration(String name, String url) {
      this(UUID.randomUUID().toString(), name, url);
    }

    public TabConfiguration(String id, String name, String url) {
      this.id = id;
      this.name = name;
      this.url = url;
    }

    /**
     * Fields are read in the same order writeToParcel writes them (id, name, url); changing one
     * order without the other mixes the fields up.
     */
    protected TabConfiguration(Parcel in) {
      id = in.readString();
      name = in.readString();
      url = in.readString();
    }

    public static final Creator<TabConfiguration> CREATOR = new Creator<TabConfiguration>() {
      @Override
      public TabConfiguration createFromParcel(Parcel in) {
        return new TabConfiguration(in);
      }

      @Override
      public TabConfiguration[] newArray(int size) {
        return new TabConfiguration[size];
      }
    };

    @Override
    public String toString() {
      return "TabConfiguration{" + "name='" + name + '\'' + ", url='" + url + '\'' + '}';
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
      parcel.writeString(id);
      parcel.writeString(name);
      parcel.writeString(url);
    }
  }

  /**
   * Applies one change to the in-memory list, then stores the whole list as JSON whatever the
   * type, so an unknown type changes nothing but still rewrites storage. position is used only for
   * UPDATE_TAB.
   */
  public void updateBrowserConfiguration(String type, TabConfiguration tabConfiguration,
                                         int position) {
    switch (type) {
      case ADD_TAB:
        tabsConfigurationList.addTab(tabConfiguration);
        break;
      case REMOVE_TAB:
        tabsConfigurationList.removeTab(tabConfiguration);
        break;
      case UPDATE_TAB:
        tabsConfigurationList.updateTab(tabConfiguration, position);
        break;
    }
    Log.d(TAG,
      "updateBrowserConfiguration: " + new Gson().toJson(tabsConfigurationList));
    browserRepository.setTornBrowserConfiguration(new Gson().toJson(tabsConfigurationList));
  }

  /**
   * Gives the same result as isForbiddenUrl.
   */
  public boolean isForbiddenUrls(String url) {
    return isForbiddenUrl(url);
  }

  public boolean isForbiddenUrl(String url) {
    // A URL counts as forbidden if it contains any entry of URLs.forbiddenUrls anywhere, including
    // in its query string.
    for (String forbiddenUrl : URLs.forbiddenUrls) {
      if (url.contains(forbiddenUrl)) return true;
    }
    return false;
  }


  // check if url is on the game's domain
  public static boolean checkTornUrl(String url) {
    return Utils.isUrlForTornBrowser(url);
  }

  public static String getDomainName(String url) throws URISyntaxException {
    String domain = new URI(url).getHost();
    return domain.startsWith("www.") ? domain.substring(4) : domain;
  }

  /**
   * URLEncoder does form encoding of the whole string, so a space becomes '+' and '/' becomes %2F.
   */
  public static String encodeUrl(String url) {
    String encodedUrl;
    try {
      // Below API level N the one-argument overload is used, which encodes with the platform
      // default charset.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        encodedUrl = URLEncoder.encode(url, StandardCharsets.UTF_8.toString());
      else
        encodedUrl = URLEncoder.encode(url);
      return encodedUrl;
    } catch (UnsupportedEncodingException e) {
      Sentry.captureException(e);
      throw new RuntimeException(e.getCause());
    }
  }

  public static String decodeUrl(String url) {
    String decodedUrl;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        decodedUrl = URLDecoder.decode(url, StandardCharsets.UTF_8.toString());
      else
        decodedUrl = URLDecoder.decode(url);
      return decodedUrl;
    } catch (UnsupportedEncodingException e) {
      Sentry.captureException(e);
      throw new RuntimeException(e.getCause());
    }
  }

  /**
   * Decoding first keeps already encoded input from being encoded twice: a%20b decodes to "a b"
   * and comes back as a+b, not a%2520b.
   */
  public static String validateEncoding(String url) {
    return encodeUrl(decodeUrl(url));
  }

  public static String removeTextFromTitle(String s) {
    // Every occurrence of each marker is removed, suffix first, so "Gym" followed by TITLE_SUFFIX
    // becomes "Gym".
    String newTitle = s.replace(TITLE_SUFFIX, "");
    newTitle = newTitle.replace(TITLE_PREFIX, "");
    return newTitle;
  }

  public static String fitTextForTitle(String title) {
    // Titles over 20 characters keep their first 20 and gain "...", so the result is at most 23
    // characters. A null title throws.
    if (title.length() > 20) title = title.substring(0, 20) + "...";
    return title;
  }

  /**
   * Returns "1" if anything throws, for example when there are no cookies and getCookie gives
   * null. Returns null when nothing matches. A name must match exactly, and the result is all text
   * after the first '='.
   */
  public static String getCookie(String siteName, String cookieName) {
    try {
      CookieManager cookieManager = CookieManager.getInstance();
      String cookies = cookieManager.getCookie(siteName);
      String[] cookiePairs = cookies.split(";");
      for (String cookie : cookiePairs) {
        // trim drops the space that follows each ';'. A pair with no '=' gives a one-element
        // array, and reading index 1 when its name matches throws into the catch.
        String[] nameAndValue = cookie.trim().split("=", 2);
        if (nameAndValue[0].equals(cookieName)) {
          return nameAndValue[1];
        }
      }
      return null;
    } catch (Exception ignored) {
    }
    return "1";
  }

  public interface OnTabNameChanged {
    void onTabNameChanged(String name);
  }

  /**
   * Each string is a javascript: URL wrapping an immediately invoked function, and that function's
   * return value is the result of evaluating the script.
   */
  public static class InlineScripts {
    /**
     * onLogoutCheck returns false while the page has an element with id frmLogin, and true
     * otherwise.
     */
    public static final String

      onLogoutCheck = "javascript:(function() { " +
      "if (document.getElementById('frmLogin')) {  " + " return false;" +
      "} else {  " + " return true;" + "}" + "})()"

      ;

    /**
     * Returns true only when the error text is found at the exact index written in the script, so
     * finding it at any other position, or not at all, gives false.
     */
    public static final String

      onAutologinLogoutCheck = "javascript:(function() {" + "" +
      "    return document.body.innerText.search(\"Error: Email or password incorrect. Check CAPS LOCK; passwords are case sensitive\") == 31" +
      " ? true : " + "false;" +

      "})()"

      ;
    /**
     * Sets the globals chatRoot and swipeMenu, which onTouch and onSwipeTouch read, so those two
     * depend on this script having run on the current page. A touchstart on the body sets both
     * flags true. A touchstart on chatRoot, map or recentHistory sets chatRoot false, and one on
     * the first swiper-wrapper sets swipeMenu false. On gym.php, and for inputs inside inserted
     * nodes, focusing an input calls MyApp.onFocusIn with "number" when its aria-label contains
     * number or training, and with an empty string otherwise. The page's jQuery is used as $.
     */
    public static final String

      onPageFinish = "javascript:(function() { " +
      "chatRoot = true;" +
      "swipeMenu = true;" +

      "var inputWordsDetect = ['number', 'training'];" +

      "function checkInput(string, words) {" +
      "   return new RegExp(words.join('|')).test(string);" +
      "}" + "" +
      "function inputDetection(input) {" +
      "   input.focusin(function() {" +

      "        var label = '';" +
      "       var labelAttr = this.getAttribute('aria-label');" +

      "       if (labelAttr != null && checkInput(labelAttr, inputWordsDetect)) {" +
      "           label = 'number';" +
      "       }" + "" +
      "       MyApp.onFocusIn(label);" + "" +
      "   });" +
      "}" +

      "if (window.location.href.includes('gym.php')) {" +
      "   inputDetection($('input'));" +
      "}" + "" +

      "$(document).bind('DOMNodeInserted', function(event) {" +
      "   var input = $(event.target).find('input');" +
      "   if (input) {" +
      "       inputDetection(input);" +
      "   }" +
      "});" +

      "document.body.addEventListener('touchstart', function(e) {" +
      " test = true; swipeMenu = true; chatRoot = true;" +
      "});" +

      "var chatRootEl = document.getElementById('chatRoot');" +
      "var swiperWrapper = document.getElementsByClassName('swiper-wrapper')[0];" +

      "if (chatRootEl) {" +
      "chatRootEl.addEventListener('touchstart', function(e) {" +
      "chatRoot = false; return false;" +
      "});" +
      "}" +

      "if (swiperWrapper) {" +
      "swiperWrapper.addEventListener('touchstart', function(e) {" +
      "swipeMenu = false; return false;" +
      "});" +
      "}" +

      "var map = document.getElementById('map');" +
      "var recentHistory = document.getElementsByClassName('recentHistory')[0];" +

      "if (map) {" +
      "map.addEventListener('touchstart', function() {" +
      "chatRoot = false; return false;" +
      "});" +
      "}" +

      "if (recentHistory) {" +
      "recentHistory.addEventListener('touchstart', function() {" +
      "chatRoot = false; return false;" +
      "});" +
      "}" +

      "})()"

      ;


    /**
     * Returns the chatRoot flag kept by onPageFinish.
     */
    public static final String

      onTouch = "javascript:(function() { " +

      "return chatRoot;" +

      "})()"
      ;

    /**
     * Returns the swipeMenu flag kept by onPageFinish.
     */
    public static final String

      onSwipeTouch = "javascript:(function() { " +

      "return swipeMenu;" +

      "})()"
      ;

    // css
    public static final String injectCss = "javascript:(function() {" +

      "var style = document.createElement('style');" +
      "style.type = 'text/css';" +
      "style.innerHTML = 'div[class*=chat-notes_] { max-height: 80vh; }';" +
      "document.head.appendChild(style);" +

      "})()";


    // detect the two-factor authentication prompt
    public static final String on2FACheck = "javascript:(function() { " +

      "if (document.getElementsByClassName('two-factor-auth-container')[0]) {   return true;" +
      "} else {   return false;}" +

      "})()"
      ;

    // detect if desktop mode is enabled
    public static final String detectDesktopMode = "javascript:(function() { " +

      "return document.getElementById('body').classList.contains('r')" +

      "})()"
      ;

    // fixed viewport for Samsung webviews
    public static final String samsungWebviewFix = "javascript:(function() { " +
      "$(document).ready(function() {$('meta[name=viewport]').attr('content', 'width=320, initial-scale=1.0, maximum-scale=1.0, user-scalable=0');});" +
      "})()";


    /**
     * Set only by the constructor, so unlike the static scripts it exists once per instance.
     */
    final String scriptDonator;

    public InlineScripts() {
      this.scriptDonator = "javascript:(function() { $(document).ready(function() {$('#pack-tab-1').click(function() {console.log('before'); window.open('google.com'); console.log('after')})});})()";
    }
  }
}
