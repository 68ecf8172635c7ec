/*
 * Three item modes; BrowserView.setMode takes one of them.
 */
package com.torletro.browser;

public enum ItemMode {
	Normal, Edit, Add;
}
