/*
 * Runs one HTTP request as a Runnable and reports the outcome to JavaScript by calling
 * huf.pal._httpCallback through the bridge with the request id, status code and escaped body. A
 * protocol or I/O failure is reported as status 500 with an empty body. Each task builds its own
 * client.
 */
package com.torletro.huf4android;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

import com.torletro.bridge.JsBridge;
import com.torletro.util.HttpClientFactory;

final class HttpRequestTask implements Runnable 
{
    final HufPalCore outer;
    JsBridge jsHost;
    Integer requestId;
    HttpUriRequest request;
    HttpClient client;

    // Escapes every non-alphanumeric character as %XX or %uXXXX
    private static String escapeString(String s) {
      StringBuffer sbuf = new StringBuffer();
      int len = s.length();
      // Six is the longest output per character ("%uXXXX"), so the buffer never has to grow.
      sbuf.ensureCapacity(len*6);
      for (int i = 0; i < len; i++)  {
        int ch = s.charAt(i);
        // These checks accept non-ASCII letters too, so 'é' is copied unescaped.
        if (Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch)) 
          sbuf.append((char)ch); 
        else if (ch < 256) {
          sbuf.append("%");
          if (ch < 16) sbuf.append("0");
          // Hex is lowercase and padded to two digits, e.g. a newline (10) becomes "%0a" and a
          // space becomes "%20".
          sbuf.append(Integer.toString(ch,16));
        } else {
          sbuf.append("%u");
          // Pads to four digits, e.g. 0x100 becomes "%u0100" and 0x20AC becomes "%u20ac".
          if (ch < 4096) sbuf.append("0");
          sbuf.append(Integer.toString(ch,16));										
        }
      }
      return sbuf.toString();
    }
    
    public HttpRequestTask(HufPalCore outer, JsBridge jsHost, Integer requestId, HttpUriRequest request)
    {
        this.outer = outer;
        this.jsHost = jsHost;
        this.requestId = requestId;
        this.request = request;
        // The factory receives the two 30000 values as its timeout arguments.
        this.client = HttpClientFactory.createHttpClient(30000, 30000);
    }

    @Override
    public final void run() 
    {
        HttpResponse response = null;

        try {           
            response = client.execute(request);
            int responseCode = response.getStatusLine().getStatusCode();
            // A response with no entity is reported with an empty body.
            String responseBody = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            String[] args = new String[] { 
                    requestId + "",
                    responseCode + "",
                    escapeString(responseBody)
            };
            jsHost.CallJSFunction("huf.pal._httpCallback", args);        
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            // Failures keep the success argument shape, so the callback always gets id, code and
            // body.
            String[] errorArgs = new String[] { 
                    requestId + "",
                    "500", 
                    ""
            };
            jsHost.CallJSFunction("huf.pal._httpCallback", errorArgs);        
        } catch (IOException e) {
            e.printStackTrace();
            String[] errorArgs = new String[] { 
                    requestId + "",
                    "500", 
                    ""
            };
            jsHost.CallJSFunction("huf.pal._httpCallback", errorArgs);        
        }
    }
}
