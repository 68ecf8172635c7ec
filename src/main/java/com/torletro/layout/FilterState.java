package com.torletro.layout;

import java.util.HashSet;
import java.util.Set;

/**
 * FilterState keeps the current, pending and added filter names of a page.
 *
 *         Synchronization: The constructor initializes fields that are used by
 *         all methods, only during a single-thread period and therefore is not
 *         marked as synchronized.
 */
final class FilterState
{
    final LayoutManager owner;
    
    String currentName;
    
    Set pendingNames;
    
    Set addedNames;
    
    FilterState(LayoutManager owner)
    {
        this.owner = owner;
        
        currentName = null;
        pendingNames = new HashSet();
        addedNames = new HashSet();
    }
    
    void setCurrent(String name)
    {
        if(!LayoutManager.isNullOrUndefined(name))
        {
            this.currentName = name;
        }
    }
    
    /**
     * A name taken off the stack is no longer pending.
     */
    final void removePending(String name)
    {
        this.pendingNames.remove(name);
    }

    /**
     * Null names and the current name are never queued.
     */
    final void addPending(String pendingName)
    {
        if(pendingName != null && 
           !pendingName.equals(this.currentName) 
           )
        {
            this.pendingNames.add(pendingName);
        }
    }
    
    /**
     * Try to convert a java set into a json array. [i.e. "[\"all\",\"image\",\"video\"]"], or "null" for an empty set.
     */
    static String toJsonArray(Set stringSet)
    {
        String jsonArray = null;
        
        if(stringSet.size() == 0)
        {
            jsonArray = "null";
        }
        else
        {
            String[] stringArray = (String[]) stringSet.toArray(new String[stringSet.size()]);
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for(int i = 0; i < stringArray.length; ++i)
            {
                if(i > 0)
                {
                    builder.append(",");
                }
                builder.append("\"").append(stringArray[i]).append("\"");
            }
            builder.append("]");
            
            jsonArray = builder.toString();
        }
        
        return jsonArray;
    }
    
    /**
     * An added name also becomes pending, unless it is null or equals currentName.
     */
    void addAddedName(String name)
    {
        if(name != null &&
           !name.equals(this.currentName)
           )
        {
            addPending(name);
            this.addedNames.add(name);
        }
    }
}
