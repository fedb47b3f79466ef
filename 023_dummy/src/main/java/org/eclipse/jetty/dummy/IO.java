/*
 * Defines a stateless class whose one method returns a fixed greeting.
 */
package org.eclipse.jetty.dummy;

public class IO
{
    public IO()
    { }

    public String getMessage()
    {
        // The same literal comes back on every call.
        return "Hello from org.eclipse.jetty.dummy.IO";
    }
}
