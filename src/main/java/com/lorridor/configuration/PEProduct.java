/*
 * Pairs a product id with a display name read from an extension registration; both are set once in
 * the constructor and only read afterwards.
 */
package com.lorridor.configuration;

import com.lorridor.utils.NonNull;

public class PEProduct
{
    @NonNull private String id;
    @NonNull private String name;
    
    public PEProduct(@NonNull String id, @NonNull String name)
    {
        this.id = id;
        this.name = name;
    }
    
    @NonNull
    public String getProductId()
    {
        return id;
    }
    
    @NonNull
    public String getProductName()
    {
        return name;
    }
    
}
