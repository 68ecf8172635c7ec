/*
 * Pairs a HashMap with a Stack of keys so values can be removed newest-first or oldest-first.
 * Every method is synchronized on the instance, so the two structures change together.
 */
package com.torletro.util;

import java.util.HashMap;
import java.util.Stack;

public final class OrderedMap  
{
	private HashMap map=null;
	private Stack stack =null;
	public OrderedMap()
	{
		map = new HashMap();
		stack = new Stack();
	}
	
	/**
	 * Pushing an existing key overwrites its value but stacks the key twice, which makes size
	 * count it twice.
	 */
	public synchronized void push(Object key, Object value) 
	{
		stack.push(key);
		map.put(key, value);
	}

	/**
	 * Removes the most recent key and returns its value, or null when empty.
	 */
	public synchronized Object pop() 
	{
		Object key=null;
		if(stack.size() > 0){
			key=stack.pop();
			return map.remove(key);
		}
		return null;
	}
	public synchronized void clear()
	{
		stack.clear();
		map.clear();
		
	}
	public synchronized int size()
	{
		return stack.size();
	}
	/**
	 * Drops the oldest entry, the first key in the stack.
	 */
	public synchronized void removeBottom()
	{
		if(stack.size() > 0){
			map.remove(stack.get(0));
			stack.remove(stack.get(0));
		}
	}
	public synchronized void remove(Object key)
	{
		map.remove(key);
		stack.remove(key);
	}
	public synchronized boolean contains(Object key)
	{
		return stack.contains(key);
	}
}
