package com.lorridor.utils.os;

import java.util.Locale;

/**
 * Tells the operating system from the "os.name" property.
 */
public class OSDetect
{
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH); //$NON-NLS-1$ //$NON-NLS-2$

    public static boolean isWindows()
    {
        return OS_NAME.startsWith("windows"); //$NON-NLS-1$
    }

    public static boolean isMac()
    {
        return OS_NAME.startsWith("mac"); //$NON-NLS-1$
    }

    /**
     * Linux, BSD, Solaris, AIX and the other Unix systems.
     */
    public static boolean isUnix()
    {
        return OS_NAME.contains("nux") || OS_NAME.contains("nix") || OS_NAME.contains("bsd") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               || OS_NAME.contains("sunos") || OS_NAME.contains("aix"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
