/*
 * Supplies ViewPager2 with one BrowserTabFragment per entry of the shared tabDataList, packing
 * into each fragment's argument bundle a start URL rebased onto the current server URL. The first
 * fragment this adapter creates takes the auth path: it may use the pending redirect destination
 * and wraps its URL in a login URL from WebAuthService, after which every later fragment is built
 * from its own tab URL. addTab and removeTab change tabDataList and notify the pager. Stable item
 * ids come from TabData.intID, which getItemId and containsItem rely on.
 */
package com.lanvaria.tornv2301860.adapters

import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.core.TornUrls

import com.google.gson.Gson
import com.lanvaria.tornv2301860.data.RedirectObject
import com.lanvaria.tornv2301860.data.TabData
import com.lanvaria.tornv2301860.fragments.BrowserTabFragment
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.services.WebAuthService
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.utils.BrowserUtils
import com.lanvaria.tornv2301860.utils.removeSlashBefore
import com.lanvaria.tornv2301860.utils.Utils

import java.net.URL
import java.util.ArrayList
import java.util.Random

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.StateFlow

class BrowserPagerAdapter(val activity: GeneralActivity, val tabDataList: ArrayList<TabData>, val redirectObject: StateFlow<RedirectObject>) :
    FragmentStateAdapter(activity) {
    private val context: Context = activity.applicationContext
    private val webAuthService = WebAuthService(activity)
    private val serverService = ServerService(activity)

    /**
     * True until the first fragment is built, then cleared for the life of the adapter, so only
     * one tab goes through redirect and login handling.
     */
    private var needAuth = true

    override fun getItemCount(): Int {
        return tabDataList.size
    }

    override fun createFragment(position: Int): Fragment {
        return createFragment(tabDataList[position], position)
    }

    private fun createFragment(tabData: TabData, position: Int): BrowserTabFragment {
        // An intID of 0 counts as unset and gets a random value, which then serves as the pager's
        // stable item id.
        if (tabData.intID == 0L) {
            tabData.intID = Random().nextInt().toLong()
        }
        val bundle = Bundle().apply {
            // "Tab" is 1-based and "position" is 0-based, so position 2 stores Tab 3 and position
            // 2.
            putInt("Tab", position + 1)
            putInt("position", position)
        }
        val torn = serverService.serverUrl ?: run {
            Log.e(TAG, "Server URL is null, using fallback.")
            serverService.liveServerUrl
        }
        // The redirect destination is used at most once: marking the shared StateFlow value as
        // redirected makes later fragments take the tab's own URL.
        val redirectedUrl: String = if (needAuth && !redirectObject.value.redirected) {
            redirectObject.value.redirected = true
            redirectObject.value.destination.ifEmpty { tabData.url }
        } else {
            tabData.url
        }
        if (needAuth) {
            // The tab takes the page it opens (an auth page gives way to the home page); the login
            // step below is built from it.
            tabData.url = if (redirectedUrl.contains("sid=Auth")) serverService.homeUrl else redirectedUrl
            // runBlocking holds the calling thread until getLoginUrl returns.
            bundle.putString(URL_KEY, runBlocking {
                // Move the tab's path onto the server URL before requesting the login URL
                val finalUrl = try {
                    val host = TornUrls.domain()
                    // The text after the last occurrence of the game's domain (on either host, with
                    // or without "www.") in the tab URL is appended to the server URL; a tab URL
                    // without it (a relative path) is appended whole.
                    torn + tabData.url.substringAfterLast(host).removeSlashBefore()
                } catch (e: Exception) {
                    Log.e(TAG, "URL parsing failed", e)
                    torn
                }
                webAuthService.getLoginUrl(BrowserUtils.encodeUrl(finalUrl))
            })
            needAuth = false
        } else {
            // Image URLs are passed through unchanged, not rebased onto the server URL.
            if (serverService.isImagesUrl(tabData.url)) {
                bundle.putString(URL_KEY, tabData.url)
            } else {
                bundle.putString(URL_KEY, try {
                    // Replace the domain of the URL with the new base URL
                    torn + tabData.url.substringAfterLast(TornUrls.domain()).removeSlashBefore()
                } catch (e: Exception) {
                    Log.e(TAG, "URL parsing failed", e)
                    torn
                })
            }
        }

        bundle.putString("tabData", Gson().toJson(tabData))

        return BrowserTabFragment.newInstance(bundle)
    }

    /**
     * The id is assigned before the limit check, so a rejected tab still leaves with an id; at 10
     * tabs the call shows a toast and returns false.
     */
    fun addTab(tabData: TabData): Boolean {
        if (tabData.intID == 0L) {
            tabData.intID = Random().nextInt().toLong()
        }
        if (itemCount >= 10) {
            Utils.showToast(context, "You already have max active tabs (10 tabs)")
            return false
        }
        tabDataList.add(tabData)
        notifyItemInserted(tabDataList.size - 1)
        return true
    }

    fun removeTab(position: Int) {
        try {
            // Any exception, such as an out-of-range position, is logged and swallowed; if
            // removeAt throws, the list is unchanged.
            // The pager tags each fragment "f" + its item id, read before the tab leaves the list.
            val itemId = getItemId(position)
            tabDataList.removeAt(position)
            val fragment =
                activity.supportFragmentManager.findFragmentByTag("f$itemId")
            if (fragment is BrowserTabFragment) {
                fragment.cleanupWebView()
            }
            notifyItemRemoved(position)
        } catch (e: Exception) {
            Log.e(TAG, "removeTab: ", e)
        }
    }

    fun getTabConfiguration(position: Int): TabData {
        // -1 maps to the first tab; any other out-of-range position throws.
        return tabDataList[if (position == -1) 0 else position]
    }

    fun getItemPositionByTabConfiguration(tabData: TabData): Int {
        for (i in 0 until tabDataList.size) {
            // Matching uses id, not intID, and returns the first match, or -1 if none.
            if (tabDataList[i].id == tabData.id) {
                return i
            }
        }
        return -1
    }

    override fun getItemId(position: Int): Long {
        return tabDataList[position].intID
    }

    override fun containsItem(itemId: Long): Boolean {
        // Lets FragmentStateAdapter decide whether a saved fragment still matches a tab in the
        // list.
        return tabDataList.any{ it.intID == itemId}
    }

    companion object {
        private const val TAG = "BrowserPagerAdapter"
        const val URL_KEY = "url"
    }
}
