/*
 * Works out, in static fields, where this installation's data directory (the system directory) and
 * the shared working directory live, and keeps user overrides in Eclipse preferences. All setup
 * happens once, in the static initializer at the end of the class. It tries a fixed list of
 * candidate system directories and takes the first one that exists. It then derives the working
 * directory from Windows special folders, ALLUSERSPROFILE or the home directory, applies the
 * PE_WORK_DIR override, and calls loadSettings, which may replace both with stored values.
 * AllUsersConfigDirectory is computed last, from the final system directory. setSystemDirectory
 * keeps the Config, Beans, CPUs and Templates paths in step; assigning SystemDirectory directly
 * does not.
 */
package com.lorridor.configuration;

import com.lorridor.configuration.preferences.WorkbenchPreferencePage;
import com.lorridor.ui.progress.UIJobHelper;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.WindowsSpecialFolder;
import com.lorridor.utils.files.UtilsFile;
import com.lorridor.utils.os.OSDetect;
import com.lorridor.utils.runtime.Rap;
import com.lorridor.utils.text.UtilsText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.osgi.service.prefs.BackingStoreException;

public class PEConfiguration 
{
    public static final double RELEASE_TRAIN_VERSION = 7.10;
    
    @NonNull
    public static final String COM_FREESCALE_LORRIDOR_CORE_PLUGIN_ID = "com.freescale.lorridor.core"; //$NON-NLS-1$

    /**
     * Preference keys read by loadSettings and checkForConflictDefaultSystemDirectory and written
     * by saveSettings; the _Default variants store the defaults computed by the installation that
     * last saved.
     */
    @NonNull
    public static final String TAG_SYSTEM_PE_PATH = "localPEpath"; //$NON-NLS-1$
    
    @NonNull
    public static final String TAG_SYSTEM_PE_PATH_DEFAULT = "localPEpath_Default"; //$NON-NLS-1$

    @NonNull
    public static final String TAG_USER_PE_PATH = "UserPEpath"; //$NON-NLS-1$

    @NonNull
    public static final String TAG_USER_PE_PATH_DEFAULT = "UserPEpath_Default"; //$NON-NLS-1$

    /**
     * Written by saveSettings only when a shared repository directory has been set.
     */
    @NonNull
    public static final String TAG_SHARED_REPO_PE_PATH = "SharedRepositoryPath"; //$NON-NLS-1$

    /**
     * Folder name looked for in every candidate location of the system directory search.
     */
    @NonNull
    private static final String DIR_PROCESSOR_EXPERT = "LorriDor"; //$NON-NLS-1$

    @NonNull
    private static final String ENV_PE_WORK_DIR = "PE_WORK_DIR"; //$NON-NLS-1$

    /**
     * Looked up first as an environment variable, then as a Java system property of the same name.
     */
    @NonNull
    private static final String ENV_PE_SYSTEM_DIR = "PE_SYSTEM_DIR"; //$NON-NLS-1$

    @NonNull
    private static final String MCU_FOLDER_NAME = "MCU"; //$NON-NLS-1$

    @NonNull
    private static final String ALLUSERSPROFILE = "ALLUSERSPROFILE"; //$NON-NLS-1$

    @NonNull
    private static final String APPLICATION_DATA = "Application Data"; //$NON-NLS-1$
    
    @NonNull
    protected static final String DIR_REL_DEFAULT_CONFIGS = "Default"; //$NON-NLS-1$
    
    @NonNull
    public static final String DIR_PROCESSOR_EXPERT_SPACE = "Processor Expert"; //$NON-NLS-1$

    @NonNull
    public static final String ConfigRelDirectory = "Config"; //$NON-NLS-1$

    @NonNull
    public static final String ConfigPERelDirectory = "Config"+File.separator+"PE"; //$NON-NLS-1$ //$NON-NLS-2$

    @NonNull
    public static final String CompilerRelDirectory = "Config"+File.separator+"Compiler"; //$NON-NLS-1$ //$NON-NLS-2$

    @NonNull
    public static final String BeansRelDirectory = "Beans"; //$NON-NLS-1$

    @NonNull
    public static final String CPUsRelDirectory = "CPUs"; //$NON-NLS-1$

    @NonNull
    public static final String TemplatesRelDirectory = "Templts"; //$NON-NLS-1$

    @NonNull
    public static final String DriversRelDirectory = "Drivers"; //$NON-NLS-1$
    
    /**
     * Provisional value, formed by appending the folder name directly to the install location
     * path; the static initializer normalizes it and then replaces it through setSystemDirectory.
     */
    @NonNull
    public static String SystemDirectory = 
                Platform.getInstallLocation().getURL().getPath()+DIR_PROCESSOR_EXPERT;
    
    /**
     * This and the next three paths are first built from the provisional value and are rebuilt
     * only when setSystemDirectory receives a different string.
     */
    public static String ConfigDirectory = SystemDirectory + File.separator + ConfigRelDirectory;

    public static String BeansDirectory = SystemDirectory + File.separator + BeansRelDirectory;

    public static String CPUsDirectory = SystemDirectory + File.separator + CPUsRelDirectory;

    public static String TemplatesDirectory = SystemDirectory + File.separator + TemplatesRelDirectory;

    @Deprecated
    public static String HomeDirectory = Platform.getUserLocation().getURL().getFile();  

    @NonNull
    public static final String ALL_PROFILE_SUBDIR = "CWMCU_PE5_00"; //$NON-NLS-1$

    /**
     * Last segment of the folder that detectAllUsersConfig turns into AllUsersConfigDirectory.
     */
    @NonNull
    public static final String PE_CDB_SUBDIR = "PECache"; //$NON-NLS-1$

    /**
     * Relative form, e.g. "Processor Expert/CWMCU_PE5_00" with a "/" separator; it is appended to
     * a profile or application-data root.
     */
    @NonNull
    public static final String UserRelWorkingDirectory = 
        DIR_PROCESSOR_EXPERT_SPACE + File.separator + ALL_PROFILE_SUBDIR; 

    /**
     * Stays empty when no branch of the static initializer applies; paths built from it then start
     * with the separator. These empty-string initializers must stay above the static block, or the
     * block would see null.
     */
    private static String CommonApplicationDataDir = ""; //$NON-NLS-1$

    /**
     * Filled only by detectApplicationDataForAllUsers, from the per-user special folder, and stays
     * empty otherwise.
     */
    protected static String UserApplicationDataDir = ""; //$NON-NLS-1$

    /**
     * Replaced in the static initializer except in its final else branch, where it keeps this
     * relative value unless PE_WORK_DIR or a stored preference overrides it.
     */
    public static String UserWorkingDirectory = UserRelWorkingDirectory;
    
    @Nullable
    private static String SharedRepositoryDirectory = null;

    /**
     * Assigned once, as the very last step of the static initializer, because it hashes the final
     * SystemDirectory after preferences have been applied.
     */
    @NonNull
    public static final String AllUsersConfigDirectory;
    
    /**
     * Records only that PE_WORK_DIR was set at class load; a stored preference applied afterwards
     * by loadSettings can still replace that directory.
     */
    public static boolean customUserWorkDir = false; 

    /**
     * Captured after the directory search but before preferences are applied, so it always
     * reflects this installation. loadSettings compares against it, and saveSettings stores it.
     */
    private static String defaultSystemDirectory;

    /**
     * Captured before the PE_WORK_DIR override and before preferences are applied.
     */
    private static String defaultUserWorkingDirectory;

    // name of the application data folder below the ALLUSERSPROFILE directory
    private static String applicationDataFolder = APPLICATION_DATA; 

    @NonNull
    private static final String SYSTEM_PROPERTY_USER_HOME = "user.home"; //$NON-NLS-1$

    /**
     * Returns true only on Windows, when the common application-data lookup yields a non-empty
     * path. The per-user path is recorded whenever its own lookup succeeds, whatever the result.
     * On other systems, or when no special-folder helper is available, neither field is touched.
     */
    public static boolean detectApplicationDataForAllUsers()
    {
        if (OSDetect.isWindows())
        {
            boolean flag = false;
            WindowsSpecialFolder fldrs = WindowsSpecialFolder.getDefault(SystemDirectory);
            if(fldrs!=null)
            {
                // CSIDL_COMMON_APPDATA | CSIDL_FLAG_CREATE
                String path = fldrs.getSpecialFolderPath(0, 16419, false);
                if(path!=null&&!"".equals(path)) //$NON-NLS-1$
                {
                    CommonApplicationDataDir = path;
                    flag = true;
                }
                // CSIDL_APPDATA | CSIDL_FLAG_CREATE
                path = fldrs.getSpecialFolderPath(0, 16410, false);
                if(path!=null&&!"".equals(path)) //$NON-NLS-1$
                    UserApplicationDataDir = path;
                return flag;
            }
        }
        return false;
    }
    
    public static String getApplicationDataForAllUsers(){
        return CommonApplicationDataDir;
    }
    
    public static String getUserHomeDirectory(){
        return System.getProperty(SYSTEM_PROPERTY_USER_HOME);
    }

    /**
     * Null and identical strings (compared case-sensitively) are ignored. Otherwise the four
     * derived paths are rebuilt, e.g. "/opt/LorriDor" gives ConfigDirectory "/opt/LorriDor/Config"
     * with a "/" separator. Preferences are not saved here and AllUsersConfigDirectory is not
     * recomputed.
     */
    public static void setSystemDirectory(String SystemDirectory)
    {
        if (SystemDirectory == null) 
            return;
        if(SystemDirectory.equals(PEConfiguration.SystemDirectory)) return;
        PEConfiguration.SystemDirectory = SystemDirectory;
        ConfigDirectory = SystemDirectory + File.separator + ConfigRelDirectory;
        BeansDirectory = SystemDirectory + File.separator + BeansRelDirectory;
        CPUsDirectory = SystemDirectory + File.separator + CPUsRelDirectory;
        TemplatesDirectory = SystemDirectory + File.separator + TemplatesRelDirectory;
    }
    
    /**
     * Creates baseDir and, if it then exists, a subfolder named after the hex hash of
     * SystemDirectory, so each installation path gets its own folder; for example, a hash of -1
     * gives "ffffffff". If baseDir cannot be created, baseDir itself is returned.
     */
    private static String detectAllUsersConfig(String baseDir)
    {
            File dir = new File(baseDir);
            if(!dir.exists()) dir.mkdirs();
            if(!dir.exists()) return baseDir;
            String systemDirHash = Integer.toHexString(SystemDirectory.hashCode());
            String newBaseDir = baseDir+File.separator+systemDirHash;
            File newDir = new File(newBaseDir);
            
            if(!newDir.exists())
            {
                newDir.mkdirs();
                try{
                    // Only on first creation, a sibling "<hash>.inf" file is written holding the
                    // system directory string in the platform charset, which records which path
                    // produced the hash. Write errors are ignored, and the hashed path is returned
                    // either way.
                    try (FileOutputStream ous = new FileOutputStream(newBaseDir+".inf")) { //$NON-NLS-1$
                        ous.write(SystemDirectory.getBytes());
                        ous.flush();
                    }
                }
                catch(IOException e){}
            }
            return newBaseDir;
    }
    
    /**
     * Null and unchanged values are ignored, so the field never becomes null. customUserWorkDir is
     * not changed here.
     */
    public static void setUserWorkingDirectory(String userWorkingDirectory)
    {
        if (userWorkingDirectory == null) 
            return;
        if(UserWorkingDirectory.equals(userWorkingDirectory)) return;
        UserWorkingDirectory = userWorkingDirectory;
    }
    
    /**
     * Builds the directory under the common application-data root, e.g. root "C:\ProgramData" and
     * subdir "X" give "C:\ProgramData\Processor Expert\X". It relies on the static initializer
     * having filled that root.
     */
    public static void setUserWorkingDirectoryRel(String userDataPathSubDir)
    {
        if(userDataPathSubDir==null) return;
        setUserWorkingDirectory(CommonApplicationDataDir+File.separator+
                                DIR_PROCESSOR_EXPERT_SPACE+File.separator+userDataPathSubDir);
    }
    
    public static void setSharedRepositoryDirectory(@NonNull String shrdRepositoryDirectory)
    {
        // With assertions enabled a second call fails; without them it overwrites. The value is
        // persisted only by a later saveSettings.
        assert SharedRepositoryDirectory==null;
        SharedRepositoryDirectory = shrdRepositoryDirectory;
    }
    
    @Nullable
    public static String getSharedRepositoryDirectory()
    {
        return SharedRepositoryDirectory;
    }

    public static String getSystemDirectory()
    {
        return SystemDirectory;
    }

    public static String getUserWorkingDirectory()
    {
        return UserWorkingDirectory;
    }

    public static String getDefaultSystemDirectory()
    {
        return defaultSystemDirectory;
    }

    public static String getDefaultUserWorkingDirectory()
    {
        return defaultUserWorkingDirectory;
    }

    public static String getAllUsersConfigDirectory()
    {
        return AllUsersConfigDirectory;
    }

    /**
     * The system path is stored workspace-relative and is expanded back here; the user path is
     * stored as-is. A missing key returns the default, so nothing changes. A stored value equal to
     * the default, or an empty one, is not applied either, which leaves a PE_WORK_DIR override in
     * place, while a different stored user path replaces it.
     */
    public static void loadSettings()
    {
        IEclipsePreferences prefs = getPreferenceStorage();
        String storedSysDir = UtilsFile.getFullWorkspacePath
                            (prefs.get(TAG_SYSTEM_PE_PATH, defaultSystemDirectory));
        String storedUserDir = prefs.get(TAG_USER_PE_PATH, defaultUserWorkingDirectory);
        if(!defaultSystemDirectory.equals(storedSysDir))
            if(!UtilsText.isEmpty(storedSysDir))
                setSystemDirectory(storedSysDir);
        if(!defaultUserWorkingDirectory.equals(storedUserDir))
            if(!UtilsText.isEmpty(storedUserDir))
                setUserWorkingDirectory(storedUserDir);
        // When Rap.isActive() is true the conflict check is skipped entirely, so no console
        // output, path reset or dialog job can come from it.
        if(!Rap.isActive())
            checkForConflictDefaultSystemDirectory(prefs);                
    }

    /**
     * Writes the current and default paths under separate keys, so that a later start by a
     * different installation can tell that the stored system path was another installation's
     * default. A null shared repository leaves any previously stored key untouched. A flush
     * failure is only printed.
     */
    public static void saveSettings()
    {
        IEclipsePreferences prefs = getPreferenceStorage();
        prefs.put(TAG_SYSTEM_PE_PATH, 
            UtilsFile.getWorkspaceRelativePath(SystemDirectory));
        prefs.put(TAG_USER_PE_PATH, UserWorkingDirectory);
        String locSharedRepositoryDirectory = SharedRepositoryDirectory;
        if(locSharedRepositoryDirectory!=null)
            prefs.put(TAG_SHARED_REPO_PE_PATH, SharedRepositoryDirectory);
        
        prefs.put(TAG_SYSTEM_PE_PATH_DEFAULT, defaultSystemDirectory);
        prefs.put(TAG_USER_PE_PATH_DEFAULT, defaultUserWorkingDirectory);
        try {
            prefs.flush();
        } catch (BackingStoreException e1) {
            e1.printStackTrace();
        }
        
    }

    /**
     * Acts only when the stored system path equals the stored default (ignoring case) and that
     * default differs from this installation's default. Example: both stored keys hold
     * "/a/LorriDor" and this install's default is "/b/LorriDor".
     */
    private static void checkForConflictDefaultSystemDirectory(IEclipsePreferences prefs)
    {
        String storedDefaultSystemDir = UtilsFile.getFullWorkspacePath
                        (  prefs.get(TAG_SYSTEM_PE_PATH_DEFAULT, defaultSystemDirectory)  );
        String storedSysDir = UtilsFile.getFullWorkspacePath
        (  prefs.get(TAG_SYSTEM_PE_PATH, defaultSystemDirectory)  );
        if(storedDefaultSystemDir!=null)
        {
            if(storedDefaultSystemDir.equalsIgnoreCase( storedSysDir ))
            {
                if(!storedDefaultSystemDir.equalsIgnoreCase(defaultSystemDirectory))
                {
                    @SuppressWarnings( "nls" )
                    final String msg = "Workspace is configured to use another installation of Processor Expert. "
                        + "Probably sharing one workspace between more installations. \n- {0} \n- {1}"; //$NON-NLS-1$
                    System.out.println(MessageFormat.format(msg, storedDefaultSystemDir, getDefaultSystemDirectory())  );
                    // This is the path loadSettings has just applied from preferences, i.e. the
                    // other installation's directory.
                    File f = new File(getSystemDirectory());
                    // If that directory is gone, the code switches silently to this installation's
                    // default when it exists, and does nothing when it does not. Either way it
                    // returns without showing a dialog.
                    if(!f.exists())
                    {
                        File fDefaulSysDir = new File(getDefaultSystemDirectory());
                        if(fDefaulSysDir.exists())
                        {                    
                            @SuppressWarnings( "nls" )
                            final String msg2 = "Workspace is configured to use another not existing installation of Processor Expert. " +
                            "Probably workspace used with removed Processor Expert installation. Switched to the default directory. \n- {0} \n- {1}"; //$NON-NLS-1$
                            System.out.println(MessageFormat.format(msg2, storedDefaultSystemDir, getDefaultSystemDirectory())  );
                            setSystemDirectory(getDefaultSystemDirectory());
                            PEConfiguration.saveSettings();
                        }
                        return;
                    }
                    // The dialog runs later in a UI job, so loadSettings returns before the user
                    // answers. The Shell uses Display.getCurrent(), which relies on the job
                    // running on the UI thread.
                    UIJobHelper.runUIJobSystem(
                                    new Runnable() { 
                                    @Override
                                    public void run(){
                                        Shell shell = new Shell(Display.getCurrent());
                                        @SuppressWarnings( "nls" )
                                        final String msg3 = "Current workspace is configured to use data from another installation of LorriDor. Do you want to fix the problem automatically (use default path, restart eclipse) or manualy? \nPreferences: {0} \nDefault: {1}"; //$NON-NLS-1$
                                        MessageDialog dlg = new MessageDialog(shell, "Warning", null,
                                            MessageFormat.format(msg3, storedDefaultSystemDir, PEConfiguration.getDefaultSystemDirectory()),
                                            MessageDialog.WARNING,
                                            new String[] { "Automatically", "Manually"  },
                                            0); //$NON-NLS-1$
                                        int result = dlg.open(); 
                                        // Button 0 resets to this installation's default, saves,
                                        // and restarts the workbench when one is available.
                                        if(result==0)
                                        {
                                            PEConfiguration.setSystemDirectory(PEConfiguration.defaultSystemDirectory);
                                            PEConfiguration.saveSettings();
                                            IWorkbench workbench = PlatformUI.getWorkbench();
                                            if(workbench!=null) WorkbenchPreferencePage.restartWorkbenchInUIJob(workbench);
                                        }
                                        // Button 1 opens the preference page by id and saves
                                        // whatever values are current once that dialog closes. Any
                                        // other return value leaves the settings untouched.
                                        if(result==1)
                                        {
                                            PreferenceDialog pref = PreferencesUtil.createPreferenceDialogOn(shell, "com.lorridor.core.client.page", null, null); //$NON-NLS-1$
                                            if (pref != null) 
                                                pref.open();  
                                            PEConfiguration.saveSettings();                                    
                                        }
                                        // The temporary shell is disposed in every outcome.
                                        shell.dispose();
                                    }
                    });
                }
            }
        }
    }
    
    /**
     * Creates a new instance-scope node on every call; both loading and saving use it, so the
     * stored paths are per workspace.
     */
    public static IEclipsePreferences getPreferenceStorage()
    {
        return new InstanceScope()
                        .getNode(COM_FREESCALE_LORRIDOR_CORE_PLUGIN_ID);
    }    
    
    static
    {        
        Location location = Platform.getInstallLocation();
        String loc = location.getURL().getPath();
        SystemDirectory = new Path(SystemDirectory).toString();
        List<String> searchExpertDir = new ArrayList<String>();
        // Candidate order is: PE_SYSTEM_DIR, MCU_TOOLS_HOME/LorriDor, a sibling of the
        // configuration location, inside the install location, then install-parent/MCU/LorriDor
        // and install-parent/LorriDor. Only the first two are checked for existence before being
        // added.
        String customSysDir = System.getenv(ENV_PE_SYSTEM_DIR);
        if(customSysDir==null)
        {
            customSysDir = System.getProperty(ENV_PE_SYSTEM_DIR);
        }
        
        if(customSysDir!=null)
        {
            File f = new File(customSysDir);
            if(f.exists())
            {
                try {
                    searchExpertDir.add(f.getCanonicalPath());
                } catch (IOException e) {
                    e.printStackTrace();
                    searchExpertDir.add(f.getAbsolutePath());
                }             
            }
        }

        String MCU_TOOLS_HOME = System.getenv("MCU_TOOLS_HOME"); //$NON-NLS-1$
        // LorriDor directory below MCU_TOOLS_HOME
        if((MCU_TOOLS_HOME!=null)&&(!"".equals(MCU_TOOLS_HOME))) //$NON-NLS-1$
        {
            File f = new File(MCU_TOOLS_HOME+File.separator+DIR_PROCESSOR_EXPERT);
            if(f.exists())
            {
                try {
                    // When canonicalization fails, the install-parent/MCU/LorriDor candidate is
                    // added in its place.
                    searchExpertDir.add(f.getCanonicalPath());
                } catch (IOException e) {
                    e.printStackTrace();
                    IPath path = new Path(loc);
                    // Getting parent of the install location
                    path = path.removeLastSegments(1);
                    // Adding MCU folder (maybe not always exists)
                    path = path.append(MCU_FOLDER_NAME);                
                    path = path.append(DIR_PROCESSOR_EXPERT);
                    searchExpertDir.add(path.toString());
                }
            }
        }

        IPath path = new Path(loc);
        
        // LorriDor directory next to the configuration location
        Location configLoc = Platform.getConfigurationLocation();
        if(configLoc!=null)
        {
            String configLocStr = configLoc.getURL().getPath();
            // The configuration location's last segment is replaced, so a location
            // "/opt/ide/configuration/" yields "/opt/ide/LorriDor".
            searchExpertDir.add(new Path(configLocStr).removeLastSegments(1).append(DIR_PROCESSOR_EXPERT)
                    .toString());
        }

        // LorriDor directory inside the install location
        searchExpertDir.add(path.append(DIR_PROCESSOR_EXPERT).toString());
        
        // Adding MCU folder (maybe not always exist)
        searchExpertDir.add(path.removeLastSegments(1).append(MCU_FOLDER_NAME)
                                .append(DIR_PROCESSOR_EXPERT).toString());
        
        
        // Adding LorriDor directory
        searchExpertDir.add(path.removeLastSegments(1)
                        .append(DIR_PROCESSOR_EXPERT).toString());
        
        boolean found = false;
        
        // Checking every added path for existence    
        for( String testedPath : searchExpertDir)
        {
            File f = new File(testedPath);
            // The break makes the earliest existing candidate win.
            if(f.exists())
            {
                found = true;
                setSystemDirectory(new Path(testedPath).toOSString());
                break;
            }
        }
        // If no candidate exists, install-parent/LorriDor is used anyway.
        if(!found)
        {
            path = new Path(loc);
            path = path.removeLastSegments(1);                
            path = path.append(DIR_PROCESSOR_EXPERT);                
            setSystemDirectory(path.toOSString());
        }
        
        defaultSystemDirectory = SystemDirectory;
        
        String allUsersProfile = System.getenv(ALLUSERSPROFILE);
        
        // The working directory root is chosen in priority order: Windows special folder,
        // ALLUSERSPROFILE, the home directory on Unix or Mac, and otherwise none.
        if(detectApplicationDataForAllUsers())
        {
            // Getting AllUsers config directory from the Windows special folders
            UserWorkingDirectory = CommonApplicationDataDir+File.separator+UserRelWorkingDirectory;
        }
        else if(allUsersProfile!=null)
        {
            // Getting AllUsers config directory from environment variable
            CommonApplicationDataDir = allUsersProfile;
            UserWorkingDirectory = allUsersProfile+File.separator+UserRelWorkingDirectory;
            File dir = new File(UserWorkingDirectory); 
            // If the direct profile path is missing, both the working directory and the common
            // root move below the application-data folder, e.g. "<profile>\Application
            // Data\Processor Expert\CWMCU_PE5_00".
            if(!dir.exists())
            {
                // Falling back to the application data folder below the profile
                UserWorkingDirectory = allUsersProfile+File.separator+
                            applicationDataFolder+File.separator+UserRelWorkingDirectory; 
                CommonApplicationDataDir = allUsersProfile+File.separator+applicationDataFolder;
            }
        }
        else if(OSDetect.isUnix()||OSDetect.isMac())
        {
            // Getting AllUsers config directory for linux or mac
            CommonApplicationDataDir = new File(System.getProperty(SYSTEM_PROPERTY_USER_HOME)).getAbsolutePath();
            File usrWorkDir = new File(System.getProperty(SYSTEM_PROPERTY_USER_HOME)
                                        +File.separator+DIR_PROCESSOR_EXPERT_SPACE
                                        +File.separator+ALL_PROFILE_SUBDIR);
            // The directory is created eagerly; a SecurityException is printed and the path is
            // still used.
            try{
                usrWorkDir.mkdirs();
            }
            catch(SecurityException ex){ex.printStackTrace();}
            UserWorkingDirectory = usrWorkDir.getAbsolutePath();
        }
        else
        {
            System.out.println("Cannot get env. variable ALLUSERSPROFILE"); //$NON-NLS-1$
        }
        
        
        // The default is recorded before the PE_WORK_DIR override, so loadSettings and
        // saveSettings see the computed location.
        defaultUserWorkingDirectory = UserWorkingDirectory;
        String customUserWorkingDir = System.getenv(ENV_PE_WORK_DIR);
        if(customUserWorkingDir!=null)
        {
            setUserWorkingDirectory(customUserWorkingDir);            
            customUserWorkDir = true;
        }        
        // Preferences are applied only after both defaults exist, since loadSettings compares
        // against them.
        loadSettings();  
      
        AllUsersConfigDirectory = detectAllUsersConfig(CommonApplicationDataDir+File.separator+
                                        DIR_PROCESSOR_EXPERT_SPACE+File.separator+PE_CDB_SUBDIR);
                        
    }

}
