/*
 * Checks how loadSettings reacts when the stored current and default system paths both name a
 * folder other than this installation. storeOtherInstallation writes both keys and loadSettings is
 * called. One test expects a missing folder to be replaced by the default without asking. The
 * other expects an existing folder to be kept while a Warning window appears. Widget work goes
 * through TestRunner.ui, which runs it on the UI thread, and waitForShell polls for windows that
 * open asynchronously. The @After method restores this installation's directory, so later test
 * classes start from the default.
 */
package com.lorridor.configuration;

import static com.lorridor.configuration.TestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorridor.configuration.preferences.WorkbenchPreferencePage;

import java.nio.file.Files;
import java.util.function.Predicate;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * A workspace whose stored default system directory is another installation's.
 */
public class ConflictCheckTest
{
    /**
     * Runs after each test and saves the default directory, so the other folder a test stored
     * doesn't leak into the preference store that later test classes read.
     */
    @After
    public void useThisInstallation()
    {
        PEConfiguration.setSystemDirectory(PEConfiguration.getDefaultSystemDirectory());
        PEConfiguration.saveSettings();
    }

    /**
     * Writes only to the in-memory preference node without saving; the next loadSettings reads
     * these values.
     */
    static void storeOtherInstallation(String dir)
    {
        IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
        prefs.put(PEConfiguration.TAG_SYSTEM_PE_PATH, dir);
        prefs.put(PEConfiguration.TAG_SYSTEM_PE_PATH_DEFAULT, dir);
    }

    /**
     * Polls up to 200 times with 100 ms pauses, about 20 seconds, for a visible, undisposed shell
     * that matches the predicate. Each scan runs on the UI thread, while the sleep runs on the
     * calling thread, so the UI thread stays free to open the window. Throws AssertionError when
     * no such shell turns up.
     */
    static Shell waitForShell(Predicate<Shell> wanted) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            Shell found = ui(() -> {
                for (Shell s : Display.getCurrent().getShells())
                    if (!s.isDisposed() && s.isVisible() && wanted.test(s))
                        return s;
                return null;
            });
            if (found != null)
                return found;
            Thread.sleep(100);
        }
        throw new AssertionError("no such window");
    }

    /**
     * Depth-first search of the control tree for a Button whose text equals the given one; returns
     * the first match, or null when none is found. On a match the recursive call is made a second
     * time to return it.
     */
    static Button button(Control control, String text)
    {
        if (control instanceof Button && text.equals(((Button) control).getText()))
            return (Button) control;
        if (control instanceof org.eclipse.swt.widgets.Composite)
            for (Control c : ((org.eclipse.swt.widgets.Composite) control).getChildren())
                if (button(c, text) != null)
                    return button(c, text);
        return null;
    }

    /**
     * The folder does not exist, so after loading both the in-memory directory and the stored key
     * must equal the default.
     */
    @Test
    public void aRemovedInstallationIsReplacedByTheDefaultSilently()
    {
        storeOtherInstallation("/removed/installation/LorriDor");
        PEConfiguration.loadSettings();
        assertEquals(PEConfiguration.getDefaultSystemDirectory(), PEConfiguration.getSystemDirectory());
        assertEquals(PEConfiguration.getDefaultSystemDirectory(),
                PEConfiguration.getPreferenceStorage().get(PEConfiguration.TAG_SYSTEM_PE_PATH, null));
    }

    @Test
    public void anotherInstallationAsksAndManuallyOpensThePathsPage() throws Exception
    {
        // Unlike the previous test, the folder really exists, which is what keeps it from being
        // replaced by the default.
        String other = Files.createTempDirectory("other").toFile().getCanonicalPath();
        storeOtherInstallation(other);
        PEConfiguration.loadSettings();
        assertEquals(other, PEConfiguration.getSystemDirectory());

        // Matched by title only, so this test expects no other visible window titled Warning.
        Shell question = waitForShell(s -> "Warning".equals(s.getText()));
        ui(() -> {
            // Sends a Selection event straight to the button's listeners, which has the effect of
            // a click without mouse input.
            button(question, "Manually").notifyListeners(SWT.Selection, new Event());
            return null;
        });
        // A JFace window stores itself as its shell's data, which is how the preference dialog's
        // shell is told apart from the others.
        Shell preferences = waitForShell(s -> s.getData() instanceof PreferenceDialog);
        ui(() -> {
            PreferenceDialog dialog = (PreferenceDialog) preferences.getData();
            assertTrue(dialog.getSelectedPage() instanceof WorkbenchPreferencePage);
            return dialog.close();
        });
        // The question's job saves the settings once the page is closed.
        ui(() -> null);
        // The stored path is still the other folder, so choosing Manually and closing the page
        // keeps that choice instead of resetting it.
        assertEquals(other, PEConfiguration.getPreferenceStorage().get(PEConfiguration.TAG_SYSTEM_PE_PATH, null));
    }
}
