/*
 * Shows onboarding pages in a ViewPager with a tab indicator, a next/start button and a skip
 * button. onActivityCreated builds the pager adapter once from c.onBoardingPages and wires the
 * listeners. It also pads the pager and the skip button below the display cutout or the status
 * bar. The main button's action and its label both depend on whether the pager is on its last
 * page, and onPageSelected keeps the label in step. Pressing the button on the last page, or
 * pressing skip, navigates to the dashboard.
 */
package cz.jalmevel.cityguide.fragment.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp

class TutorialTabFragment: BaseFragment() {

    /**
     * The field outlives the view, so the fragment list is built only the first time; it stays
     * null until onActivityCreated fills it.
     */
    var viewPagerAdapter: TutorialTabFragmentPagerAdapter? = null

    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.hideToolbar()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tutorial, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<AppCompatButton>(R.id.button).setOnClickListener {
            // Last-page test: with 3 pages and currentItem 2, 3 == 2 + 1, so the button goes to
            // the dashboard; otherwise the pager animates to the next page. A null adapter count
            // never matches, so the button only advances.
            if (viewPagerAdapter?.count == requireView().findViewById<ViewPager>(R.id.viewPager).currentItem + 1) {
                navigator?.navigateToDashboard()
            } else {
                requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(requireView().findViewById<ViewPager>(R.id.viewPager).currentItem + 1, true)
            }
        }

        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {}

            override fun onPageSelected(position: Int) {
                setButtonText()
            }

        })

        if (viewPagerAdapter == null) {
            val fragmentList = mutableListOf<BaseFragment>()

            // A null page list gives an empty adapter instead of an error.
            c.onBoardingPages?.forEach {
                fragmentList.add(
                    TutorialFragment.newInstance(
                        it.title, it.text, it.imageUrl, it.notification
                    )
                )
            }

            viewPagerAdapter = TutorialTabFragmentPagerAdapter(
                childFragmentManager, fragmentList
            )
        }

        val cutoutInset = (activity as? MainActivity)?.cutoutInset ?: 0
        // A non-zero cutout inset is used as it is; when it is 0, or the host is not MainActivity,
        // the status bar height is used instead.
        val insetSet = if (cutoutInset != 0) {
            cutoutInset
        } else {
            DisplayUtils.getStatusBarHeight(appContext)
        }

        val btnSkip = requireView().findViewById<AppCompatButton>(R.id.skipButton)
        // The top margin becomes 16 dp plus the inset, so if getDp(16) returns 32 and the inset is
        // 60, the margin is 92. It is set only when the button's params are FrameLayout params.
        val btnskipLayoutParams = btnSkip.layoutParams
        (btnskipLayoutParams as? FrameLayout.LayoutParams)?.topMargin = getDp(16) + insetSet

        requireView().findViewById<ViewPager>(R.id.viewPager).setPadding(0,insetSet,0,0)

        requireView().findViewById<ViewPager>(R.id.viewPager)?.adapter = viewPagerAdapter
        // Creates one tab per adapter page and keeps the selected tab in step with the pager.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById(R.id.viewPager))

        // Sets the label for the starting page, because the page listener only runs when the
        // selection changes.
        setButtonText()

        requireView().findViewById<AppCompatButton>(R.id.skipButton)?.setOnClickListener {
            navigator?.navigateToDashboard()
        }
    }

    /**
     * Uses the same last-page test as the button click: the last page gets the label for leaving
     * to the dashboard, and every other page gets the label for advancing.
     */
    fun setButtonText() {
        requireView().findViewById<AppCompatButton>(R.id.button).text = if (viewPagerAdapter?.count == requireView().findViewById<ViewPager>(
                R.id.viewPager).currentItem + 1) {
            "Začít"
        } else {
            "Další"
        }
    }

    /**
     * Returns the pre-built fragments by position. As a FragmentStatePagerAdapter, it may destroy
     * off-screen page fragments and keep only their saved state.
     */
    class TutorialTabFragmentPagerAdapter(fragmentManager: FragmentManager, private val fragments: List<BaseFragment>): FragmentStatePagerAdapter(fragmentManager) {

        override fun getItem(position: Int): BaseFragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }

    companion object {
        fun newInstance(): TutorialTabFragment {
            return TutorialTabFragment()
        }
    }
}
