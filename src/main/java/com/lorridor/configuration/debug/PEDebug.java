package com.lorridor.configuration.debug;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.configuration.PEConfigurationActivator;
import com.lorridor.ui.swt.dialogs.MessageBoxDialog;
import com.lorridor.utils.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * All flags live in one static word shared by the whole process. Every query below reads
 * debugLevel directly, and nothing here synchronises access.
 */
public class PEDebug {
    
    //bit coded flags for debugging and general behavior of the Processor Expert
    public static final long DEBUG_DISABLED = 0; // PEX Framework debug messages are disabled
    /**
     * The flags are independent bits and combine with |. For example, FSL debugging plus project
     * loading status is 1024 | 16 = 1040.
     */
    public static final long DEBUG_COMPONENT_CDE = 1; // Component Data Editor debug messages are enabled
    public static final long DEBUG_DONT_SHOW_MESSAGES = 1 << 1; // general information dialogs are not displayed
    public static final long DEBUG_SHOW_SYMBOLS_IN_HINTS = 1 << 2; // Symbols (BitsSymbols) info is shown in Tooltips and Hints
    public static final long DEBUG_SHOW_COMP_IDS_IN_HINTS = 1 << 3; // Component Variable or Component UUID info is shown in Tooltips and Hints
    public static final long DEBUG_LOADING_PRJ_STATUS_MASK = 1 << 4; // Full debug information is available for loading of the project (it is always enabled only together with DEBUG_FSL flag).
    public static final long DEBUG_CLOCK_DIAGRAM_STATUS = 1 << 5; // Full debug information is available for Clock Diagrams (it is always enabled only together with DEBUG_FSL flag).
    public static final long DEBUG_FSL_INTERNAL = 1 << 10; // PEX internal engine debug messages are enabled (from PEDebug.isDebug()) (can be activated by the command line option -PExFSLdebug)
    public static final long DEBUG_SHOW_PERFORMANCE_MESSAGES = 1 << 11; // Performance messages are enabled
    public static final long DEBUG_SCRIPT_EXECUTION   = 1 << 12;
    public static final long DEBUG_DETAILED_SCRIPT_EXECUTION   =  1 << 13;
    public static final long DISABLE_DEVELOPMENT_ERRORS = 1 << 14; // Disables error dialogs shown in development version of PEX
    public static final long DISABLE_INTERNAL_ERRORS = 1 << 15; // Disables internal error dialogs
    
    public static final int reportMinimalScriptExecutionTimeMS = 100;  //ms
    
    @NonNull private static final String PREF_NODE_INTERNAL = "internal";
    @NonNull private static final String TAG_DEBUG_LEVEL    = "debugLevel";
    
    //command line options
    @NonNull private static final String CMD_OPT_FSL_DEBUG = "-PExFSLdebug";
    @NonNull private static final String CMD_OPT_CDE_DEBUG = "-PExCDE";
    @NonNull private static final String CMD_OPT_PEX_QUIET_MODE = "-PExQuietMode";
    
    /**
     * This block runs before the field initialisers below it, so debugLevel must stay without an
     * initialiser or it would overwrite the loaded value. The "= 0" on timeStampStarted is
     * harmless only because loadSettings never sets that field.
     */
    static 
    {
        loadSettings();         
    }
    
    /* for measuring */
    private static long timeStampStarted = 0;

    private static long debugLevel;
    

    /** @deprecated use isFSLdebug() instead. This is here for easier use */
    @Deprecated
    public static boolean isDebug() {
        return isFSLdebug();
    }

    /** returns true if PEX Framework Script debugging is on */
    public static boolean isFSLdebug() {
        if ( ( debugLevel & DEBUG_FSL_INTERNAL ) > 0 )
            return true;
        else 
            return false;     
    }
    
    /** detailed debugging information during loading */
    public static boolean isDebugLoadingPrjStatus() {
        // Both bits are required. A level of 16 alone gives false, while 16 | 1024 = 1040 gives
        // true.
        if ( ( debugLevel & (DEBUG_LOADING_PRJ_STATUS_MASK | DEBUG_FSL_INTERNAL) ) == (DEBUG_LOADING_PRJ_STATUS_MASK | DEBUG_FSL_INTERNAL) )
            return true;
        else 
            return false;     
    }
    
    /** detailed debugging information for Clock Diagrams */
    public static boolean isDebugClockDiagramStatus() {
        // The same rule applies here: 32 alone is not enough, but 32 | 1024 = 1056 is.
        if ( ( debugLevel & (DEBUG_CLOCK_DIAGRAM_STATUS | DEBUG_FSL_INTERNAL) ) == (DEBUG_CLOCK_DIAGRAM_STATUS | DEBUG_FSL_INTERNAL) )
            return true;
        else 
            return false;     
    }
    
    /** returns true if Component Data Editor debugging is on */
    public static boolean isCDEdebug() {
        if ( ( debugLevel & (DEBUG_COMPONENT_CDE) ) > 0 )
            return true;
        else 
            return false;     
    }
    
    /** returns current debugging level to provide fine grained analysis of problems */
    public static long getDebugLevel() {
        return debugLevel; 
    }
    
    /**
     * This replaces the whole word in memory only. The value is stored in preferences only when
     * saveSettings is called.
     */
    public static void setDebugLevel(long level) {
        debugLevel = level; 
    }
    
    /** Symbols (BitsSymbols) info is shown in Tooltips and Hints */
    public static boolean isDebugShowSymbolsInHints() {
        if ( ( debugLevel & DEBUG_SHOW_SYMBOLS_IN_HINTS ) > 0 )
            return true;
        else 
            return false;     
    }   
    
    /**
     * This writes the current in-memory level, so bits added from command-line options in
     * loadSettings are persisted as well. A failed flush is only printed, and the in-memory level
     * stays as it is.
     */
    public static void saveSettings() {
        try {
            IEclipsePreferences prefs= PEConfiguration.getPreferenceStorage();
            Preferences envPrefs= prefs.node( PREF_NODE_INTERNAL );
            envPrefs.putLong(TAG_DEBUG_LEVEL, debugLevel);
            envPrefs.flush();
        } catch ( BackingStoreException e ) {
            e.printStackTrace();
        }
    }

    /**
     * called during start of the application
     *  it also handles application arguments - for passing -PExFSLdebug option
     */
    public static void loadSettings() {
        // If the preference storage cannot initialise this early, the level falls back to 0. The
        // command-line options below still apply on top of it.
        try {
            IEclipsePreferences prefs= PEConfiguration.getPreferenceStorage();
            Preferences envPrefs= prefs.node( PREF_NODE_INTERNAL );
            debugLevel= envPrefs.getLong(TAG_DEBUG_LEVEL, DEBUG_DISABLED);
        } catch (ExceptionInInitializerError ex) {
            //dont complain, we are running in early state of app
            debugLevel= DEBUG_DISABLED;
        }        
        
        // handle application arguments and set appropriate bits in debugLevel
        String[] args = Platform.getApplicationArgs();
        int i= 0;
        // Options are matched by prefix, so any argument starting with "-PExFSLdebug" counts. Bits
        // are only ever added here, so an option can never clear a stored flag. The FSL option
        // also switches on CDE debugging.
        while (i < args.length) 
        {
            String arg = args[i++];
            if ( arg.startsWith(CMD_OPT_FSL_DEBUG) )
                debugLevel |= DEBUG_FSL_INTERNAL | DEBUG_COMPONENT_CDE;
            
            if ( arg.startsWith(CMD_OPT_CDE_DEBUG) )
                debugLevel |= DEBUG_COMPONENT_CDE;
            
            if ( arg.startsWith(CMD_OPT_PEX_QUIET_MODE) )
                MessageBoxDialog.setQuietMode();            
        }
    }


    /*******************************************************************************************
     * Logs current time in format {@code [yyyy-MM-dd HH:mm:ss:SSS] }:  
     * Use this method to measure performance. 
     * Any sort of bottle neck operation should be started with call to this method first 
     */
    public static void logCurrentTime( ) 
    {
        // Any non-zero level, even a display-only flag, enables this timing output.
        if ( debugLevel == DEBUG_DISABLED )
            return;
        Calendar cal = Calendar.getInstance( );
        // A new formatter is created on each call because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                      
        // The first call prints a delta of 0. Each call restarts the interval, so calls at 1000 ms
        // and 1250 ms print a delta of 250.
        long delta = 0;
        if ( timeStampStarted > 0 )
            delta = System.currentTimeMillis( ) - timeStampStarted;
        
        System.out.println( "Current time: " + format.format(cal.getTime()) + " delta: " + String.valueOf(delta) + " ms." );
        timeStampStarted = System.currentTimeMillis( );        
    }
    

    /*******************************************************************************************
     * Prints the stack trace of the given throwable; logs it as an error when FSL debugging is on
     */
    public static void printStackTraceForDebug( Throwable ex ) 
    {
        if ( ex != null ) 
        { 
            //print stack trace for user, too - if we are debugging      
            if ( PEDebug.isFSLdebug() )
            {               
                // With FSL debugging on, the error goes to the plug-in log in addition to stderr.
                PEConfigurationActivator.logError( ex );
            }               
            ex.printStackTrace();
            //fails when assertions are enabled
            assert( false ) : ex.getMessage();
        }
    }
}
