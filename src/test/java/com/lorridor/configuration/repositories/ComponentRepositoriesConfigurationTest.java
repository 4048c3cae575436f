/*
 * Tests the static repository configuration: loading repositories from the system directory's cfg
 * files, the default system and user pair, saving to the preference store with change events,
 * export and import, cfg element parsing, manifest reading, validity rules and sort order. The
 * configuration keeps its descriptors in static state, so reload resets it by reflection and the
 * next getRepositoryDescriptors call reads files and preferences again. The save helper hands
 * saveDescriptors a whole list with one entry replaced or dropped. Tests that change the system
 * directory, listeners, deletion flags, the drag-and-drop flag or the predefined repository
 * restore them in finally blocks.
 */
package com.lorridor.configuration.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.configuration.preferences.WorkbenchPreferencePage;
import com.lorridor.configuration.repositories.ComponentRepositoriesConfiguration.RepositoryChangeType;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.jdom.Element;
import org.junit.Test;
import org.osgi.service.prefs.Preferences;

public class ComponentRepositoriesConfigurationTest
{
    /** Makes the next getRepositoryDescriptors read the configuration files and preferences again. */
    static void reload() throws Exception
    {
        Field loaded = ComponentRepositoriesConfiguration.class.getDeclaredField("configurationLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        // The collection object is emptied in place rather than replaced, so any holder of that
        // same reference also sees it empty.
        Field descriptors = ComponentRepositoriesConfiguration.class.getDeclaredField("repositoryDescriptors");
        descriptors.setAccessible(true);
        ((Collection<?>) descriptors.get(null)).clear();
    }

    /**
     * If reload emptied the set, this call loads it first; an id that no descriptor has gives
     * null, which the assertNull checks rely on.
     */
    public static IComponentRepositoryDescriptor find(String id)
    {
        return ComponentRepositoriesConfiguration.getDescriptorWithSameIdFromCollection(id,
                ComponentRepositoriesConfiguration.getRepositoryDescriptors());
    }

    public static LocalComponentRepositoryDescriptor user(String name, File dir, String id)
    {
        return new LocalComponentRepositoryDescriptor(name, "file:/" + dir.getPath(), id, false, false, true);
    }

    public static Preferences repositoryNode(String id)
    {
        // Each repository has a child node named by its id under "Repositories"; the tests read
        // its keys to see what saveDescriptors wrote.
        return PEConfiguration.getPreferenceStorage().node("Repositories").node(id);
    }

    static List<String> sortedKeys(Preferences node) throws Exception
    {
        // The Preferences API does not define the order of keys(), so they are copied and sorted
        // for comparison with a fixed alphabetical list.
        List<String> keys = new ArrayList<String>(Arrays.asList(node.keys()));
        Collections.sort(keys);
        return keys;
    }

    public static File tempDir() throws Exception
    {
        // The canonical path resolves symbolic links in the temp location, so the same directory
        // always gives the same string for the path comparisons below.
        return Files.createTempDirectory("repo").toFile().getCanonicalFile();
    }

    /**
     * Passing (d, null) adds d or replaces the entry with its id, and (null, d) drops it; the
     * events seen by listeners come from the difference between this list and the saved state.
     */
    static void save(IComponentRepositoryDescriptor changed, IComponentRepositoryDescriptor removed)
    {
        List<IComponentRepositoryDescriptor> all = new ArrayList<IComponentRepositoryDescriptor>();
        // Entries are matched by id only, and a null argument skips its side of the filter.
        for (IComponentRepositoryDescriptor d : ComponentRepositoriesConfiguration.getRepositoryDescriptors())
            if ((removed == null || !d.getId().equals(removed.getId())) && (changed == null || !d.getId().equals(changed.getId())))
                all.add(d);
        if (changed != null)
            all.add(changed);
        ComponentRepositoriesConfiguration.saveDescriptors(all);
    }

    @Test
    public void predefinedRepositoriesComeFromTheCfgFilesThatTheSchemaAccepts()
    {
        // The test system directory holds cfg files that define PredefinedRepository at priority 3
        // and RefusedRepository, which the schema rejects on load.
        IComponentRepositoryDescriptor d = find("PredefinedRepository");
        assertNotNull(d);
        assertEquals("Predefined Components", d.getName());
        assertTrue(d.isPredefined() && d.isReadOnly() && d.isEnabled());
        assertEquals(3, d.getPriorityOrder());
        // The repository's Predefined folder must exist under the system directory.
        assertTrue(new File(PEConfiguration.SystemDirectory, "Predefined").isDirectory());
        assertNull(find("RefusedRepository"));
        // When cfg files supply repositories, no system repository is added; the next test shows
        // that an empty system directory gives one.
        assertNull(find(ComponentRepositoriesConfiguration.SYSTEM_REPOSITORY_ID));
        // Restore Defaults reads the same files without the schema.
        assertNotNull(ComponentRepositoriesConfiguration.getDescriptorWithSameIdFromCollection("RefusedRepository",
                ComponentRepositoriesConfiguration.restoreDefault(PEConfiguration.SystemDirectory)));
    }

    @Test
    public void defaultSystemAndUserRepositoriesWhenNoCfgFileGivesOne() throws Exception
    {
        // The global system directory is kept so the finally block can restore it and reload,
        // giving later tests the normal cfg-based set again.
        String systemDir = PEConfiguration.SystemDirectory;
        try
        {
            // A fresh temp directory has no cfg files, so the defaults appear: the system
            // repository at priority 1 on the system directory and the user working repository at
            // priority 2.
            PEConfiguration.setSystemDirectory(tempDir().getPath());
            reload();
            IComponentRepositoryDescriptor system = find("SystemRepository");
            IComponentRepositoryDescriptor user = find("UserWorkingRepository");
            assertEquals(1, system.getPriorityOrder());
            assertTrue(system.isReadOnly() && system.isPredefined());
            assertEquals(PEConfiguration.SystemDirectory, system.getRealURLWithoutMacros());
            assertEquals(2, user.getPriorityOrder());
            // The expected path is canonicalized, so the descriptor must return the resolved user
            // working directory.
            assertEquals(new File(PEConfiguration.UserWorkingDirectory).getCanonicalPath(), user.getRealURLWithoutMacros());
        }
        finally
        {
            PEConfiguration.setSystemDirectory(systemDir);
            reload();
        }
    }

    @Test
    public void savedRepositoriesFireEventsAndLoadBackFromThePreferences() throws Exception
    {
        List<String> events = new ArrayList<String>();
        // Each event is stored as "<change type> <id>", for example "REPOSITORY_ADDED mine-id", so
        // the sequence can be compared as strings.
        IRepositoryDescriptorChangeListener listener = e -> events.add(e.getChangeType() + " " + e.getRepositoryDescriptor().getId());
        // The listener is removed in finally, so events from later tests are not added to this
        // list.
        ComponentRepositoriesConfiguration.addListener(listener);
        try
        {
            File dir = tempDir();
            LocalComponentRepositoryDescriptor mine = user("Mine", dir, "mine-id");
            mine.setPriorityOrder(5);
            save(mine, null);
            assertEquals(Arrays.asList("REPOSITORY_ADDED mine-id"), events);
            // A user repository persists all five keys.
            assertEquals(Arrays.asList("Enabled", "Name", "OrderPriority", "ReadOnly", "Url"), sortedKeys(repositoryNode("mine-id")));

            IComponentRepositoryDescriptor predefined = find("PredefinedRepository");
            // The copy keeps the predefined repository's id and priority and changes only Enabled,
            // so saving it is reported as an update, not an addition.
            IComponentRepositoryDescriptor disabled = new LocalComponentRepositoryDescriptor(predefined.getName(),
                    predefined.getURL(), predefined.getId(), true, true, true);
            disabled.setPriorityOrder(predefined.getPriorityOrder());
            disabled.setEnabled(false);
            save(disabled, null);
            assertEquals("REPOSITORY_UPDATED PredefinedRepository", events.get(1));
            // For a predefined repository only Enabled and OrderPriority are stored; after reload
            // its other values still come from the cfg file.
            assertEquals(Arrays.asList("Enabled", "OrderPriority"), sortedKeys(repositoryNode("PredefinedRepository")));

            // After a fresh load, mine-id is rebuilt from the preferences alone, as a user
            // repository with priority 5, and the predefined repository stays disabled.
            reload();
            IComponentRepositoryDescriptor loaded = find("mine-id");
            assertEquals("Mine", loaded.getName());
            assertEquals(5, loaded.getPriorityOrder());
            assertFalse(loaded.isPredefined());
            assertFalse(find("PredefinedRepository").isEnabled());

            mine.setEnabled(false);
            save(mine, null);
            // A true deletion flag makes the removal also delete the directory and the preference
            // node, and the change is reported as REPOSITORY_REMOVED_FROM_DISK.
            WorkbenchPreferencePage.deletedFlags.put("mine-id", true);
            save(null, mine);
            assertEquals("REPOSITORY_REMOVED_FROM_DISK mine-id", events.get(events.size() - 1));
            assertNull(find("mine-id"));
            assertFalse(dir.exists());
            assertFalse(PEConfiguration.getPreferenceStorage().node("Repositories").nodeExists("mine-id"));
        }
        finally
        {
            ComponentRepositoriesConfiguration.removeListener(listener);
            WorkbenchPreferencePage.deletedFlags.clear();
            // Re-enables the predefined repository in memory and in its preference node, so later
            // tests and reloads see it enabled.
            IComponentRepositoryDescriptor predefined = find("PredefinedRepository");
            predefined.setEnabled(true);
            repositoryNode("PredefinedRepository").put("Enabled", "true");
        }
    }

    @Test
    public void exportWritesUserRepositoriesWithOrderZeroAndImportReadsThemBack() throws Exception
    {
        LocalComponentRepositoryDescriptor exported = user("Exported", tempDir(), "exported-id");
        // Priority 7 is set to show that the export writes 0 whatever the priority.
        exported.setPriorityOrder(7);
        save(exported, null);
        File file = File.createTempFile("repositories", ".epf");
        assertTrue(ComponentRepositoriesConfiguration.exportRepositories(file.getPath()));
        String text = new String(Files.readAllBytes(file.toPath()));
        // Entries are written as id/key=value lines; text is the assertion message, so a failure
        // prints the whole file.
        assertTrue(text, text.contains("exported-id/OrderPriority=0"));
        assertTrue(text, text.contains("exported-id/Name=Exported"));
        // Predefined repositories are left out of the export.
        assertFalse(text, text.contains("PredefinedRepository"));

        // A false flag removes only the repository's entry and preference node, which the next
        // check confirms.
        WorkbenchPreferencePage.deletedFlags.put("exported-id", false);
        save(null, exported);
        WorkbenchPreferencePage.deletedFlags.clear();
        assertFalse(PEConfiguration.getPreferenceStorage().node("Repositories").nodeExists("exported-id"));

        // Import returns the descriptors read from the file without adding them to the loaded set,
        // as the null result of find shows.
        IComponentRepositoryDescriptor imported = ComponentRepositoriesConfiguration.getDescriptorWithSameIdFromCollection(
                "exported-id", ComponentRepositoriesConfiguration.importRepositories(file.getPath()));
        assertEquals("Exported", imported.getName());
        assertEquals(0, imported.getPriorityOrder());
        assertNull(find("exported-id"));
        // node() creates the child if it is absent, so this removal works whether or not the
        // import left a node behind.
        repositoryNode("exported-id").removeNode();
        // A file that does not exist gives an empty collection rather than an exception.
        assertTrue(ComponentRepositoriesConfiguration.importRepositories(file.getPath() + ".missing").isEmpty());
    }

    /**
     * cfg("Id", "a", "OrderPriority", "2") gives
     * <Repository><Id>a</Id><OrderPriority>2</OrderPriority></Repository>; an odd argument count
     * throws ArrayIndexOutOfBoundsException.
     */
    static Element cfg(String... namesAndTexts)
    {
        Element root = new Element("Repository");
        for (int i = 0; i < namesAndTexts.length; i += 2)
            root.addContent(new Element(namesAndTexts[i]).setText(namesAndTexts[i + 1]));
        return root;
    }

    static IComponentRepositoryDescriptor read(Element element)
    {
        return ComponentRepositoriesConfiguration.createRepositoryDescriptorFromConfiguration(element, "test.cfg");
    }

    @Test
    public void cfgReaderRejectsIncompleteOrUnsupportedConfigurations()
    {
        // A descriptor is still produced when the name element is written in lower case.
        IComponentRepositoryDescriptor d = read(cfg("name", "A", "URL", "file:/tmp", "ReadOnly", "false", "Id", "a",
                "OrderPriority", "2", "SharedFilesPackageAccessible", "false"));
        assertFalse(d.isReadOnly() || d.isSharedFilesPackageAccessible());
        assertEquals(2, d.getPriorityOrder());
        assertTrue(read(cfg("Name", "A", "URL", "file:/tmp", "ReadOnly", "true", "Id", "a", "OrderPriority", "2")).isReadOnly());

        // A missing Id or OrderPriority gives null.
        assertNull(read(cfg("Name", "A", "URL", "file:/tmp", "ReadOnly", "false", "OrderPriority", "2")));
        assertNull(read(cfg("Name", "A", "URL", "file:/tmp", "ReadOnly", "false", "Id", "a")));
        // OrderPriority must parse as a number other than zero, a URL that is not file: is
        // refused, and ReadOnly must be "true" or "false" exactly, so "TRUE" fails.
        assertNull(read(cfg("Name", "A", "URL", "file:/tmp", "ReadOnly", "false", "Id", "a", "OrderPriority", "0")));
        assertNull(read(cfg("Name", "A", "URL", "file:/tmp", "ReadOnly", "false", "Id", "a", "OrderPriority", "two")));
        assertNull(read(cfg("Name", "A", "URL", "http://host/repo", "ReadOnly", "false", "Id", "a", "OrderPriority", "2")));
        assertNull(read(cfg("Name", "A", "URL", "file:/tmp", "ReadOnly", "TRUE", "Id", "a", "OrderPriority", "2")));
    }

    /**
     * Each call writes the manifest into a new temp directory and uses that directory's name as
     * the id, so the descriptors never collide.
     */
    static LocalComponentRepositoryDescriptor withManifest(String manifest) throws Exception
    {
        File dir = tempDir();
        Files.write(new File(dir, "component_repository_manifest.xml").toPath(), manifest.getBytes());
        return user("Manifest " + dir.getName(), dir, dir.getName());
    }

    @Test
    public void manifestSetsMinimalReleaseTrainAndValidProducts() throws Exception
    {
        // The version text is read despite the spaces around 7.0, the empty entry between the
        // commas is dropped, and the product list is kept in order.
        LocalComponentRepositoryDescriptor d = withManifest("<component_repository_manifest><minimal_release_train_version> 7.0 "
                + "</minimal_release_train_version><valid_products>other,,com.lorridor.test.productA</valid_products></component_repository_manifest>");
        assertEquals(7.0, d.getMinimalReleaseTrainVersion(), 0);
        assertEquals(Arrays.asList("other", "com.lorridor.test.productA"), d.getValidProducts());
        assertTrue(d.isDescriptorValid());

        // A minimal release train of 7.2, or a product list without com.lorridor.test.productA,
        // makes the descriptor invalid in this environment.
        assertFalse(withManifest("<component_repository_manifest><minimal_release_train_version>7.2"
                + "</minimal_release_train_version></component_repository_manifest>").isDescriptorValid());
        assertFalse(withManifest("<component_repository_manifest><valid_products>other"
                + "</valid_products></component_repository_manifest>").isDescriptorValid());
        // A version that does not parse gives 0.0, and a root element with another name gives no
        // valid products.
        assertEquals(0.0, withManifest("<component_repository_manifest><minimal_release_train_version>new"
                + "</minimal_release_train_version></component_repository_manifest>").getMinimalReleaseTrainVersion(), 0);
        assertTrue(withManifest("<other><valid_products>other</valid_products></other>").getValidProducts().isEmpty());
    }

    @Test
    public void descriptorValidityAndUniquenessRules() throws Exception
    {
        File dir = tempDir();
        assertTrue(user("Valid", dir, "v").isDescriptorValid());
        // Names containing a slash, an empty name, a missing directory and an http URL each make a
        // descriptor invalid.
        assertFalse(user("In/valid", dir, "v").isDescriptorValid());
        assertFalse(user("", dir, "v").isDescriptorValid());
        assertFalse(user("Gone", new File(dir, "missing"), "v").isDescriptorValid());
        assertFalse(new LocalComponentRepositoryDescriptor("Web", "http:/" + dir.getPath(), "v", false, false, true).isDescriptorValid());

        File cpus = new File(dir, "CPUs");
        cpus.mkdir();
        new File(cpus, "Common.pak").createNewFile();
        // A "KSDK 1.1" descriptor created with all flags true is valid only once CPUs holds a .cpu
        // file besides Common.pak, while the same name as a user repository is valid at once.
        LocalComponentRepositoryDescriptor ksdk = new LocalComponentRepositoryDescriptor("KSDK 1.1", "file:/" + dir.getPath(), "k", true, true, true);
        assertFalse(ksdk.isDescriptorValid());
        assertTrue(user("KSDK 1.1", dir, "k").isDescriptorValid());
        new File(cpus, "MK64.cpu").createNewFile();
        assertTrue(ksdk.isDescriptorValid());

        LocalComponentRepositoryDescriptor first = user("Same", dir, "1");
        LocalComponentRepositoryDescriptor sameName = user("Same", tempDir(), "2");
        LocalComponentRepositoryDescriptor samePath = user("Other", dir, "3");
        List<IComponentRepositoryDescriptor> list = Arrays.<IComponentRepositoryDescriptor>asList(first);
        // Against an enabled entry, a candidate with the same name or the same path is refused, a
        // candidate with the same id is accepted, a disabled duplicate name passes, the system
        // directory's path is refused, and null is invalid.
        assertFalse(ComponentRepositoriesConfiguration.validateDescriptorTest(list, sameName));
        assertFalse(ComponentRepositoriesConfiguration.validateDescriptorTest(list, samePath));
        assertTrue(ComponentRepositoriesConfiguration.validateDescriptorTest(list, user("Same", dir, "1")));
        sameName.setEnabled(false);
        assertTrue(ComponentRepositoriesConfiguration.validateDescriptorTest(list, sameName));
        assertFalse(ComponentRepositoriesConfiguration.validateDescriptorTest(list,
                user("System", new File(PEConfiguration.SystemDirectory), "4")));
        assertFalse(ComponentRepositoriesConfiguration.validateDescriptor(null));
    }

    @Test
    public void comparatorPutsPredefinedFirstThenPriorityThenName() throws Exception
    {
        File dir = tempDir();
        LocalComponentRepositoryDescriptor predefinedLate = new LocalComponentRepositoryDescriptor("P", "file:/" + dir, "p", true, true, true);
        predefinedLate.setPriorityOrder(9);
        LocalComponentRepositoryDescriptor early = user("B", dir, "b");
        early.setPriorityOrder(1);
        LocalComponentRepositoryDescriptor unordered = user("A", dir, "a");
        LocalComponentRepositoryDescriptor sameOrder = user("C", dir, "c");
        sameOrder.setPriorityOrder(1);
        List<IComponentRepositoryDescriptor> list = new ArrayList<IComponentRepositoryDescriptor>(
                Arrays.asList(unordered, sameOrder, early, predefinedLate));
        // isDnDUsed is a global static switch, so its value is kept and restored in finally.
        boolean dnd = ComponentRepositoriesConfiguration.isDnDUsed;
        try
        {
            ComponentRepositoriesConfiguration.isDnDUsed = false;
            list.sort(new ComponentRepositoriesConfiguration.DescriptorComparator());
            // Without drag and drop, the predefined entry comes first despite priority 9, then
            // priority 1 by name (B before C), then A, which has no priority set.
            assertEquals(Arrays.asList(predefinedLate, early, sameOrder, unordered), list);
            ComponentRepositoriesConfiguration.isDnDUsed = true;
            list.sort(new ComponentRepositoriesConfiguration.DescriptorComparator());
            // With drag and drop, predefined status is ignored: 1, 1, 9, then the unset priority
            // last.
            assertEquals(Arrays.asList(early, sameOrder, predefinedLate, unordered), list);
        }
        finally
        {
            ComponentRepositoriesConfiguration.isDnDUsed = dnd;
        }
    }
}
