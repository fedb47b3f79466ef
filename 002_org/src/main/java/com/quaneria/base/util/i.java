package com.quaneria.base.util;

import java.util.Date;

/**
 * Time helpers.
 */
public final class i
{
    private i()
    {
    }

    /**
     * Returns the current time.
     */
    public static Date b()
    {
        return new Date();
    }
}
