/*
 * Holds one queued thumbnail request: its path, grid position, reload flag and owning dispatch
 * thread.
 */
package com.torletro.browser;

final class DecodeRequest
{
	final DecodeDispatchThread owner;
	
    public  String path;
    public  int    position;
    public  boolean reload;
    
    DecodeRequest(DecodeDispatchThread owner)
    {
    	this.owner = owner;
    }
}
