package unnamed;

import com.meltatra.im.net.Message;

import java.util.Vector;

/**
 * Walks a vector of message ids within one folder; cursor -1 means nothing selected and reads as
 * the first entry.
 */
final class HistoryCursor
{

    
    public boolean dirty = false;

    
        
    public HistoryCursor(Vector el, String name)
    {
        folder   = name;
        entries = el;
    }
    
    /**
     * Inserting at the front shifts every entry, so a set cursor now points at the previous item.
     */
    public final void addFirst(String el)
    {
        entries.insertElementAt(el, 0);
    }
    
    /** Check whether the history is empty */
    
    public final boolean isEmpty()
    {
        if (entries.size() == 0)
        {
            return true;
        }
        
        return false;
    }
    
    /** return the current message */
    
    public final Message current()
    {
        if (entries.size() == 0)
        {
            return null;
        }
        
        if (cursor == -1)
        {
            return MessageStore.getTopicMessage(folder, (String)entries.elementAt(0));
        }
        else
        {
            return MessageStore.getTopicMessage(folder, (String)entries.elementAt(cursor));
        }
    }
    
    public final Message first()
    {
        cursor = 0;
        // Throws on an empty history, unlike current and next.
        return MessageStore.getTopicMessage(folder, (String)entries.elementAt(0));
    }
    
    /** returns the next message */
    
    public final Message next()
    {
        if (entries.size() == 0)
        {
            return null;
        }
        // Wraps from the last entry to the first, e.g. size 3, cursor 2 gives 0.
        ++cursor;
        if ((cursor) >= entries.size())
        {
            cursor = 0;
        }
        
        return MessageStore.getTopicMessage(folder, (String)entries.elementAt(cursor));
    }
    
    public final void resetCursor()
    {
        cursor = -1;
    }
    
    /*  Move back a history item
    */
    
    public final boolean retreat()
    {
        //  return true if at beginning of the list
        if (cursor == -1 || cursor == 0)
        {
            return true;
        }
        // Steps back two so the following next() lands one before the old position, e.g. cursor 3
        // becomes 1 and next() returns entry 2.
        cursor -= 2;
        
        //  replaced by next() operation to return the correct element
        return false;
    }
    
    public final void last()
    {
        cursor = entries.size() - 1;
    }
    
    /** returns true if current item is last item in history */
    
    public final boolean atEnd()
    {
        // An empty history with cursor -1 also counts as at the end.
        if (cursor + 1 == entries.size())
        {
            return true;
        }
        
        return false;
    }
    
    /** set cursor to the new value */
    
    public final void setCursor(int val)
    {
        cursor = val;
    }
    
    /*
     * Convinience Method
     */
    
    public final int size()
    {
        return entries.size();
    }
    
    //  index of the current entry, -1 if none is selected
    private int cursor = -1;
    private String folder;
    private Vector entries;
    
};
