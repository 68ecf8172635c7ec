/*
 * Paging state for a list: eight items per page, an empty filter and index 0.
 */
package com.torletro.layout;

final class ListState {
    int pageSize = 8;
    String filterText = "";
    int currentIndex = 0;
}
