package com.torletro.dmr.spark.upnp.control;

import com.torletro.dmr.spark.upnp.ActionArgument;
import com.torletro.dmr.spark.upnp.ArgumentList;
import com.torletro.dmr.spark.xml.XmlNode;

public final class ActionResponse extends ActionResponseBase
{
    
    public ActionResponse()
    {
        super();
        // EXT is sent with an empty value.
        setHeader("EXT", "");
    }

    /**
     * Build response from given arguments.
     * @param actionName name of the action
     * @param serviceType service type of the action
     * @param args ActionArgument list. Only accept out arguments
     */
    public final void buildResponse(
            final String actionName, final String serviceType, final ArgumentList args)
    {
        // The status is fixed at 200 before the body is built, so this method only builds success
        // responses.
        statusCode = 200;

        // method node
        final XmlNode body = super.getBody();
        // The element is named "u:" plus the action name plus "Response", and it declares the "u"
        // prefix as the service type.
        final XmlNode method = new XmlNode("u:" + actionName + "Response");
        method.setAttribute("xmlns:u", serviceType);

        // out-arguments node
        final int argSize = args.size();
        for (int i = 0; i < argSize; i++)
        {
            final ActionArgument arg = args.getArgument(i);

            // ignore in-arguments
            String direction = arg.node.getAttributeValue("direction");
            // Only a direction of "in", in any case, is skipped; a missing direction counts as
            // "out".
            direction = ((direction == null) ? false : direction.equalsIgnoreCase("in")) ? null : "out";  
            if (direction == null)
                continue;
            
            final XmlNode an = new XmlNode();
            an.name = arg.getName();
            an.value = arg.getArgumentValue().value;
            method.addNode(an);
        }
        
       body.addNode(method); 
       setContent(response);
    }
}
