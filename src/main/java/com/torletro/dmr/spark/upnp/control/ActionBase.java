/*
 * Empty subclass of MessageBase with no added members, which ActionRequest extends.
 */
package com.torletro.dmr.spark.upnp.control;

import com.torletro.dmr.spark.soap.MessageBase;

public class ActionBase extends MessageBase
{
}
