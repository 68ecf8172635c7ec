/*
 * Callback that receives the exception when reading a relay connection fails.
 */
package com.torletro.spark.browse2;

public interface RelayErrorListener
{

    void onError2(Exception exception);
}
