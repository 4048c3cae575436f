/*
 * Drives the repository preference pages in a live workbench. Tests open the pages by id without
 * blocking, change the page's static working copy temporaryDescriptors and its viewer, and call
 * performOk or performDefaults directly instead of clicking buttons. performOk moves the working
 * copy into ComponentRepositoriesConfiguration and the Repositories preference node, and fires
 * change events. The duplicate, validity and system-directory checks used by the add and edit
 * dialogs are static and are called without a page. Widget work runs inside TestRunner.ui;
 * temporary folders and user descriptors come from helpers in
 * ComponentRepositoriesConfigurationTest.
 */
package com.lorridor.configuration.preferences;

import static com.lorridor.configuration.TestRunner.ui;
import static com.lorridor.configuration.repositories.ComponentRepositoriesConfigurationTest.find;
import static com.lorridor.configuration.repositories.ComponentRepositoriesConfigurationTest.repositoryNode;
import static com.lorridor.configuration.repositories.ComponentRepositoriesConfigurationTest.tempDir;
import static com.lorridor.configuration.repositories.ComponentRepositoriesConfigurationTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.configuration.preferences.WorkbenchPreferencePage.UniquenessResult;
import com.lorridor.configuration.repositories.ComponentRepositoriesConfiguration;
import com.lorridor.configuration.repositories.IComponentRepositoryDescriptor;
import com.lorridor.configuration.repositories.IRepositoryDescriptorChangeListener;
import com.lorridor.configuration.repositories.LocalComponentRepositoryDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

public class WorkbenchPreferencePageTest
{
    /**
     * Returns the dialog while it is still open, so callers must close it. It creates widgets, so
     * it has to be called on the UI thread.
     */
    static PreferenceDialog open(String pageId)
    {
        // The working copy is taken when the page's class loads and each time a page closes.
        WorkbenchPreferencePage.initializeTemporaryDescriptors();
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), pageId, null, null);
        // Without this, open would run the dialog's event loop until the dialog closed, and the
        // test could not go on.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    @Test
    public void bothPagesOpenByTheirIdsAndListTheRepositoriesWithTheErrorIcon() throws Exception
    {
        ui(() -> {
            Image icon;
            // The parent page and the client page are opened one after the other; the parent page
            // is closed before the client page is opened.
            PreferenceDialog top = open("com.lorridor.core.page");
            assertTrue(top.getSelectedPage() instanceof PEPreferencePage);
            top.close();
            PreferenceDialog dialog = open("com.lorridor.core.client.page");
            try
            {
                WorkbenchPreferencePage page = (WorkbenchPreferencePage) dialog.getSelectedPage();
                assertEquals(PEConfiguration.SystemDirectory, page.systemDirectoryPE.getStringValue());
                List<String> rows = new ArrayList<String>();
                // Each row is written as its first column's text followed by [x] or [ ] for its
                // checkbox, as in Predefined Components [x].
                for (TableItem item : page.viewer.getTable().getItems())
                    rows.add(item.getText(0) + (item.getChecked() ? " [x]" : " [ ]"));
                assertTrue(rows.toString(), rows.contains("Predefined Components [x]"));
                // One row per registered descriptor, so the freshly taken working copy matches the
                // configuration.
                assertEquals(ComponentRepositoriesConfiguration.getRepositoryDescriptors().size(), rows.size());

                // An enabled repository whose folder is missing gets the error icon: one image,
                // kept across refreshes and disposed with the page.
                LocalComponentRepositoryDescriptor gone = user("Gone", new File(tempDir(), "missing"), "gone-id");
                // The descriptor is added to the working copy only; refresh makes the viewer show
                // it.
                WorkbenchPreferencePage.temporaryDescriptors.add(gone);
                page.viewer.refresh();
                // The error icon sits in column 1.
                icon = ((TableItem) page.viewer.testFindItem(gone)).getImage(1);
                assertNotNull(icon);
                page.viewer.refresh();
                // assertSame rather than assertEquals: the second refresh must reuse the same
                // Image, not create another one that would need disposing too.
                assertSame(icon, ((TableItem) page.viewer.testFindItem(gone)).getImage(1));
            }
            finally
            {
                dialog.close();
            }
            // Checked after the dialog is closed: closing the page disposes the icon.
            assertTrue(icon.isDisposed());
            return null;
        });
    }

    /**
     * The steps work on one open page and build on each other: add then OK, uncheck then OK,
     * restore defaults then OK.
     */
    @Test
    public void okSavesTheRepositoriesAndTheirCheckboxesAndRestoreDefaultsThenOkRemovesTheUserOnes() throws Exception
    {
        File dir = tempDir();
        List<String> events = new ArrayList<String>();
        // Records each change as type and id, for example REPOSITORY_UPDATED added-id.
        IRepositoryDescriptorChangeListener listener = e -> events.add(e.getChangeType() + " " + e.getRepositoryDescriptor().getId());
        ui(() -> {
            PreferenceDialog dialog = open("com.lorridor.core.client.page");
            try
            {
                WorkbenchPreferencePage page = (WorkbenchPreferencePage) dialog.getSelectedPage();
                WorkbenchPreferencePage.temporaryDescriptors.add(user("Added", dir, "added-id"));
                page.viewer.refresh();
                // OK copies the added descriptor into the configuration and creates a Repositories
                // node named by its id.
                assertTrue(page.performOk());
                assertEquals("Added", find("added-id").getName());
                assertTrue(PEConfiguration.getPreferenceStorage().node("Repositories").nodeExists("added-id"));

                // The checkbox changes the working copy only; the next OK stores it and fires it.
                ComponentRepositoriesConfiguration.addListener(listener);
                // Only the working copy changes, as the next assertion shows. The listener was
                // added after the first OK, so it sees only the events from here on.
                WorkbenchPreferencePage.findTemporaryDescriptorById("added-id").setEnabled(false);
                assertTrue(find("added-id").isEnabled());
                assertTrue(page.performOk());
                assertEquals("false", repositoryNode("added-id").get("Enabled", null));
                // Exactly one event: the second OK reports an update for the unchecked repository
                // and nothing for the repositories that did not change.
                assertEquals("[REPOSITORY_UPDATED added-id]", events.toString());

                // Restore defaults drops the user repository from the working copy and leaves the
                // predefined one checked; only the following OK applies this to the configuration.
                page.performDefaults();
                assertNull(WorkbenchPreferencePage.findTemporaryDescriptorById("added-id"));
                IComponentRepositoryDescriptor predefined = WorkbenchPreferencePage.findTemporaryDescriptorById("PredefinedRepository");
                assertTrue(page.viewer.getChecked(predefined));
                assertTrue(page.performOk());
            }
            finally
            {
                // Removed before the dialog closes so that later tests don't add to this list; the
                // removal event from the last OK has already been recorded.
                ComponentRepositoriesConfiguration.removeListener(listener);
                dialog.close();
            }
            return null;
        });
        // Removing a repository fires REPOSITORY_REMOVED and deletes its preference node, but
        // leaves its folder on disk.
        assertTrue(events.toString(), events.contains("REPOSITORY_REMOVED added-id"));
        assertNull(find("added-id"));
        assertFalse(PEConfiguration.getPreferenceStorage().node("Repositories").nodeExists("added-id"));
        assertTrue(dir.isDirectory());
    }

    /**
     * No page is opened: the checks read the static working copy directly, so the descriptor added
     * here is taken out again in finally.
     */
    @Test
    public void uniquenessValidityAndSystemDirectoryChecksOfTheDialogs() throws Exception
    {
        File dir = tempDir();
        File other = tempDir();
        LocalComponentRepositoryDescriptor taken = user("Taken", dir, "taken-id");
        WorkbenchPreferencePage.temporaryDescriptors.add(taken);
        try
        {
            // Duplicates in the working copy are reported by name, by URL, or by both at once.
            assertEquals(UniquenessResult.NAME_DUPLICITY, WorkbenchPreferencePage.getUniquenessCheckResult(user("Taken", other, "n"), null));
            assertEquals(UniquenessResult.URL_DUPLICITY, WorkbenchPreferencePage.getUniquenessCheckResult(user("Free", dir, "n"), null));
            assertEquals(UniquenessResult.DOUBLE_DUPLICITY, WorkbenchPreferencePage.getUniquenessCheckResult(user("Taken", dir, "n"), null));
            // Same name and URL as Taken but with Taken's id: no duplicate, because an entry isn't
            // compared with itself.
            assertEquals(UniquenessResult.NO_DUPLICITY, WorkbenchPreferencePage.getUniquenessCheckResult(user("Taken", dir, "taken-id"), null));
            // A second argument with the same name and URL as the candidate clears the name clash
            // that the first case reports.
            assertEquals(UniquenessResult.NO_DUPLICITY, WorkbenchPreferencePage.getUniquenessCheckResult(user("Taken", other, "n"), user("Taken", other, "n")));
            assertEquals(Messages.WorkbenchPreferencePage_AddDialogUniquenessErrorURLMessage,
                    WorkbenchPreferencePage.getUniquenessErrorMessage(UniquenessResult.URL_DUPLICITY));
            // NO_DUPLICITY has no message.
            assertNull(WorkbenchPreferencePage.getUniquenessErrorMessage(UniquenessResult.NO_DUPLICITY));
            assertFalse(WorkbenchPreferencePage.isNameUnique("Taken", null));
            // Passing the taken entry itself as the second argument makes its own name count as
            // unique.
            assertTrue(WorkbenchPreferencePage.isNameUnique("Taken", taken));
            // URL uniqueness skips disabled entries: the same file:/ URL clashes only while Taken
            // is enabled.
            assertFalse(WorkbenchPreferencePage.isURLUnique("file:/" + dir.getPath(), null));
            taken.setEnabled(false);
            assertTrue(WorkbenchPreferencePage.isURLUnique("file:/" + dir.getPath(), null));

            // One message can hold several problems, here an empty name and a missing folder. With
            // false as the second argument the missing folder is not reported, so that flag
            // switches the folder check on.
            String message = WorkbenchPreferencePage.getGeneralValidityCheckMessage(user("", new File(dir, "missing"), "m"), true);
            assertTrue(message, message.contains(Messages.WorkbenchPreferencePage_NameEmptyToolTipMessage));
            assertTrue(message, message.contains(Messages.WorkbenchPreferencePage_DirectoryNonExistToolTipMessage));
            assertNull(WorkbenchPreferencePage.getGeneralValidityCheckMessage(user("Fine", new File(dir, "missing"), "m"), false));
            assertNull(WorkbenchPreferencePage.getGeneralValidityCheckMessage(user("Fine", dir, "m"), true));

            // The system directory is rejected for a descriptor made by user, while the
            // six-argument descriptor with all flags true passes.
            File system = new File(PEConfiguration.SystemDirectory);
            assertEquals(Messages.WorkbenchPreferencePage_CannotUseSystemDirectoryAsRepositoryMsg,
                    WorkbenchPreferencePage.getSystemRepositoryCheckMessage(user("Sys", system, "s")));
            assertNull(WorkbenchPreferencePage.getSystemRepositoryCheckMessage(
                    new LocalComponentRepositoryDescriptor("Sys", "file:/" + system, "s", true, true, true)));
        }
        finally
        {
            WorkbenchPreferencePage.temporaryDescriptors.remove(taken);
        }
    }

    /**
     * The dialog is first opened with null to add a repository. It is then opened to edit two
     * descriptors, one whose folder exists and one whose folder is missing.
     */
    @Test
    public void addDialogMarksAnEmptyNameAndEditDialogChecksTheURLItOpensWith() throws Exception
    {
        File dir = tempDir();
        ui(() -> {
            AddRepositoryDialog dialog = new AddRepositoryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), null);
            dialog.setBlockOnOpen(false);
            dialog.open();
            try
            {
                // A new dialog starts with an empty name, so the name decoration shows at once,
                // and the URL field holds only the file:/ prefix.
                assertTrue(dialog.controlDecorationName.isVisible());
                assertEquals("file:/", dialog.repositoryURL.getStringValue());
                // isURLOK both returns the verdict and sets the URL decoration's text: a URL that
                // isn't file:/ gets the prefix message, and a missing folder gets the non-exist
                // message.
                assertFalse(dialog.isURLOK("http://host/repository"));
                assertEquals(Messages.WorkbenchPreferencePage_AddDialogURLErrorDecoratorPrefixMessage,
                        dialog.controlDecorationURL.getDescriptionText());
                assertFalse(dialog.isURLOK("file:/" + new File(dir, "missing")));
                assertEquals(Messages.WorkbenchPreferencePage_DirectoryNonExistToolTipMessage,
                        dialog.controlDecorationURL.getDescriptionText());
                // The folder field is filled only by an accepted URL: it stays empty after both
                // failures and shows the folder path once file:/ plus dir passes.
                assertEquals("", dialog.repositoryFolder.getText());
                assertTrue(dialog.isURLOK("file:/" + dir));
                assertEquals(dir.getPath(), dialog.repositoryFolder.getText());
            }
            finally
            {
                dialog.close();
            }
            LocalComponentRepositoryDescriptor edited = user("Edited", dir, "edited-id");
            for (LocalComponentRepositoryDescriptor d : new LocalComponentRepositoryDescriptor[] {
                    edited, user("Gone", new File(dir, "missing"), "gone-id") })
            {
                dialog = new AddRepositoryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), d);
                dialog.setBlockOnOpen(false);
                dialog.open();
                // When editing, the URL field starts with the descriptor's URL and is checked at
                // once, so the decoration shows only for the missing folder.
                assertEquals(d.getURL(), dialog.repositoryURL.getStringValue());
                assertEquals(d != edited, dialog.controlDecorationURL.isVisible());
                if (d != edited)
                    assertEquals(Messages.WorkbenchPreferencePage_DirectoryNonExistToolTipMessage,
                            dialog.controlDecorationURL.getDescriptionText());
                dialog.close();
            }
            return null;
        });
    }
}
