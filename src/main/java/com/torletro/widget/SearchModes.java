package com.torletro.widget;

/**
 * Search layouts of the top bar (TopBar.searchMode). NONE shows the title, INPUT the search field
 * with the keyboard, RESULT the query as title above the results. The other names are the same
 * states under the names the browser pages use.
 */
public final class SearchModes {
    public static final int NONE = 0;
    public static final int INPUT = 1;
    public static final int RESULT = 2;

    /**
     * Aliases share values, so a switch can list only NONE, INPUT and RESULT, because duplicate
     * case labels do not compile.
     */
    public static final int DEFAULT = NONE;
    public static final int NORMAL = NONE;
    public static final int DISABLED = INPUT;
    public static final int ACTIVE = INPUT;
    public static final int SEARCHING = INPUT;

    private SearchModes() {
    }
}
