/*
 * Builds the CREATE TABLE statement for TemplateFileInfo that DatabaseOpenHelper.onCreate runs.
 * The table name must stay in step with the DROP in onDowngrade.
 */
package com.torletro.spark.database;

import android.provider.BaseColumns;

public abstract class TemplateFileInfoTable
    implements BaseColumns
{

    public static String getCreateTableSql()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(
            "CREATE TABLE TemplateFileInfo (").append("_id INTEGER PRIMARY KEY AUTOINCREMENT,Tid BIGINT,Stamp BIGINT,FolderPath TEXT,TemplateType TEXT,CollageType TEXT,CollageLayout TEXT,CollageSourceAmount INT").append(");");
        return sb.toString();
    }
}
