/*
 * Copies each bottom-bar change into the owning ContentBrowser's mBottomBar: it sets allSelected
 * and selectedCount, then calls updateSelectAllButton. Nothing happens while mBottomBar is null.
 */
package com.torletro.browser;

final class BottomBarListener implements BottomBarCallback {
	final ContentBrowser owner;

	BottomBarListener(ContentBrowser paramContentBrowser) {
		this.owner = paramContentBrowser;
	}

	public final void onBottomBarChanged(boolean paramBoolean, int paramInt) {
		if (owner.mBottomBar != null) {
			owner.mBottomBar.allSelected = paramBoolean;
			owner.mBottomBar.selectedCount = paramInt;
			owner.mBottomBar.updateSelectAllButton();
		}
	}

	/* synthetic */BottomBarListener(ContentBrowser paramContentBrowser,
			byte paramByte) {
		// The byte argument is ignored; this only delegates to the single-argument constructor.
		this(paramContentBrowser);
	}
}
