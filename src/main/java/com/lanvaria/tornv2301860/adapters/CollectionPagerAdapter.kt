/*
 * Supplies a ViewPager2 with one TabFragment per tab configuration, using a single mutable list of
 * configurations for the item count, the item ids and the positions. The constructor gives ids to
 * any configuration that lacks them. createFragment builds each fragment's arguments from its
 * configuration plus a start URL. That URL is the activity's intent data for the first fragment
 * only; otherwise it is the configured URL, routed through WebAuthService.getLoginUrl when the URL
 * is invalid or has the checked domain. addTab and removeTab edit the list and notify the pager,
 * while getItemId and containsItem expose the numeric ids so saved fragments stay matched to their
 * tabs.
 */
package com.lanvaria.tornv2301860.adapters

import android.content.Context
import android.os.Bundle
import android.webkit.URLUtil

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.lanvaria.tornv2301860.fragments.TabFragment
import com.lanvaria.tornv2301860.services.WebAuthService
import com.lanvaria.tornv2301860.ui.AppActivity
import com.lanvaria.tornv2301860.utils.BrowserUtils
import com.lanvaria.tornv2301860.utils.BrowserUtils.TabConfiguration
import com.lanvaria.tornv2301860.utils.BrowserUtils.TabsConfigurationList
import com.lanvaria.tornv2301860.utils.Utils

import io.sentry.Sentry

import java.net.URISyntaxException
import java.util.Random
import java.util.UUID

import kotlinx.coroutines.runBlocking

class CollectionPagerAdapter(
    private val activity: AppActivity,
    tabsConfigurationList: TabsConfigurationList
) :
    FragmentStateAdapter(activity) {

    /**
     * This is the same list object held by the passed TabsConfigurationList, so adding or removing
     * tabs here also changes that list.
     */
    private val tabConfigurations: MutableList<TabConfiguration>
    private val context: Context

    /**
     * Set by the first fragment that takes the intent URL and never cleared, so the deep link
     * opens only once per adapter.
     */
    private var fromDeepLink = false

    private val webAuthService: WebAuthService

    init {
        context = activity.applicationContext
        tabConfigurations = tabsConfigurationList.tabConfigurationList
        assignLocalIds()
        webAuthService = WebAuthService(activity.applicationContext)
    }

    // Gives every tab a string id and a non-zero numeric id used as the adapter item id
    private fun assignLocalIds() {
        for (config in tabConfigurations) {
            if (config.id == null) {
                config.id = UUID.randomUUID().toString()
            }
            // Zero counts as unassigned; nextInt may return any int, including negative values.
            if (config.intID == 0L) {
                config.intID = Random().nextInt().toLong()
            }
        }
    }

    override fun createFragment(position: Int): Fragment {
        return createFragment(tabConfigurations[position])
    }

    override fun getItemCount(): Int = tabConfigurations.size

    private fun createFragment(tabConfiguration: TabConfiguration): TabFragment {
        // This repeats the zero check, since assignLocalIds only covered the configurations
        // present at construction.
        if (tabConfiguration.intID == 0L) {
            tabConfiguration.intID = Random().nextInt().toLong()
        }

        val fragment = TabFragment()
        val args = Bundle()
        args.putParcelable("CONFIGURATION", tabConfiguration)
        // Holds the current number of tabs, not this tab's position.
        args.putInt("Tab", tabConfigurations.size)

        val intent = activity.intent
        val dataURI = intent.data
        // The first fragment created opens the deep link the activity was started with
        if (dataURI != null && !fromDeepLink) {
            args.putString(URL_KEY, dataURI.toString())
            fragment.arguments = args
            fromDeepLink = true
        } else {
            // A valid URL whose domain matches is turned into a login URL from its encoded form;
            // any other valid URL is passed through unchanged.
            if (URLUtil.isValidUrl(tabConfiguration.url)) {
                try {
                    if ("game.example" == BrowserUtils.getDomainName(
                            tabConfiguration.url
                        )
                    ) {
                        // runBlocking holds the calling thread until getLoginUrl returns.
                        args.putString(
                            URL_KEY, runBlocking { webAuthService.getLoginUrl(
                                BrowserUtils.encodeUrl(
                                    tabConfiguration.url
                                )
                            ) }
                        )
                    } else {
                        args.putString(
                            URL_KEY, tabConfiguration.url
                        )
                    }
                } catch (e: URISyntaxException) {
                    // If the domain cannot be parsed, the error is reported and no URL argument is
                    // stored, so the fragment receives only the configuration and the tab count.
                    Sentry.captureException(e)
                }
            } else {
                // An invalid or missing URL is always routed through the login URL.
                args.putString(
                    URL_KEY, runBlocking { webAuthService.getLoginUrl(
                        BrowserUtils.encodeUrl(
                            tabConfiguration.url
                        )
                    ) }
                )
            }
            fragment.arguments = args
        }

        return fragment
    }

    fun addTab(tabConfiguration: TabConfiguration): Boolean {
        if (tabConfiguration.intID == 0L) {
            tabConfiguration.intID = Random().nextInt().toLong()
        }
        // The limit is checked before adding, and a false result means the list was left
        // unchanged.
        if (itemCount >= BrowserUtils.MAX_TABS_COUNT) {
            Utils.showToast(
                context,
                "You already have max active tabs (5 tabs)"
            )
            return false
        }
        tabConfigurations.add(tabConfiguration)
        notifyItemInserted(tabConfigurations.size - 1)
        activity.setLongPressOnTab(tabConfigurations.size - 1)
        return true
    }

    /**
     * position must be a current index; the pager is told exactly which item went away.
     */
    fun removeTab(position: Int) {
        tabConfigurations.removeAt(position)
        notifyItemRemoved(position)
    }

    fun getTabConfiguration(position: Int): TabConfiguration {
        var pos = position
        // A value of -1 is treated as the first tab; other out-of-range values are not handled
        // here.
        if (pos == -1) {
            pos = 0
        }
        return tabConfigurations[pos]
    }

    /**
     * Matches on the string id rather than object identity and returns -1 when no tab matches.
     */
    fun getItemPositionByTabConfiguration(tabConfiguration: TabConfiguration): Int {
        for (i in tabConfigurations.indices) {
            if (tabConfigurations[i].id == tabConfiguration.id) {
                return i
            }
        }
        return -1
    }

    /**
     * Stable numeric ids let FragmentStateAdapter keep each fragment's state across inserts and
     * removals.
     */
    override fun getItemId(position: Int): Long {
        return tabConfigurations[position].intID
    }

    /**
     * A linear scan over the current ids; an id that is no longer in the list lets the adapter
     * discard that fragment.
     */
    override fun containsItem(itemId: Long): Boolean {
        for (config in tabConfigurations) {
            if (config.intID == itemId) {
                return true
            }
        }
        return false
    }

    companion object {
        private const val TAG = "CollectionPagerAdapter"
        /**
         * The argument key under which each fragment's start URL is stored.
         */
        const val URL_KEY = "url"
    }
}
