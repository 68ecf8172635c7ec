/*
 * Supplies the NoticeCache column names Nindex and JsonString in a static array that is built
 * once.
 */
package com.torletro.spark.database;

import android.provider.BaseColumns;

import java.util.ArrayList;

public final class NoticeCacheColumns implements BaseColumns
{

    /**
     * Every call after the first returns the same array instance, so a caller writing into it
     * changes what later callers get.
     */
    public static String[] getColumns()
    {
        if (columns != null)
        {
            return columns;
        }
        ArrayList<String> resultList = new ArrayList<String>();
        resultList.add("Nindex");
        resultList.add("JsonString");
        columns = resultList.toArray(new String[resultList.size()]);
        return columns;
    }

    private static String[] columns = null;
}
