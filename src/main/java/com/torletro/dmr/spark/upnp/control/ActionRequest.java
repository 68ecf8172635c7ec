package com.torletro.dmr.spark.upnp.control;

import com.torletro.dmr.spark.http.HttpMessage;
import com.torletro.dmr.spark.upnp.ActionArgument;
import com.torletro.dmr.spark.upnp.ArgumentList;
import com.torletro.dmr.spark.xml.XmlNode;

/**
 * Request of a SOAP control action.
 */
public final class ActionRequest extends ActionBase
{

    public ActionRequest()
    {
        super();
    }

    public ActionRequest(final HttpMessage httpMessage)
    {
        super();
        set(httpMessage);
    }

    // The action node is the first child of the first child of the root node.
    private XmlNode getActionNode()
    {
        // root
        final XmlNode f0 = super.getRootNode();
        if (f0 == null || !f0.hasChildNodes())
        {
            return null;
        }

        // first child of root
        final XmlNode f1 = f0.getChildNode(0);
        if (f1 == null || !f1.hasChildNodes())
        {
            return null;
        }

        // action
        return f1.getChildNode(0);
    }

    /**
     * @return name of action, without its namespace prefix
     */
    public final String getActionName()
    {
        final XmlNode node = getActionNode();
        if (node == null)
            return "";

        // "u:Play" yields "Play"; a missing action node or a null name yields an empty string,
        // never null.
        String f = node.name;
        if (f == null)
            return "";

        // A name with no colon gives indexOf -1, so the offset is 0 and the whole name is
        // returned; the offset is never negative.
        final int prefixOffset = f.indexOf(":") + 1;
        if (prefixOffset < 0)
            return "";

        f = f.substring(prefixOffset, f.length());
        return f;
    }

    /**
     * @return service type taken from the SOAPACTION header, or an empty string.
     */
    public final String getServiceType()
    {
        final String soapAction = getEnclosedHeaderValue("SOAPACTION", "\"", "\"");
        // The quote offset is found on the value that getEnclosedHeaderValue returns, and fy is
        // searched from just after it.
        final int fx = soapAction.indexOf("\"") + 1;
        final int fy = soapAction.indexOf("#", fx);
        if (fx == -1 || fy == -1)
            return "";
        // For "urn:x:service:AVTransport:1#Play" inside quotes, this is the text between the
        // opening quote and the '#'.
        return soapAction.substring(fx, fy);
    }

    /**
     * @return A list of ActionArgument. Will not return null.
     */
    public final ArgumentList getArguments()
    {
        final ArgumentList argumentList = new ArgumentList();
        final XmlNode actionNode = getActionNode();
        if (actionNode == null)
            return argumentList;

        // Each child of the action node becomes one argument, in document order; an action node
        // with no children gives an empty list.
        final int argumentSize = actionNode.getChildCount();
        for (int i = 0; i < argumentSize; i++)
        {
            final ActionArgument argument = new ActionArgument();
            final XmlNode argumentNode = actionNode.getChildNode(i);
            argument.setName(argumentNode.name);
            argument.setValue(argumentNode.value);
            argumentList.add(argument);
        }

        return argumentList;
    }


}
