/*
 * Checks the configuration plug-in inside a running workbench: that its activator writes to the
 * platform log, that the installation folders come from the PE_SYSTEM_DIR and PE_WORK_DIR
 * environment variables or the user's home, and that products contributed by other plug-ins are
 * registered. The expected values are computed here from the environment and system properties and
 * are compared with what PEConfiguration reports, creates on disk and stores in its preferences.
 */
package com.lorridor.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorridor.configuration.repositories.AComponentRepositoryDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class PEConfigurationTest
{
    @Test
    public void activatorStartsAndLogsToTheWorkspaceLog() throws Exception
    {
        // ACTIVE means the activator's start has finished before the tests run.
        assertEquals(Bundle.ACTIVE, Platform.getBundle(PEConfigurationActivator.PLUGIN_ID).getState());
        // A random marker tells this run's entries apart from entries of earlier runs that may
        // already be in the log file.
        String marker = "marker " + UUID.randomUUID();
        PEConfigurationActivator.logAppend(IStatus.WARNING, marker);
        PEConfigurationActivator.logError(new IllegalStateException(marker + " error"));
        // The log is read whole; it must hold the warning text and the exception's class name
        // followed by its message.
        String log = new String(Files.readAllBytes(Platform.getLogFileLocation().toFile().toPath()));
        assertTrue(log.contains(marker));
        assertTrue(log.contains("java.lang.IllegalStateException: " + marker + " error"));
    }

    @Test
    public void installationPathsAreFoundAndSaved() throws Exception
    {
        // The canonical path is used so the comparison doesn't depend on links or relative parts
        // in the variable's value.
        String systemDir = new File(System.getenv("PE_SYSTEM_DIR")).getCanonicalPath();
        assertEquals(systemDir, PEConfiguration.getSystemDirectory());
        assertEquals(systemDir + File.separator + "Config", PEConfiguration.ConfigDirectory);
        String home = System.getProperty("user.home");
        // PE_WORK_DIR overrides the working directory; without it, the expected folder is
        // UserRelWorkingDirectory under the user's home.
        String workDir = System.getenv("PE_WORK_DIR") != null ? System.getenv("PE_WORK_DIR")
                : home + File.separator + PEConfiguration.UserRelWorkingDirectory;
        assertEquals(workDir, PEConfiguration.getUserWorkingDirectory());
        assertTrue(new File(PEConfiguration.getDefaultUserWorkingDirectory()).isDirectory());

        // The cache folder is named by the hexadecimal hash code of the system directory path: a
        // hash of 255 gives ff, and a negative hash gives eight digits, such as ffffffff for -1.
        String cache = home + File.separator + PEConfiguration.DIR_PROCESSOR_EXPERT_SPACE + File.separator
                + PEConfiguration.PE_CDB_SUBDIR + File.separator + Integer.toHexString(systemDir.hashCode());
        assertEquals(cache, PEConfiguration.getAllUsersConfigDirectory());
        assertTrue(new File(cache).isDirectory());
        // The .inf file beside the cache folder holds exactly the system directory path, with no
        // line ending.
        assertEquals(systemDir, new String(Files.readAllBytes(new File(cache + ".inf").toPath())));

        // After saving, the current and default system keys both hold the system directory, and
        // the user key holds the working directory.
        PEConfiguration.saveSettings();
        IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
        assertEquals(systemDir, prefs.get(PEConfiguration.TAG_SYSTEM_PE_PATH, null));
        assertEquals(systemDir, prefs.get(PEConfiguration.TAG_SYSTEM_PE_PATH_DEFAULT, null));
        assertEquals(workDir, prefs.get(PEConfiguration.TAG_USER_PE_PATH, null));
    }

    @Test
    public void productsOfOtherPluginsAreRegistered()
    {
        List<String> products = new ArrayList<String>();
        for (PEProduct p : PEProductConfiguration.getRegisteredProducts())
            products.add(p.getProductId() + "=" + p.getProductName());
        // The list's text is the failure message, so a failure shows which products were found.
        assertTrue(products.toString(), products.contains("com.lorridor.test.productA=Test Product A"));

        // An empty version list is valid. A non-empty list is valid when at least one entry is a
        // registered product id: other alone is rejected, but other together with productA passes.
        assertTrue(AComponentRepositoryDescriptor.isProductVersionsValid(Collections.<String>emptyList()));
        assertTrue(AComponentRepositoryDescriptor.isProductVersionsValid(Arrays.asList("other", "com.lorridor.test.productA")));
        assertFalse(AComponentRepositoryDescriptor.isProductVersionsValid(Arrays.asList("other")));
    }
}
