package com.lorridor.utils.text;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

/**
 * Helpers for texts that may be null.
 */
public class UtilsText
{
    /**
     * Returns the text, or an empty text for null.
     */
    @NonNull
    public static String safeString(@Nullable String text)
    {
        return (text == null) ? "" : text; //$NON-NLS-1$
    }

    /**
     * Returns true for null or an empty text.
     */
    public static boolean isEmpty(@Nullable String text)
    {
        return (text == null) || text.isEmpty();
    }
}
