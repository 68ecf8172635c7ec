/*
 * Runs one HTTP GET on its own thread and reports the outcome to a named JavaScript callback
 * through the owner's host. Success and each caught failure all end in the same JSON report of
 * ticket, url, status code and status text.
 */
package com.torletro.huf4android;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

import com.torletro.util.HttpClientFactory;

final class HttpStatusThread extends Thread {
	final DisplayUtils owner;
	final String url;
	final String ticket;
	final String callbackName;
	
	HttpStatusThread(DisplayUtils owner, String url, String ticket, String callbackName) {
		this.owner = owner;
		this.url = url;
		this.ticket = ticket;
		this.callbackName = callbackName;
	}
	
	@Override
    public final void run() {
		// Negative codes mark failures: -1 for a protocol error, -2 for an I/O error, -3 for any
		// other exception.
		int code = 0;
		String info = "";
		try {
			HttpClient httpClient = HttpClientFactory.createHttpClient(10000, 10000);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			code = response.getStatusLine().getStatusCode();
			info = response.getStatusLine().toString();
			// Only the status line is read, so aborting the request releases the connection
			// without consuming the body.
			if (!httpGet.isAborted())
				httpGet.abort();
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			code = -1;
			info = e.getLocalizedMessage();
		}
		catch (IOException e) {
			e.printStackTrace();
			code = -2;
			info = e.getLocalizedMessage();
		}
		catch (Exception e) {
			e.printStackTrace();
			code = -3;
			info = e.getLocalizedMessage();
		} 
		finally {
			final StringBuilder sb = new StringBuilder( 512 );
			// JSONObject.quote escapes each string, so the hand-built text stays valid JSON even
			// when a URL or message holds quotes.
			sb.append( "{\"ticket\":" ).append( JSONObject.quote( ticket ) ).append( "," );
			sb.append( "\"url\":" ).append( JSONObject.quote( url ) ).append( "," );
			sb.append( "\"statusCode\":" ).append( code ).append( "," );
			sb.append( "\"status\":" ).append( JSONObject.quote( info ) ).append("}" );
			final String arg = sb.toString();
			// Sits in finally, so the callback receives one JSON string argument even when an
			// exception was caught.
			owner.host.CallJSFunction(callbackName, new String[] { arg } );
		}
	}
}
