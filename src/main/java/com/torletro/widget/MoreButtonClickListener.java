/*
 * Shared click handler for the top bar's more, back and home buttons. The more button builds a
 * menu list from the bar's menu ids and shows it in the drawer popup just below the bar. Every
 * other button is looked up in the bar's clickActions map and sent as a script call on the current
 * module. A back press during search may instead be consumed by the bar's own handleBackPressed.
 */
package com.torletro.widget;

import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.torletro.browser.ContentBrowser;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.MediaLocationItem;
import com.torletro.layout.MenuAdapter;
import com.torletro.powerdvd.PDA111031_01.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class MoreButtonClickListener
    implements android.view.View.OnClickListener
{

  final TopBar hostTopBar;

  MoreButtonClickListener(TopBar topbar)
  {
      hostTopBar = topbar;
  }

  @Override
  public final void onClick(View view)
  {
      if(view.getId() == R.id.TopButtonMore)
      {
          hostTopBar.createDrawer();
          List list = new ArrayList();
          // Picks the id list: with select-all off the drawer shows source then settings (ids 6,
          // 7); with it on, it shows source, select items, settings (6, 0, 7).
          Iterator iterator = (hostTopBar.selectAllEnabled ? hostTopBar.selectAllMenuItems : hostTopBar.menuItems).iterator();
          do
          {
              if(!iterator.hasNext())
                  break;
              Integer integer = (Integer)iterator.next();
              // The item is enabled only when select-all is on.
              if(integer.intValue() == hostTopBar.itemSelectAll)
                  list.add(TopBar.createMenuItem(hostTopBar.itemSelectAll, R.drawable.state_btn_select, hostTopBar.hufHost.getResources().getString(R.string.Select_items), hostTopBar.selectAllEnabled));
              else
              if(integer.intValue() == hostTopBar.itemMediaSource)
              {
                  // The media source entry needs the current content browser; without one a null
                  // placeholder is added, and it is removed below.
                  ContentBrowser contentbrowser = TopBar.contentBrowserOf(hostTopBar.getLayoutManager());
                  List list1 = list;
                  Object obj;
                  if(contentbrowser == null)
                      obj = null;
                  else
                      obj = new MediaLocationItem(contentbrowser.getMediaSource(), new SourceMenuClickListener(hostTopBar));
                  list1.add(obj);
              } else
              if(integer.intValue() == hostTopBar.itemAbout)
                  list.add(TopBar.createMenuItem(hostTopBar.itemAbout, R.drawable.state_btn_about, hostTopBar.hufHost.getResources().getString(R.string.Settings), true));
          } while(true);
          // Drops the null entries left by a missing content browser, so the adapter only gets
          // real items.
          list.removeAll(Collections.singleton(null));
          MenuAdapter menuadapter = new MenuAdapter(hostTopBar.hufHost, list);
          ListView listview = new ListView(hostTopBar.hufHost);
          listview.setAdapter(menuadapter);
          listview.setSelector(hostTopBar.hufHost.getResources().getDrawable(R.drawable.state_btn_sidepanel_location));
          listview.setOnItemClickListener(new MoreMenuItemClickListener(this));
          // The list is rebuilt on every open and replaces whatever content the drawer showed
          // before.
          hostTopBar.drawerPopup.setFocusable(true);
          hostTopBar.drawerPopup.setContentView(listview);
          // The drawer is placed just below the top bar.
          hostTopBar.drawerPopup.showAtLocation(hostTopBar.rootView, Gravity.TOP | Gravity.RIGHT, 0, (int)hostTopBar.hufHost.getResources().getDimension(R.dimen.top_bar_height));
      } else
      if(view.getId() != R.id.TopImageButtonBack || hostTopBar.searchMode == SearchModes.NONE || !hostTopBar.handleBackPressed())
      {
          // Reached for any button other than more, unless it was back during search and
          // handleBackPressed consumed it. Example: back in input mode returns true and stops
          // before this line; back in result mode leaves search, returns false, and still calls
          // "<module>.backBtnClicked". Ids without an entry in clickActions do nothing.
          String s = (String)hostTopBar.clickActions.get(view.getId());
          if(s != null)
              HufHost.callJSFunction(hostTopBar.hufHost, hostTopBar.currentModule.text + "." + s, null);
      }
  }
}
