/*
 * Handles one inbound connection to the event HTTP server, and only requests beginning with NOTIFY
 * are processed. For those, the handler reads until the closing property-set tag arrives, takes
 * the SID header and parses the XML body into a flat map. When callbacks are enabled, it passes
 * the SID and the map as JSON to the JS side, then replies with the owner's fixed 200 response.
 * Other requests get no reply and are only closed.
 */
package com.torletro.upnp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.torletro.dms.json.JsonBuilder;
import com.torletro.util2.Log2;

final class SocketHandler implements Runnable
{

    final UPnPHttpServer owner;

    private Socket socket;
    private UPnPHttpRequest xmlParser;

    public SocketHandler(UPnPHttpServer server, Socket connection, UPnPHttpRequest parser)
    {
        owner = server;
        socket = connection;
        xmlParser = parser;
    }

    public void run()
    {
        InputStream in = null;
        BufferedReader reader = null;
        OutputStream out = null;
        try
        {
        	Thread.sleep(100L);
            // A client that never sends data times out instead of holding the connection.
            socket.setSoTimeout(30 * 1000);
            in = socket.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in));
            out = new BufferedOutputStream(socket.getOutputStream());
            // One read fills at most 8092 chars; longer bodies are gathered by the loop below.
            char buf[] = new char[8092];
            String buffer;
            int length;
            int end;
            int beg;
            int start;
            String subBuffer;

            // Wait until the request data is available
            length = reader.read(buf);
            if (length == -1)
                return;
            buffer = new String(buf, 0, length);

            // UPnP event messages arrive as NOTIFY requests; anything else falls through to the
            // close calls without a response.
            if (buffer.substring(0,6).equalsIgnoreCase("notify"))
            {
                // Keeps appending reads every 500 ms until the closing tag appears; if the stream
                // ends first, end stays -1 and the body counts as unsplittable.
                while ((end = buffer.indexOf("</e:propertyset>")) == -1)
                {
                    Thread.sleep(500L);
                    if ((length = reader.read(buf)) != -1)
                        buffer = buffer.concat(new String(buf, 0, length));
                    else
                        break;
                }

                boolean parse_status = false;
                String[] lines = buffer.split("\\r?\\n");
                String csid = new String();
                NodeList nl = null;
                for (start = 0; start < lines.length; start++)
                {
                    subBuffer = lines[start];
                    // The first line containing sid:, in any case, supplies the subscription id;
                    // substring(5) assumes the form "SID: value", e.g. "SID: uuid:1234" gives
                    // "uuid:1234". With no such line csid stays empty and the callback is skipped.
                    int currentBeg = subBuffer.toLowerCase(Locale.US).indexOf("sid:");
                    if (currentBeg != -1)
                    {
                        csid = subBuffer.substring(5);
                        break;
                    }
                }
                Document off;

                if (end != -1)
                {
                    // The body runs from just past the blank line ending the headers to the end of
                    // the closing tag, which is 16 chars long, hence end + 16.
                    beg = buffer.indexOf("\r\n\r\n");
                    if (beg != -1)
                    {
                        beg += 4;
                        String xml = buffer.substring(beg, end + 16);
                        // The XML is normalized and unescaped before parsing; a null document
                        // means parsing failed.
                        off = UPnPHttpRequest.xmlStringToDoc(UPnPHttpRequest.xmlUnEscape(UPnPHttpRequest.xmlFormalize(new StringBuilder(xml))).toString());
                        if (off == null)
                        {
                            Log2.error("UPnPHttpServer", "[socketHandler][run] XML parsing failed!! xml: " + xml);
                        }
                    }
                    else
                    {
                        off = null;
                        Log2.debug("UPnPHttpServer", "[socketHandler][run] Split http body failed! request: " + buffer);
                    }
                }
                else
                {
                    off = null;
                    Log2.debug("UPnPHttpServer", "[socketHandler][run] Split http body failed! request: " + buffer);
                }

                if (off != null)
                {
                    // Event bodies that carry InstanceID elements are flattened first;
                    // parse_status records that a document was parsed, which the callback
                    // requires.
                    nl = owner.xmlParser.getNodeListByTag(off, "InstanceID");
                    parse_status = true;
                }

                JsonBuilder jsonBuilder = null;
                if (nl != null)
                {
                    int l;
                    Node instance;
                    Node tempNode;
                    String tag;
                    NodeList childNodes;

                    l = nl.getLength();
                    // All instances write into one map, so with several InstanceID elements a
                    // later one overwrites the ID and any tags shared with an earlier one.
                    HashMap result = new HashMap();

                    for (beg = 0; beg < l; beg++)
                    {
                        instance = nl.item(beg);
                        result.put("ID", instance.getAttributes().getNamedItem("val").getNodeValue());

                        childNodes = instance.getChildNodes();
                        int count = childNodes.getLength();
                        for (start = 0; start < count; start++)
                        {
                            tempNode = childNodes.item(start);
                            tag = tempNode.getNodeName();
                            if (tag.length() > 0)
                            {
                                if (tempNode.getAttributes() != null)
                                {
                                    // Only children with a val attribute are kept, keyed by
                                    // element name; e.g. <TransportState val="PLAYING"/> becomes
                                    // TransportState=PLAYING.
                                    if (tempNode.getAttributes().getNamedItem("val") != null)
                                        result.put(tag, tempNode.getAttributes().getNamedItem("val").getNodeValue());
                                }

                            }
                        }
                    }

                    jsonBuilder = new JsonBuilder(result);
                }
                else
                {
                    // Without InstanceID nodes, each e:property contributes its first child's name
                    // mapped to that child's first text value, or an empty string when it has
                    // none.
                    HashMap result = new HashMap();
                    nl = owner.xmlParser.getNodeListByTag(off, "e:property");
                    Node property;
                    if (nl != null)
                    {
                        int g = nl.getLength();
                        for (beg = 0; beg < g; beg++)
                        {
                            property = nl.item(beg);
                            NodeList childNl = property.getChildNodes();
                            if (childNl.getLength() > 0)
                            {
                                Node role = childNl.item(0);
                                String val;
                                if (role.getChildNodes().getLength() > 0)
                                    val = role.getFirstChild().getNodeValue();
                                else
                                    val = "";
                                result.put(role.getNodeName(), val);
                            }
                        }

                        jsonBuilder = new JsonBuilder(result);
                    }
                }

                // Sends [sid, json] only when callbacks are on, a SID was found, the body parsed
                // and a map was built.
                if (owner.callbackEnabled == true && csid.length() > 0 && parse_status && jsonBuilder != null)
                {
                    String[] strings = new String[2];
                    strings[0] = csid;
                    strings[1] = "" + jsonBuilder.toString();
                    owner.jsBridge.AddJSFunction("hufUPnPDMC.pal._subscriptionNotifyCallback", strings);
                }

                // The reply is the same precomputed empty 200 response for every NOTIFY, whether
                // or not parsing succeeded.
                out.write(owner.httpResponseBytes);
                out.flush();
            }
            reader.close();
            in.close();
            out.close();
            socket.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The socket is closed again here so it is released even when reading or parsing
            // threw.
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
