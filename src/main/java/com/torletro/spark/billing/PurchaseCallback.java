/*
 * Reports a purchase outcome: success, or failure with an integer reason.
 */
package com.torletro.spark.billing;

public interface PurchaseCallback 
{
	public void onSuccess();
	public void onFailure(int reason);
}
