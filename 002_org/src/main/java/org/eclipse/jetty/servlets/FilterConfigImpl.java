package org.eclipse.jetty.servlets;

import com.quaneria.base.common.p;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * An implementation of {@link FilterConfig}.
 */
public class FilterConfigImpl implements FilterConfig
{
    /**
     * Local parameters are checked before the delegate's, so a name set here shadows the same name
     * in the delegate.
     */
    private HashMap<String, String> m_Params = new HashMap<String, String>();

    private FilterConfig m_Delegate;

    /**
     * Creates a new instance with the specified delegate.
     * 
     * @param delegate A {@link FilterConfig} instance or {@code null}
     */
    public FilterConfigImpl(FilterConfig delegate)
    {
        m_Delegate = delegate;
    }

    /**
     * Returns a filter name. The returned name is composed of 'Qos-filter-', and
     * the hash code of this object.
     *
     * @return The filter name
     */
    @Override
    public String getFilterName()
    {
        // The name depends on this object's hash code, so two instances normally report different
        // names and the name never comes from the delegate.
        return new StringBuilder("Qos-filter-").append(hashCode()).toString();
    }

    /**
     * Returns a delegate's {@link ServletContext} if a delegate is provided, otherwise
     * returns {@code null}
     */
    @Override
    public ServletContext getServletContext()
    {
        return m_Delegate != null ? m_Delegate.getServletContext() : null;
    }

    /**
     * Returns the values of initialization paramerters. If no parameter with specified name
     * is stored in this instance, then this method call will be delegated to a delegate internally.
     * 
     * @param name The initialization parameter name
     */
    @Override
    public String getInitParameter(String name)
    {
        String ret = m_Params.get(name);

        // A null value stored with setParameter is treated the same as an absent one and falls
        // through to the delegate.
        if (ret != null)
        {
            return ret;
        }

        return m_Delegate != null ? m_Delegate.getInitParameter(name) : null;
    }

    /**
     * Returns an enumeration of initialization parameter names stored in this instnace.
     * Note, names of a delegate of this instance are <b>not</b> included.
     */
    @Override
    public Enumeration<String> getInitParameterNames()
    {
        // Only locally set names are enumerated, so a name the delegate serves through
        // getInitParameter does not appear here.
        return new p(m_Params.keySet().iterator());
    }

    /**
     * Sets an initialization parameter
     * 
     * @param name The parameter name
     * @param value The parameter value
     */
    public void setParameter(String name, String value)
    {
        // Setting an existing name replaces its value.
        m_Params.put(name, value);
    }
}
