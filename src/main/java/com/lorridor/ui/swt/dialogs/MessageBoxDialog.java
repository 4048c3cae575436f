package com.lorridor.ui.swt.dialogs;

/**
 * Message boxes of the LorriDor tools. In quiet mode, set by the -PExQuietMode option, they are
 * not shown.
 */
public class MessageBoxDialog
{
    private static boolean quietMode = false;

    public static void setQuietMode()
    {
        quietMode = true;
    }
}
