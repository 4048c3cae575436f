/*
 * Bundle activator that keeps the running instance and its BundleContext in static fields from
 * start until stop. The static logAppend and logError helpers write through that instance to the
 * bundle's Eclipse log and do nothing before start or after stop.
 */
package com.lorridor.configuration;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class PEConfigurationActivator extends Plugin {

    /**
     * Also serves as the extension point id that PEProductConfiguration reads products from.
     */
    @NonNull
    public static final String PLUGIN_ID = "com.freescale.lorridor.configuration";

    private static BundleContext context;

    // The shared instance
    private static PEConfigurationActivator plugin;

    static BundleContext getContext() {
        return context;
    }

    public void start(BundleContext bundleContext) throws Exception {
        plugin = this;
        context = bundleContext;
    }

    public void stop(BundleContext bundleContext) throws Exception {
        context = null;
        plugin = null;
    }

    public static void logAppend(int Severity, @NonNull String Message) {
        logAppend(Severity, Message, null);
    }

    /**
     * The status code is always 0, and the plug-in id comes from the bundle's symbolic name rather
     * than PLUGIN_ID.
     */
    public static void logAppend(int Severity, @NonNull String Message, @Nullable Throwable throwable) {
        if(plugin == null) return;
        ILog log = plugin.getLog();
        if(log == null) return;
        log.log(new Status(Severity, plugin.getBundle().getSymbolicName(), 0, Message, throwable));
    }

    /**
     * Logs through the given plug-in's log under its own symbolic name instead; a null instance is
     * ignored.
     */
    public static void logAppend(@Nullable Plugin pluginInstance, int Severity, @NonNull String Message) {
        if(pluginInstance == null) return;
        ILog log = pluginInstance.getLog();
        if(log == null) return;        
        log.log(new Status(Severity, pluginInstance.getBundle().getSymbolicName(), 0, Message, null));
    }
    
    public static void logError(@NonNull Throwable e)
    {
        // The message is the throwable's toString(), i.e. its class name plus any message.
        logAppend(Status.ERROR,e.toString(),e);
    }

}
