/*
 * Enumerates two source kinds, each carrying a lowercase string label.
 */
package com.torletro.spark.browse2;

public enum SourceType
{
    DLNA_DMS("remote"), CL_ClOUD("clcloud");

    public String label;

    SourceType(String s)
    {
        label = s;
    }
}
