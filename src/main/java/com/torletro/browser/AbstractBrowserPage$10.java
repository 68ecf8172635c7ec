/*
 * Runnable that shows or hides the page's bottom bar and rebuilds its content; it does nothing
 * when the page has no bottom bar. It first derives the effective visibility from the requested
 * flag and the search layout mode. It then writes that state into the BottomBar and empties the
 * bar container. When the bar is visible, it inflates the layout for the current bar style, saves
 * or restores the selected button for each media type, and adds the view. Finally it reports the
 * outcome to the bar's popup listener.
 */
package com.torletro.browser;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.widget.BottomBar;
import com.torletro.widget.BottomBarMenu;

final class AbstractBrowserPage$10
    implements Runnable {

    AbstractBrowserPage$10(AbstractBrowserPage abstractbrowserpage, boolean flag) {
        browser = abstractbrowserpage;
        showBottomBar = flag;
    }

    public final void run() {
        if (browser.mBottomBar != null) {
            boolean showBottomBarFixed = showBottomBar;
            // A request to show is turned into a hide when a top bar exists and search is
            // disabled.
            if (showBottomBar && browser.mTopBar != null && browser.getSearchLayoutMode() == com.torletro.widget.SearchModes.DISABLED) {
                showBottomBarFixed = false;
            }
            // In search result mode the bar is also hidden unless the style is one of the two
            // context-menu styles; for example, the photo context menu stays visible but the plain
            // photo bar does not.
            if (showBottomBar && browser.mTopBar != null && browser.getSearchLayoutMode() == com.torletro.widget.SearchModes.RESULT && !BottomBar.getCurrentBarStyle().equals("BottomBarContextMenuPhoto") && !BottomBar.getCurrentBarStyle().equals("BottomBarContextMenuMusic")) {
                showBottomBarFixed = false;
            }
            Log.i(AbstractBrowserPage.TAG, (new StringBuilder()).append("showHideBottomBar(): ").append(showBottomBarFixed).toString());
            BottomBar bottomBar = browser.mBottomBar;
            View rootView = browser.getRootView();
            String moduleName = browser.getTopBarSpec().text;
            Log.i(BottomBar.TAG, "showHideBottomBar(): " + showBottomBarFixed);
            // These fields are set before the container lookup below, which searches from
            // activityView; jsObject receives the text of the page's top bar spec.
            bottomBar.activityView = rootView;
            bottomBar.visible = showBottomBarFixed;
            bottomBar.jsObject = moduleName;
            ViewGroup group = (ViewGroup) bottomBar.activityView.findViewById(R.id.layout_bottombar);
            // Without the container nothing is removed or added, and the popup listener is not
            // notified.
            if (group != null) {
                group.removeAllViews();
                if (bottomBar.visible) {
                    Log.i(BottomBar.TAG, "getView: " + BottomBar.barStyle);
                    View view;
                    // An unknown style leaves view null, so the container stays empty after
                    // removeAllViews.
                    if (bottomBar.menuConfigs.get(BottomBar.barStyle) == null) {
                        Log.e(BottomBar.TAG, "It can not find specific style, check codes");
                        view = null;
                    } else {
                        BottomBarMenu style = (BottomBarMenu) bottomBar.menuConfigs.get(BottomBar.barStyle);
                        View barView = ((LayoutInflater) App.getAppContext().getSystemService("layout_inflater"))
                                .inflate(style.layoutId, null, false);
                        // Selection is saved or restored only for styles whose click listener
                        // consumes clicks.
                        if (style.clickListener.consumeClick()) {
                            // Save the current selection per media type, or restore the saved one when nothing is selected
                            if (BottomBar.getHost().getLayoutManager() != null
                                    && BottomBar.getHost().getLayoutManager().isCurrentLocalMedia()) {
                                // Both music styles share one saved id, while the photo style
                                // keeps separate saved ids for the video and photo browsers,
                                // chosen by which browser is current.
                                if (!BottomBar.getCurrentBarStyle().equals("BottomBarMusic")
                                        && !BottomBar.getCurrentBarStyle().equals("BottomBarMusicDefaultPlaylist")) {
                                    if (BottomBar.getCurrentBarStyle().equals("BottomBarPhoto")
                                            && BottomBar.getHost().getLayoutManager().isCurrentVideoBrowser()) {
                                        // The value -1 means nothing is selected: a current
                                        // selection is saved under the video slot, otherwise a
                                        // saved video id, if any, becomes the selection.
                                        if (BottomBar.getSelectedId() != -1) {
                                            BottomBar.saveVideoSelectedId(BottomBar.getSelectedId());
                                        } else if (BottomBar.getVideoSelectedId() != -1) {
                                            BottomBar.setSelectedId(BottomBar.getVideoSelectedId());
                                        }
                                    } else if (BottomBar.getCurrentBarStyle().equals("BottomBarPhoto")
                                            && BottomBar.getHost().getLayoutManager().isCurrentPhotoBrowser()) {
                                        if (BottomBar.getSelectedId() != -1) {
                                            BottomBar.savePhotoSelectedId(BottomBar.getSelectedId());
                                        } else if (BottomBar.getPhotoSelectedId() != -1) {
                                            BottomBar.setSelectedId(BottomBar.getPhotoSelectedId());
                                        }
                                    }
                                } else if (BottomBar.getSelectedId() != -1) {
                                    BottomBar.saveMusicSelectedId(BottomBar.getSelectedId());
                                } else if (BottomBar.getMusicSelectedId() != -1) {
                                    BottomBar.setSelectedId(BottomBar.getMusicSelectedId());
                                }
                            }
                            // If the selected id is not in the newly inflated layout, the
                            // selection falls back to the style's first button, which also becomes
                            // the stored selection.
                            if (BottomBar.getSelectedId() != -1) {
                                View selectedView = barView.findViewById(BottomBar.getSelectedId());
                                if (selectedView != null) {
                                    selectedView.setSelected(true);
                                } else {
                                    BottomBar.setSelectedId(style.firstButtonId);
                                    // Requires firstButtonId to exist in the inflated layout.
                                    barView.findViewById(style.firstButtonId).setSelected(true);
                                }
                            } else {
                                barView.findViewById(style.firstButtonId).setSelected(true);
                            }
                        }
                        style.showButtons(barView);
                        bottomBar.barView = barView;
                        bottomBar.updateSelectAllButton();
                        view = bottomBar.barView;
                    }
                    if (view != null) {
                        // The value -1 is MATCH_PARENT for the width and -2 is WRAP_CONTENT for
                        // the height.
                        group.addView(view, -1, -2);
                    }
                }
                if (bottomBar.popupListener != null) {
                    // The listener receives the effective visibility, so it is also called when
                    // the bar ends up hidden.
                    bottomBar.popupListener.onPopupResult(bottomBar.visible, BottomBar.barStyle);
                }
            }
        }
    }

    final AbstractBrowserPage browser;
    final boolean showBottomBar;
}
