package com.quaneria.base.util;

import java.io.Closeable;

/**
 * Stream helpers.
 */
public final class n
{
    private n()
    {
    }

    /**
     * Closes the given stream quietly; a null stream or a failing close is ignored.
     */
    public static void a(Closeable c)
    {
        if (c == null) return;
        try
        {
            c.close();
        }
        catch (Exception e)
        {
            // closing is best effort
        }
    }
}
