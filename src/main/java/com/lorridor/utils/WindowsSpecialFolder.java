package com.lorridor.utils;

import com.lorridor.utils.os.OSDetect;

/**
 * Paths of the Windows shell folders named by their CSIDL numbers. The folders are read from the
 * environment variables that Windows sets for them.
 */
public class WindowsSpecialFolder
{
    /** The flags that may be added to a CSIDL; the folders read here exist already. */
    private static final int CSIDL_FLAG_MASK = 0xff00;

    private static final int CSIDL_APPDATA = 0x001a;

    private static final int CSIDL_COMMON_APPDATA = 0x0023;

    private WindowsSpecialFolder()
    {
    }

    /**
     * Returns the accessor on Windows, null on other systems.
     *
     * @param systemDir the installation's system directory
     */
    @Nullable
    public static WindowsSpecialFolder getDefault(@Nullable String systemDir)
    {
        return OSDetect.isWindows() ? new WindowsSpecialFolder() : null;
    }

    /**
     * Returns the path of the folder that the CSIDL names, or null when it is not known.
     *
     * @param owner window handle of the caller, unused
     * @param csidl the folder's CSIDL, flags included
     * @param create whether a missing folder is to be created, unused
     */
    @Nullable
    public String getSpecialFolderPath(int owner, int csidl, boolean create)
    {
        switch (csidl & ~CSIDL_FLAG_MASK)
        {
            case CSIDL_APPDATA:
                return System.getenv("APPDATA"); //$NON-NLS-1$
            case CSIDL_COMMON_APPDATA:
                return System.getenv("ProgramData"); //$NON-NLS-1$
            default:
                return null;
        }
    }
}
