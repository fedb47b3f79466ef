package com.quaneria.base.common;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Enumeration over the elements of an iterator.
 */
public class p implements Enumeration<String>
{
    private final Iterator<String> m_Iterator;

    public p(Iterator<String> iterator)
    {
        m_Iterator = iterator;
    }

    @Override
    public boolean hasMoreElements()
    {
        return m_Iterator.hasNext();
    }

    @Override
    public String nextElement()
    {
        return m_Iterator.next();
    }
}
