package com.lorridor.utils.runtime;

import org.eclipse.core.runtime.Platform;

/**
 * Tells whether the code runs on the Remote Application Platform instead of the desktop IDE.
 */
public class Rap
{
    /**
     * True only when the RAP widget toolkit bundle is installed.
     */
    public static boolean isActive()
    {
        return Platform.getBundle("org.eclipse.rap.rwt") != null; //$NON-NLS-1$
    }
}
