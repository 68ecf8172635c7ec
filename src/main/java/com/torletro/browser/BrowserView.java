/*
 * Operations a content browser view exposes to its owner: listeners for data, items and the bottom
 * bar, plus mode, sort key, title, search text, loading state, container, visibility and per-index
 * item state such as selection, info, flags and removal.
 */
package com.torletro.browser;

import android.view.ViewGroup;

import java.util.ArrayList;

public interface BrowserView {
	public abstract void setDataListener(CloudListener listener);
	
	/**
	 * Returns a raw ArrayList, so the element type is not fixed by this interface.
	 */
	public abstract ArrayList getSelectedItems();

	public abstract void setMode(ItemMode add_songs);

	public abstract void startEdit();

	public abstract void setItemInfo(int _index, String title, String artist,
			String thumbPath);

	public abstract void finishEdit();

	public abstract boolean isItemSelected(int _index);

	public abstract void removeItem(int _index);

	public abstract void setItemSelected(int _index, boolean selected);

	public abstract void setItemFlag(int _index, boolean movingFromAdd);

	public abstract void clearSelection();

	public abstract void updateTopBar();

	public abstract void setBottomBarListener(BottomBarCallback listener);

	public abstract void setVisible(boolean b);

	public abstract boolean reload();

	public abstract void setEditable(boolean b);

	public abstract void setItemListener(ItemListener itemListener);

	public abstract void setLoading(boolean b, int _itemCount, String scope);

	public abstract void setTitle(String browserTitle);

	public abstract void setSortKey(SortKey sortMy);

	public abstract void setContainer(ViewGroup content);

	public abstract void setSearchText(String text);
}
