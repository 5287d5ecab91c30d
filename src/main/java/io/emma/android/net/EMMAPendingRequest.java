/*
 * Serializable, insertion-ordered map from string keys to request details, built from two parallel
 * lists that share indexes. Every lookup is a linear scan of the key list.
 */
package io.emma.android.net;

import java.io.Serializable;
import java.util.ArrayList;

public class EMMAPendingRequest implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	
	private ArrayList<String> keys = new ArrayList<String>();
    private ArrayList<EMMARequestDetails> values = new ArrayList<EMMARequestDetails>();
    
    public int size()
    {
        return keys.size();
    }
    
    public boolean containsKey (String key)
    {
        return keys.contains(key);
    }
    
    public EMMARequestDetails get(String key)
    {
        int i = keys.indexOf(key);
        // Returns the value paired with the first matching key, or null when the key is absent.
        return (i == -1)?null:values.get(i);
    }
    
    /**
     * Appends without checking for the key, so putting "a" twice stores two entries, and get and
     * removeKey only reach the earlier one.
     */
    public void put(String key, EMMARequestDetails value)
    {
        keys.add(key);
        values.add(value);
    }
    
    public void removeKey(String key)
    {
        int index = keys.indexOf(key);
        if (index >= 0)
        {
            keys.remove(index);
            if (values.size()>index)
            {
                values.remove(index);
            }
        }
    }
    
    public ArrayList<EMMARequestDetails> requests()
    {
        // Returns the live value list, so changes made through it are not mirrored in the key list
        // and can break the index pairing.
        return values;
    }
    
    public void clear()
    {
        keys.clear();
        values.clear();
    }
    

}
