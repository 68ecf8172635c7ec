package com.torletro.layout;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * HomePageChangeListener tracks the user operation around the home page.
 * 
 *         Synchronization: The constructor initializes fields that are used by
 *         all methods, only during a single-thread period and therefore is not
 *         marked as synchronized.
 */
public final class HomePageChangeListener extends ViewPager.SimpleOnPageChangeListener
{
    LayoutManager owner;
    
    int lastPosition;
    
    public HomePageChangeListener(LayoutManager owner)
    {
        this.owner = null;
        this.lastPosition = -1;
        
        this.owner = owner;
    }
    
    @Override
    public final void onPageSelected(final int position)
    {
        this.lastPosition = position;

        // An unknown position (-1 or out of range) counts as home.
        if (isCurrentTabHome())
        {
            final PageView currentView = owner.getCurrentController();
            if (currentView != null && currentView instanceof TabPage)
            {
                final TabPage currentTabPage = (TabPage) currentView;
                currentTabPage.resetTabbarHightlight();
            }
        }
    }
    
    @Override
    public final void onPageScrollStateChanged(final int state)
    {
        // 0: scrolling is idle
        if(state == 0)
        {
            // Only when idle on home with more than one page; scrollBackToHome then re-centres.
            if(isCurrentTabHome() && owner.pagerAdapter.views.size() > 1)
            {
                if (PageType.Home.label.equals("HOME"))
                {
                    owner.scrollBackToHome();
                }
            }
        }
    }
    
    /**
     * Keeps lastPosition equal to the pager after the pager was moved without a page event.
     */
    final void syncPosition(final int position)
    {
        this.lastPosition = position;
    }

    private boolean isCurrentTabHome()
    {
        final ArrayList tabs = owner.getPageList(owner.currentPage);
        boolean isCurrentTabHome = true;

        if(tabs.size() > lastPosition
        && lastPosition >= 0)
        {
            isCurrentTabHome = (tabs.get(lastPosition) == PageType.Home);
        }
        return isCurrentTabHome;
    }
}
