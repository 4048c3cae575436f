package com.lorridor.utils.lang;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Collection helpers.
 */
public class CollectionsUtils
{
    /**
     * Read-only view of the collection.
     */
    @NonNull
    public static <T> Collection<T> unmodifiableCollection(@NonNull Collection<? extends T> collection)
    {
        return Collections.unmodifiableCollection(collection);
    }

    /**
     * An empty, read-only list.
     */
    @NonNull
    public static <T> List<T> emptyList()
    {
        return Collections.emptyList();
    }

    /**
     * Joins the items' texts with the separator; an empty collection gives emptyText.
     */
    @Nullable
    public static String formatList(@NonNull Collection<?> items, @NonNull String separator, @Nullable String emptyText)
    {
        if (items.isEmpty())
            return emptyText;
        List<String> texts = new ArrayList<String>();
        for (Object item : items)
            texts.add(String.valueOf(item));
        return String.join(separator, texts);
    }
}
