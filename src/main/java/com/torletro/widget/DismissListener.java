/*
 * Callback an InputDialog invokes on back press, just before dismissing itself.
 */
package com.torletro.widget;

interface DismissListener 
{
    public void onDismiss();
}
