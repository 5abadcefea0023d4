/*
 * Shows the browser's pages in a ViewPager2 embedded in Compose, with a tab strip above it when
 * more than one tab exists. The selected index lives in BrowserViewModel as a state flow. The
 * pager's page callback writes that index, and a LaunchedEffect keyed on it moves the pager and
 * refreshes the close button. TabLayoutMediator links the strip to the pager, and each tab
 * selection is passed on to the activity. Swiping is off, so the page changes only through the
 * model or a tab tap.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.theme.TornColors

@Composable
fun BrowserViewPager(
    activity: GeneralActivity,
    model: BrowserViewModel = viewModel()
) {
    val selectedTabIndex by model.selectedTabIndex.collectAsState()
    Column (modifier = Modifier.background(TornColors.black)){
        // remember keeps a single pager across recompositions, so the mediator and the AndroidView
        // below always share the same instance.
        val pager = remember {
            ViewPager2(activity).apply {
                adapter = activity.browserPagerAdapter
                // Up to ten pages on each side of the current one stay attached instead of being
                // rebuilt when the user moves away.
                offscreenPageLimit = 10
                // With swipes disabled, the intercept request only stops parent views from
                // claiming the pager's touch events.
                isUserInputEnabled = false
                requestDisallowInterceptTouchEvent(true)
                registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        Log.d("TAGGG", "onPageSelected: ")
                        model.updateSelectedTabIndex(position)
                    }
                })
                // Every page's translation, alpha and scale are reset to neutral values, so
                // switching pages draws no offset or fade.
                setPageTransformer(object : ViewPager2.PageTransformer {
                    override fun transformPage(page: View, position: Float) {
                        page.translationX = 0f
                        page.translationY = 0f
                        page.alpha = 1f
                        page.scaleX = 1f
                        page.scaleY = 1f
                    }
                })
            }
        }
        // This runs again whenever the index changes. Passing false to setCurrentItem jumps
        // straight to the page without a smooth scroll.
        LaunchedEffect(selectedTabIndex) {
            Log.d("TAGGG", "LaunchedEffect: $selectedTabIndex")
            pager.setCurrentItem(selectedTabIndex, false)
            model.updateSelectedTabIndex(selectedTabIndex)
            model.updateCloseButton()
        }
        // With a single tab, only the pager is drawn.
        if (activity.tabList.size > 1) {
            val layout = remember { TabLayout(activity) }
            AndroidView(
                modifier = Modifier
                    .height(40.dp)
                    .background(TornColors.black),
                factory = {
                    layout.also {
                    it.tabMode = TabLayout.MODE_AUTO
                    it.tabGravity = TabLayout.GRAVITY_FILL
                    TabLayoutMediator(it, pager) { tab, position ->
                        val customView = tab.customView ?:
                        LayoutInflater.from(activity).inflate(R.layout.tab_item, null).also {
                            tab.customView = it
                        }
                        val tabLabel = customView.findViewById<TextView>(R.id.tab_label)!!
                        val tabButton = customView.findViewById<ConstraintLayout>(R.id.nav_tab)
                        // The label is written only when it differs from the tab's name.
                        if(tabLabel.text != activity.tabList[position].name)
                            tabLabel.text = activity.tabList[position].name
                        tab.view.setPadding(0, 0, 0, 0)
                        // A long press removes the tab at the position captured for that tab.
                        tab.view.setOnLongClickListener {
                            model.removeTab(position)
                            true
                        }
                    }.attach()
                    it.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                        override fun onTabSelected(tab: TabLayout.Tab) {
                            Log.d("TAGGG", "onTabSelected: $selectedTabIndex/${tab.position}")
                            // The pager is moved only when the tapped tab lies before the current
                            // index. For example, with index 3 and a tap on tab 1, the pager jumps
                            // to page 1. A tap on a later tab just notifies the activity.
                            if(selectedTabIndex > tab.position){
                                pager.setCurrentItem(tab.position, false)
                                model.updateSelectedTabIndex(tab.position)
                            }
                            activity.updateActiveTab(tab.position)
                        }

                        override fun onTabUnselected(tab: TabLayout.Tab) {
                        }

                        override fun onTabReselected(tab: TabLayout.Tab) {
                            Log.d("TAGGG", "onTabReselected: ")
                        }
                    })
                    }
                })
        }
        // The pager comes last in the Column and fills the space left under the strip.
        AndroidView(
            factory = { pager },
            modifier = Modifier.fillMaxSize()
        )
    }
}
