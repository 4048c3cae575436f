/*
 * Lists products registered on the extension point whose id is PEConfigurationActivator.PLUGIN_ID,
 * creating one PEProduct per "product" element in registry order. A missing extension point is
 * logged as an error and yields an empty list, so the result is never null.
 */
package com.lorridor.configuration;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.text.UtilsText;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class PEProductConfiguration
{
    @NonNull
    public static Collection<PEProduct> getRegisteredProducts()
    {
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        IExtensionPoint ep = reg.getExtensionPoint(PEConfigurationActivator.PLUGIN_ID);
        // A fresh list is built on each call, and callers may modify it.
        ArrayList<PEProduct> productCollection = new ArrayList<PEProduct>();
        if (ep == null)
        {
            PEConfigurationActivator.logAppend(Status.ERROR,"PEX product registration is NULL");
            return productCollection;
        }
        
        IExtension[] extensions = ep.getExtensions();
        for (int i = 0; i < extensions.length; i++)
        {
            IExtension ext = extensions[i];
            IConfigurationElement[] ce = ext.getConfigurationElements();
            for (int j = 0; j < ce.length; j++)
            {
                // Elements with any other name are skipped. The id and name attributes pass
                // through UtilsText.safeString before reaching the non-null constructor
                // parameters.
                if("product".equals(ce[j].getName()))
                {
                    PEProduct product = new PEProduct(UtilsText.safeString(ce[j].getAttribute("id")),UtilsText.safeString(ce[j].getAttribute("name")));
                    productCollection.add(product);
                }
            }
        }
        return productCollection;
    }
}
