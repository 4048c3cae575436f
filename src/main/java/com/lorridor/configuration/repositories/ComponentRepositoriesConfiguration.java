package com.lorridor.configuration.repositories;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.configuration.PEConfigurationActivator;
import com.lorridor.configuration.preferences.WorkbenchPreferencePage;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.lang.CollectionsUtils;
import com.lorridor.utils.text.UtilsText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.xml.sax.SAXException;

/**
 * Static class providing functionality for processing component repositories configuration.
 */

public class ComponentRepositoriesConfiguration {
	
	@NonNull
	public static final String DEFAULT_LOCAL_SYSTEM_REPOSITORY_NAME = "Processor Expert Components";

	@NonNull
	private static final String PREFERENCES_REPOSITORIES_ELEMENT = "Repositories";

	@NonNull
	private static final String PREFERENCES_KEY_VALUE_SEPARATOR = "=";

	@NonNull
	private static final String PREFERENCES_REPOSITORY_NAME_ELEMENT = "Name";

	@NonNull
	private static final String PREFERENCES_REPOSITORY_URL_ELEMENT = "Url";

	@NonNull
	private static final String PREFERENCES_REPOSITORY_READONLY_ELEMENT = "ReadOnly";

	@NonNull
	private static final String PREFERENCES_REPOSITORY_ENABLED_ELEMENT = "Enabled";

	@NonNull
	private static final String PREFERENCES_REPOSITORY_ORDER_ELEMENT = "OrderPriority";

	@NonNull
	private static final String PREFERENCES_XML_TRUE_VALUE = "true";

	@NonNull
	private static final String PREFERENCES_XML_FALSE_VALUE = "false";

	@NonNull
	public static final String LOCAL_REPOSITORY_URL_PREFIX = "file:/";
	
	@NonNull
	private static final String CFG_REPOSITORY_ROOT_XML_ELEMENT = "Repository";
	
	@NonNull
	private static final String CFG_REPOSITORY_NAME_XML_ELEMENT = "Name";

	@NonNull
	private static final String CFG_REPOSITORY_URL_XML_ELEMENT = "URL";
	
	@NonNull
	private static final String CFG_REPOSITORY_READONLY_XML_ELEMENT = "ReadOnly";
	
	@NonNull
	private static final String CFG_REPOSITORY_ACCESS_SHARED_FILES_PACKAGE = "SharedFilesPackageAccessible";
	
	@NonNull
	private static final String CFG_REPOSITORY_ORDER_PRIORITY_XML_ELEMENT = "OrderPriority";
	
	@NonNull
	private static final String CFG_REPOSITORY_ID_XML_ELEMENT = "Id";
		
	/**
	 * Sorts repository descriptors for display and lookup order: predefined first unless
	 * drag-and-drop ordering is on, then ascending priority, then name.
	 */
	public static class DescriptorComparator implements Comparator<IComponentRepositoryDescriptor>{
		public int compare(IComponentRepositoryDescriptor o1, IComponentRepositoryDescriptor o2) {
			// Priority 0 means "no order" and is mapped to Integer.MAX_VALUE so it sorts after
			// every set priority. For example, orders 3 and 0 compare as 3 against MAX_VALUE.
			int firstOrd = (o1.getPriorityOrder() != 0) ? o1.getPriorityOrder() : Integer.MAX_VALUE;
			int secondOrd = (o2.getPriorityOrder() != 0) ? o2.getPriorityOrder() : Integer.MAX_VALUE;
			// isDnDUsed is set by loadUserConfigurations when the isDNDUsed preference exists.
			// Until then, predefined repositories always sort before user ones regardless of
			// priority.
			if (!isDnDUsed) {
				if (o1.isPredefined() && !o2.isPredefined()) {
					return -1;
				}
				if (!o1.isPredefined() && o2.isPredefined()) {
					return 1;
				}
			}
			// Equal priorities, including two unset ones, fall back to name order so the sort is
			// deterministic.
			if (firstOrd == secondOrd) {
				return o1.getName().compareTo(o2.getName());
			} else {
				return firstOrd - secondOrd;
			}
		}
	}
	
	/**
	 * Enumeration defines possible events, which are processed inside the application.
	 *
	 */
	public enum RepositoryChangeType {
		@NonNull REPOSITORY_REMOVED,
		@NonNull REPOSITORY_REMOVED_FROM_DISK,
		@NonNull REPOSITORY_UPDATED,
		@NonNull REPOSITORY_ADDED,
		@NonNull SINGLE_NON_PROCESSOR_COMPONENT_ADDED,
		@NonNull SINGLE_NON_PROCESSOR_COMPONENT_REMOVED,
		@NonNull SINGLE_NON_PROCESSOR_COMPONENT_UPDATED,
		@NonNull SINGLE_PROCESSOR_COMPONENT_ADDED,
		@NonNull SINGLE_PROCESSOR_COMPONENT_REMOVED,
		@NonNull SINGLE_PROCESSOR_COMPONENT_UPDATED,
		@NonNull SINGLE_PROJECT_SETTINGS_ADDED,
		@NonNull SINGLE_PROJECT_SETTINGS_UPDATED,
		@NonNull SINGLE_PROJECT_SETTINGS_REMOVED,
		@NonNull MULTIPLE_COMPONENTS_ADDED,
		@NonNull SINGLE_COMPONENT_TEMPLATE_REMOVED		
	}

	/**
	 * Resolved relative to the system directory to find the predefined ".cfg" files.
	 */
	@NonNull
	static final String REPOSITORIES_CONFIGURATION_FOLDER = 
			"Config" + File.separator + "Repositories";
	
	@NonNull
	static final String REPOSITORIES_CONFIGURATION_FILE_EXTENSION = ".cfg";
	
	@NonNull
	public static final String REPOSITORIES_BEANS_FOLDER = "Beans";
	
	@NonNull
	public static final String SYSTEM_REPOSITORY_ID = "SystemRepository";
	
	@NonNull
	public static final String CFG_PREDEFINED_REPOSITORY_CREATE_DIRECTORY = "CreateRepositoryDirectory";
	
	public static final int MAX_NUMBER_OF_REPOSITORIES = 64;

	@NonNull
	static final String REPOSITORIES_CONFIGURATION_XSD_SCHEMA_FILE = "/data/xsd/repositoryConfigurationSchema.xsd";

	/**
	 * Set only after predefined and user configurations have been read; later calls to
	 * loadConfigurations return immediately.
	 */
	private static boolean configurationLoaded = false;

	@NonNull
	public static final String PREFERENCES_DND_ELEMENT = "isDNDUsed";

	public static boolean isDnDUsed = false;

	/* Main repository descriptors collection. */
	@NonNull
	private static final Collection<IComponentRepositoryDescriptor> repositoryDescriptors = new ArrayList<IComponentRepositoryDescriptor>();
	
	/** Repositories change listeners. */
	@NonNull
	private static final Collection<IRepositoryDescriptorChangeListener> listeners = new ArrayList<IRepositoryDescriptorChangeListener>();
	
	/** Repository change validator. */
	@Nullable
	private static IRepositoryChangeValidator repositoryChangeValidator;

    /**
     * Sets the repository validator.
     * 
     * @param validator New repository validator
     */
	public static void setRepositoryChangeValidator(@NonNull IRepositoryChangeValidator validator) {
		repositoryChangeValidator = validator;
	}
	
	/**
	 * Returns current repository validator.
	 * 
	 * @return Repository validator
	 */
	@Nullable
	public static IRepositoryChangeValidator getRepositoryChangeValidator() {
		return repositoryChangeValidator;
	}

	/**
	 * Returns all available repository descriptors. If the configuration has
	 * not yet been loaded, it is loaded first.
	 * 
	 * @return Collection of descriptors of all available repositories
	 */
	@NonNull
	public static Collection<IComponentRepositoryDescriptor> getRepositoryDescriptors() {
		loadConfigurations();
		
		return CollectionsUtils.unmodifiableCollection(repositoryDescriptors);
	}

	/**
	 * Adds the externally provided repository descriptor to the main list of
	 * descriptors.
	 * 
	 * @param descriptor Repository descriptor to be added to the main collection
	 */
	static void addDescriptor(@NonNull IComponentRepositoryDescriptor descriptor) {
		// No duplicate check is made; callers decide whether an id is already present.
		repositoryDescriptors.add(descriptor);
	}
	
	/**
	 * Creates repository descriptor object from the specified configuration.
	 * 
	 * @param element JDOM element with configuration data
	 * @param fileName Name of the file, which is currently being read
	 * @return Repository descriptor constructed from the specified configuration
	 */
	@Nullable
	@SuppressWarnings("unchecked")
	static IComponentRepositoryDescriptor createRepositoryDescriptorFromConfiguration(Element element, String fileName) {
		String name = null;
		String url = null;
		String readOnly = null;
		String id = null;
		boolean directoryCreation = false;
		// -2 marks "OrderPriority missing" and -1 marks "not a number". Both fail the order > 0
		// check below, so a configuration file must give a positive priority.
		int order = -2;
		boolean isReadOnly = false;
		boolean isSharedFilesPackageAccessible = true;

		Iterator<Element> iterator = element.getChildren().iterator();
		while (iterator.hasNext()) {
			Element subElement = iterator.next();

			String elementName = subElement.getName();
			// Element names match case-insensitively. If an element repeats, the last occurrence
			// wins.
			if (elementName.equalsIgnoreCase(CFG_REPOSITORY_NAME_XML_ELEMENT)) {
				name = subElement.getText().trim();
			} else if (elementName.equalsIgnoreCase(CFG_REPOSITORY_ID_XML_ELEMENT)) {
				id = subElement.getText().trim();
			} else if (elementName.equalsIgnoreCase(CFG_REPOSITORY_URL_XML_ELEMENT)) {
				url = subElement.getText().trim();
			} else if (elementName.equalsIgnoreCase(CFG_REPOSITORY_READONLY_XML_ELEMENT)) {
				readOnly = subElement.getText().trim();
			} else if (elementName.equalsIgnoreCase(CFG_REPOSITORY_ACCESS_SHARED_FILES_PACKAGE)) {
				// Default is true. Any text other than exactly "false" keeps the repository's
				// shared files package accessible.
				isSharedFilesPackageAccessible = !subElement.getText().trim().equals("false");
			} else if (elementName.equalsIgnoreCase(CFG_REPOSITORY_ORDER_PRIORITY_XML_ELEMENT)) {
				try {
					order = Integer.valueOf(subElement.getText().trim());
				} catch (NumberFormatException e) {
					order = -1;
				}
			} else if (elementName.equalsIgnoreCase(CFG_PREDEFINED_REPOSITORY_CREATE_DIRECTORY)) {
				// Boolean.valueOf gives true only for "true" in any letter case; anything else,
				// including an empty element, leaves the directory uncreated.
				directoryCreation = Boolean.valueOf(subElement.getTextTrim());
			}
		}

		// Name, URL, ReadOnly and Id are all required. A missing one, or a non-positive order,
		// makes the whole file rejected with a log entry and null returned.
		if (name != null && url != null && readOnly != null && id != null && order > 0) {
			// Only local repositories with a "file:/" URL are supported; any other scheme is
			// logged and yields null.
			if (url.startsWith(LOCAL_REPOSITORY_URL_PREFIX)) {
				// Unlike the element names, the ReadOnly value is case-sensitive: only "true" or
				// "false" is accepted.
				if (readOnly.equals(PREFERENCES_XML_TRUE_VALUE)) {
					isReadOnly = true;

				} else if (!readOnly.equals(PREFERENCES_XML_FALSE_VALUE)) {
					PEConfigurationActivator.logAppend(IStatus.ERROR, "Unsupported boolean value in component repository CFG");
					return null;
				}
               				
				LocalComponentRepositoryDescriptor descriptor = new LocalComponentRepositoryDescriptor(name, url, id, isReadOnly, true, isSharedFilesPackageAccessible);
				descriptor.setPriorityOrder(order);
				
				// mkdir creates a single level, and only when the file does not already exist.
				if (directoryCreation) {
					File file = new File(descriptor.getRealURLWithoutMacros());
					if (!file.exists()) {
						file.mkdir();
					}					
				}				
				
				return descriptor;
				
			} else {
				PEConfigurationActivator.logAppend(IStatus.ERROR, "Unsupported URL of component repository: " + url);
			}

		} else {
			PEConfigurationActivator.logAppend(IStatus.ERROR, 
					"Invalid repository configuration file format: " + fileName);
		}

		return null;
	}
	
	/**
	 * Creates all necessary preferences to support a new repository descriptor
	 * within Eclipse's preference system. A copy of the descriptor is then added
	 * to the collection of all descriptors.
	 * 
	 * @param descriptor Repository descriptor whose configuration should be created
	 * @return {@code true} when configuration is successfully created, {@code false} otherwise
	 */
	private static boolean createConfigurationFromRepositoryDescriptor(@Nullable IComponentRepositoryDescriptor descriptor) {
		if (descriptor == null) {
			return false;
		}
		
		IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
		final Preferences repositories = prefs.node(PREFERENCES_REPOSITORIES_ELEMENT);
		final Preferences id = repositories.node(descriptor.getId());
		
		// Predefined repositories keep name, URL and read-only state in their configuration files,
		// so only Enabled and OrderPriority are stored for them. The key count is what
		// loadUserConfigurations uses to tell the two kinds apart.
		if(!descriptor.isPredefined()){
		    id.put(PREFERENCES_REPOSITORY_NAME_ELEMENT, descriptor.getName());
		    id.put(PREFERENCES_REPOSITORY_URL_ELEMENT, descriptor.getURL());
		    id.put(PREFERENCES_REPOSITORY_READONLY_ELEMENT, PREFERENCES_XML_FALSE_VALUE);
		}
		
		String value = descriptor.isEnabled() ? PREFERENCES_XML_TRUE_VALUE : PREFERENCES_XML_FALSE_VALUE;
        id.put(PREFERENCES_REPOSITORY_ENABLED_ELEMENT, value);
        id.put(PREFERENCES_REPOSITORY_ORDER_ELEMENT, String.valueOf(descriptor.getPriorityOrder()));

		try {
			// The descriptor enters the main collection only after the preferences are flushed, so
			// a failed flush leaves the in-memory collection unchanged.
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
			return false;
		}
				
		// The main collection holds its own copy, so later changes to the passed descriptor (the
		// preference page's working copy) reach it only through the next saveDescriptors.
		IComponentRepositoryDescriptor copy = new LocalComponentRepositoryDescriptor(descriptor.getName(), descriptor.getURL(),
				descriptor.getId(), descriptor.isReadOnly(), descriptor.isPredefined(), descriptor.isSharedFilesPackageAccessible());
		copy.setEnabled(descriptor.isEnabled());
		copy.setPriorityOrder(descriptor.getPriorityOrder());
		repositoryDescriptors.add(copy);
		
		return true;
	}
	
	/**
	 * Removes all information regarding passed repository descriptor from
	 * Eclipse preferences. The descriptor is also removed from the main
	 * repository descriptors collection.
	 * 
	 * @param descriptor Repository descriptor to be removed from configuration
	 * @param shouldBeDeleted If {@code true}, the folder of a disabled repository
	 *            is also deleted from disk
	 * @return {@code true} if descriptor was successfully removed from
	 *         preferences, {@code false} otherwise
	 */
	private static boolean removeDescriptorConfiguration(@Nullable IComponentRepositoryDescriptor descriptor, Boolean shouldBeDeleted) {
		// A null deletion flag (no entry in the preference page's map) counts as failure, and
		// nothing is removed.
		if (descriptor == null || shouldBeDeleted == null) {
			return false;
		}

		IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
		final Preferences repositories = prefs.node(PREFERENCES_REPOSITORIES_ELEMENT);
		final Preferences rep = repositories.node(descriptor.getId());
		try {
			rep.removeNode();
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
			return false;
		}
		
		// Looked up by id rather than by equality, because the passed descriptor may be a
		// different instance from the one held in the main collection.
		IComponentRepositoryDescriptor removedDesc = null;
		for(IComponentRepositoryDescriptor desc: repositoryDescriptors){
			if(desc.getId().equals(descriptor.getId())){
				removedDesc = desc;
				break;
			}
		}
		
		// The preference node is already gone at this point. A descriptor missing from the main
		// collection still yields false.
		if (removedDesc != null) {
			repositoryDescriptors.remove(removedDesc);
		} else {
			return false;
		}

		// Files are deleted only when the flag is set and the held descriptor is disabled; the
		// path comes from the passed descriptor.
		if (shouldBeDeleted && !removedDesc.isEnabled()) {
			String path = descriptor.getRealURLWithoutMacros();						
			deleteFolder(new File(path));			                    
		}
		
		return true;
	}
	
	/**
	 * This method delete content of passed folder without any dialog
	 * @param folder from which content will be deleted
	 */
	private static void deleteFolder(@NonNull File folder) {
	    // Contents are deleted depth-first, because File.delete does not remove a non-empty
	    // directory. Individual delete results are not checked.
	    File[] files = folder.listFiles();
	    if(files != null) { //null when not a directory or on I/O error
	        for(File f: files) {
	            if(f.isDirectory()) {
	                deleteFolder(f);
	            } else {
	                f.delete();
	            }
	        }
	    }	    
	    folder.delete();
	}
	
	/**
	 * Updates preference settings of specified repository descriptor. This is
	 * done by first removing existing configuration and adding new one.
	 * 
	 * @param descriptor Repository descriptor to be updated
	 * @return {@code true} if descriptor preferences were successfully updated,
	 *         {@code false} otherwise
	 */
	private static boolean updateDescriptorConfiguration(@Nullable IComponentRepositoryDescriptor descriptor) {
		// Non-short-circuit & so the create step runs even when removal fails (for example when
		// the id is not in the main collection). The result is true only if both steps succeed.
		// Removal passes false, so an update never deletes files from disk.
		return removeDescriptorConfiguration(descriptor, false) & createConfigurationFromRepositoryDescriptor(descriptor);
	}
	
	/**
	 * Takes collection of newly passed descriptors corresponding to current
	 * state of repositories, than creates, updates or removes all repositories
	 * descriptors from system's collection of descriptors and from user
	 * configuration. The following actions are performed:
	 * 
	 * <ul>
	 * <li>Updates all repositories which have changed.</li>
	 * <li>Updates preferences storage (both deletion and creation of
	 * descriptors).</li>
	 * <li>Fires repository descriptor change events for all changes that have
	 * been done.</li>
	 * </ul>
	 * 
	 * Please notice that this method assumes that passed collection of
	 * descriptors is valid and therefore <a href="#setRepositoryChangeValidator">
	 * setRepositoryChangeValidator</a> implementation will not have any effect
	 * on possible changes.
	 * 
	 * @param temporaryDescriptors New collection of all repository descriptors
	 */
	public static void saveDescriptors(@NonNull Collection<IComponentRepositoryDescriptor> temporaryDescriptors){
		
		Collection<IComponentRepositoryDescriptor> changedDescriptors = new ArrayList<IComponentRepositoryDescriptor>();
		Collection<IComponentRepositoryDescriptor> addedDescriptors = new ArrayList<IComponentRepositoryDescriptor>();
		Collection<IComponentRepositoryDescriptor> removedDescriptors = new ArrayList<IComponentRepositoryDescriptor>();
		IComponentRepositoryDescriptor oldDescriptor;
		
		for(IComponentRepositoryDescriptor d : temporaryDescriptors){
			// Descriptors are matched by id; equals then decides whether a matched one counts as
			// changed.
			oldDescriptor = getDescriptorWithSameIdFromCollection(d.getId(),repositoryDescriptors);
			if(oldDescriptor != null){
				if(!oldDescriptor.equals(d)){
					changedDescriptors.add(d);
				}
			}else{
				addedDescriptors.add(d);
			}
		}
		
		for(IComponentRepositoryDescriptor d : repositoryDescriptors){
			oldDescriptor = getDescriptorWithSameIdFromCollection(d.getId(),temporaryDescriptors);
			if(oldDescriptor==null){
				removedDescriptors.add(d);
			}
		}	
		// Removals run before additions and updates. Listeners are notified only for operations
		// that succeeded.
		for(IComponentRepositoryDescriptor d : removedDescriptors){
			if(removeDescriptorConfiguration(d, WorkbenchPreferencePage.deletedFlags.get(d.getId()))){
				// The ternary unboxes the deleted flag. It is reached only after
				// removeDescriptorConfiguration returned true, and that method returns false for a
				// null flag, so the flag is non-null here.
				fireDescriptorChangeEvent(d, WorkbenchPreferencePage.deletedFlags.get(d.getId()) ? RepositoryChangeType.REPOSITORY_REMOVED_FROM_DISK :  RepositoryChangeType.REPOSITORY_REMOVED);
			}
		}
		for(IComponentRepositoryDescriptor d : addedDescriptors){
			if(createConfigurationFromRepositoryDescriptor(d) && (d != null)){
				fireDescriptorChangeEvent(d, RepositoryChangeType.REPOSITORY_ADDED);
			}
		}
		for(IComponentRepositoryDescriptor d : changedDescriptors){
			if(updateDescriptorConfiguration(d) && (d != null)){
				fireDescriptorChangeEvent(d, RepositoryChangeType.REPOSITORY_UPDATED);
			}
		}

	}
	
	/**
	 * Goes through passed collection of repository descriptors and returns the
	 * first that has ID same as {@code descriptorId}.
	 * 
	 * @param descriptorId ID of the descriptor to look for
	 * @param collection Collection of repository descriptors
	 * @return The first repository descriptor found to have ID same as passed or {@code null}
	 */
	@Nullable
	public static IComponentRepositoryDescriptor getDescriptorWithSameIdFromCollection(@Nullable String descriptorId, 
			@Nullable Collection<IComponentRepositoryDescriptor> collection){
		if(descriptorId == null || collection == null){
			return null;
		}
		// Returns the first match by id; a null id or collection gives null.
		for(IComponentRepositoryDescriptor d : collection){
			if(d.getId().equals(descriptorId)){
				return d;
			}
		}
		return null;
		
	}
	
	/**
	 * Checks if configuration has already been loaded and does nothing in this
	 * case. Otherwise it loads predefined repositories configuration files from
	 * XML repository configuration files. Then, user configuration files are
	 * loaded.
	 */
	public static void loadConfigurations() {
		if(configurationLoaded){
			return;
		}

		/* Bundle-predefined configurations */

		File cfgDirectory = new File(
				PEConfiguration.SystemDirectory + File.separator + REPOSITORIES_CONFIGURATION_FOLDER);		
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(REPOSITORIES_CONFIGURATION_FILE_EXTENSION);
			}
		};
		
		// listFiles returns null when the directory is missing or unreadable; predefined loading
		// is then skipped.
		File predefinedFiles[] = cfgDirectory.listFiles(filter);
		if(predefinedFiles != null){
			load(makeRepositoriesConfigurationFilesValidation(predefinedFiles),true);
		}
		
		// Predefined files must be loaded before user preferences, because one- and two-key
		// preference entries only adjust predefined descriptors already in the collection. The
		// default repositories are added only if no configuration file produced a descriptor.
		if (repositoryDescriptors.isEmpty()) {
			// no predefined configuration found - add descriptors of the default local repositories
			addDescriptor(createDefaultLocalSystemRepositoryDescriptor());
			// The user working repository (priority 2) is added only when it differs from the
			// system directory (priority 1).
			if(PEConfiguration.UserWorkingDirectory != null &&
					!PEConfiguration.UserWorkingDirectory.equals(PEConfiguration.SystemDirectory)){
				
				addDescriptor(createDefaultLocalUserWorkingRepositoryDescriptor());
			}
		}
		/* User-defined configurations */
		loadUserConfigurations(false);

		configurationLoaded = true;
	}
	
	/**
	 * Checks file against repositories configuration schema.
	 * 
	 * @param filesToChecked Array of files which should be checked for valid repository configurations
	 * @return Array of valid XML files to be used as repository configurations
	 */
	
	@NonNull	
	private static File[] makeRepositoriesConfigurationFilesValidation(@NonNull File[] filesToChecked){
		List<File> checkedFiles = new ArrayList<File>();
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		InputStream xsdStream = null;
		try {
			xsdStream = FileLocator.openStream(Platform.getBundle("com.freescale.lorridor.configuration"),
					new Path(REPOSITORIES_CONFIGURATION_XSD_SCHEMA_FILE), false);
		} catch (IOException e1) {
			e1.printStackTrace();
			// If the schema cannot be opened or compiled, all files are returned unvalidated. The
			// field checks in createRepositoryDescriptorFromConfiguration still apply to them.
			return filesToChecked;
		}
		Source schemaSource = new StreamSource(xsdStream);
		Schema schema = null;
		try {
			schema = factory.newSchema(schemaSource);
		} catch (NullPointerException e) {
			e.printStackTrace();
			if(xsdStream != null){
				try {
					xsdStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return filesToChecked;
		} catch (SAXException e) {
			e.printStackTrace();
			if(xsdStream != null){
				try {
					xsdStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return filesToChecked;
		}
		// A file that fails validation or cannot be read is left out; the others keep their input
		// order.
		Validator validator = schema.newValidator();
		for (int i = 0; i < filesToChecked.length; i++) {
			try {
				InputStream is = new FileInputStream(filesToChecked[i]);
				try {
					Source source = new StreamSource(is);
					validator.validate(source);
					checkedFiles.add(filesToChecked[i]);
				} finally {
					is.close();
				}
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (SAXException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (NullPointerException ex){
				ex.printStackTrace();
			}
		}
		File result[] = new File[checkedFiles.size()];
		for(int i = 0; i < checkedFiles.size(); i++){
			result[i] = checkedFiles.get(i);
		}
		if (xsdStream != null) {
			try {
				xsdStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}
	
	@NonNull
	public static IComponentRepositoryDescriptor createDefaultLocalSystemRepositoryDescriptor() {
		IComponentRepositoryDescriptor d = new LocalComponentRepositoryDescriptor(DEFAULT_LOCAL_SYSTEM_REPOSITORY_NAME,
						"file:/${LorriDor_loc}",
						SYSTEM_REPOSITORY_ID, true, true, false);
		// Priority 1 puts the system repository before the user working repository (priority 2) in
		// DescriptorComparator.
		d.setPriorityOrder(1);
		return d;
	}
	
	@NonNull
	public static IComponentRepositoryDescriptor createDefaultLocalUserWorkingRepositoryDescriptor() {
		IComponentRepositoryDescriptor d = new LocalComponentRepositoryDescriptor("User Components",
						"file:/${LorriDorPath:user}",
						"UserWorkingRepository", false, true, false);
		d.setPriorityOrder(2);
		return d;
	}
	
	/**
	 * Loads configurations from user-defined preferences storage.
	 * 
	 * @param isLoadedOnlyToExternalCollection If set to {@code false}, all loaded
	 * 		descriptors are added to the main repository descriptors collection
	 * @return Collection of newly loaded repository configurations
	 */
	@NonNull
	private static Collection<IComponentRepositoryDescriptor> loadUserConfigurations(boolean isLoadedOnlyToExternalCollection) {
		
		String name = null;
		String url = null;
		int order = -1;
		Boolean enabled = null;
		Boolean isReadOnly = null;
		IComponentRepositoryDescriptor descriptor = null;
		IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
		// Only the presence of the key matters, not its value. This method never resets isDnDUsed
		// to false.
		String dndFlag = prefs.get(PREFERENCES_DND_ELEMENT, null);
		if (dndFlag != null) {
			isDnDUsed = true;
		}
		final Preferences repositories = prefs.node(PREFERENCES_REPOSITORIES_ELEMENT);
		String[] repositoriesIDs = null;
		Collection<IComponentRepositoryDescriptor> list = new ArrayList<IComponentRepositoryDescriptor>();
		
		try {
			repositoriesIDs = repositories.childrenNames();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		// If the child nodes cannot be listed, an empty collection is returned and nothing is
		// added.
		if(repositoriesIDs == null){
			return list;
		}

		for (String repId : repositoriesIDs) {
			// Each entry is read on its own: nothing is carried over from the one before.
			name = null; url = null; order = -1; enabled = null; isReadOnly = null;
			
			final Preferences rep = repositories.node(repId);			
			String [] repParameters = null;
			
			try {
				repParameters = rep.keys();
			} catch (BackingStoreException ex) {
				ex.printStackTrace();
			}
			if(repParameters == null){
				continue;
			}
			for (String param : repParameters) {				
				String value = rep.get(param, "");
				if(PREFERENCES_REPOSITORY_NAME_ELEMENT.equals(param)) {
					name = value;
				}
				if(PREFERENCES_REPOSITORY_URL_ELEMENT.equals(param)) {
					url = value;
				}
				if(PREFERENCES_REPOSITORY_ENABLED_ELEMENT.equals(param)) {
					if(PREFERENCES_XML_FALSE_VALUE.equals(value)) {
						enabled = false;
					} else if(PREFERENCES_XML_TRUE_VALUE.equals(value)){
						enabled = true;
					}					
				}
				if(PREFERENCES_REPOSITORY_READONLY_ELEMENT.equals(param)) {
					if(PREFERENCES_XML_TRUE_VALUE.equals(value)) {
						isReadOnly = true;
					} else if(PREFERENCES_XML_FALSE_VALUE.equals(value)) {
						isReadOnly = false;
					}					
				}
				// An empty order value is skipped. A non-numeric one is logged and leaves order
				// unchanged; -1 means "not set".
				if(PREFERENCES_REPOSITORY_ORDER_ELEMENT.equals(param) && !"".equals(value)) {
					try{
						order = Integer.valueOf(value);
					} catch (NumberFormatException ex){
						ex.printStackTrace();
					}
				}					
			}
			// Entries with one or two keys are overrides for a predefined descriptor.
			// createConfigurationFromRepositoryDescriptor writes only Enabled and OrderPriority
			// for predefined repositories. They are applied only if a predefined descriptor with
			// that id is already in the main collection.
			if ((repParameters.length == 1) || (repParameters.length == 2)) {
    			for(String param : repParameters){
    				if (param.equals(PREFERENCES_REPOSITORY_ORDER_ELEMENT)
    						|| param.equals(PREFERENCES_REPOSITORY_ENABLED_ELEMENT)) {
    					continue;
    				}
    			}
    			IComponentRepositoryDescriptor d = getDescriptorWithSameIdFromCollection(repId,repositoryDescriptors);
                if((d != null) && (d.isPredefined())){
                	if(enabled != null) {
    					// This changes the descriptor held in the main collection, even when
    					// isLoadedOnlyToExternalCollection is true.
    					d.setEnabled(enabled.booleanValue());
    				}
                	if(order != -1) {
    					d.setPriorityOrder(order);
    				}
                	list.add(d);	
                }
            }
			// Five keys (Name, Url, ReadOnly, Enabled, OrderPriority) mark a user repository,
			// matching what createConfigurationFromRepositoryDescriptor writes for non-predefined
			// descriptors. Entries with any other key count are ignored.
			if(repParameters.length == 5){
				if((name != null) && (url != null) && (repId != null) 
						&& (isReadOnly != null) && (enabled != null) && (order != -1)){
					// Only "file:/" URLs become descriptors. The fifth constructor argument is
					// false here, while configuration-file descriptors pass true.
					if(url.startsWith(LOCAL_REPOSITORY_URL_PREFIX)){
						descriptor = new LocalComponentRepositoryDescriptor(name,url,repId,isReadOnly,false,true);
						descriptor.setEnabled(enabled);
						descriptor.setPriorityOrder(order);
						if(!isLoadedOnlyToExternalCollection) {
							addDescriptor(descriptor);
						}
						list.add(descriptor);	
					}
				}
			}
			
		}	
		
		return list;
	}
	
	/**
	 * Loads repositories configurations from XML configuration files.
	 * 
	 * @param configurationFiles Array of XML files, which should be read as
	 *            repository configuration files
	 * @param shouldBeAdded Flag specifying if loaded descriptors should be added
	 *            to the list of all available descriptors. If {@code true} all
	 *            successfully loaded descriptors are added to the main
	 *            repository descriptors collection.
	 * @return Collection of repository descriptors which where loaded and
	 *         created from {@code configurationFiles}
	 */
	@NonNull
	private static Collection<IComponentRepositoryDescriptor> load(File[] configurationFiles, boolean shouldBeAdded) {
        SAXBuilder builder = new SAXBuilder();
        builder.setReuseParser(true);
		Collection<IComponentRepositoryDescriptor> addedDesc = new ArrayList<IComponentRepositoryDescriptor>();
        
        if (configurationFiles != null) {
        	for(File file : configurationFiles){
                Document doc = null;
        		
        		try{
        			InputStream iStrm = new FileInputStream(file);
        			
        			if(iStrm != null){
        				try {
        					doc = builder.build(iStrm);
        				} catch (JDOMException e) {
        					PEConfigurationActivator.logAppend(IStatus.ERROR, 
    							"Invalid file format, unsupported repository configuration: " + file.getAbsolutePath());
        					doc = null;
        				} catch (IOException e) {
        					PEConfigurationActivator.logAppend(IStatus.ERROR, 
        							"Cannot read repository configuration file: " + file.getAbsolutePath());
        					doc = null;
        				} finally {
        					iStrm.close();
        				}
        			}
        		} catch (IOException e) {
					e.printStackTrace();
				}
        		
                if (doc != null) {
                    // The root element name is compared case-sensitively and must be "Repository".
                    // Files that fail here or in parsing are logged and skipped.
                    if (doc.getRootElement() != null && doc.getRootElement().getName().equals(CFG_REPOSITORY_ROOT_XML_ELEMENT)) {

        				IComponentRepositoryDescriptor descriptor = createRepositoryDescriptorFromConfiguration(doc.getRootElement(), file.getAbsolutePath());
        				
        				if(descriptor != null){
        					if(shouldBeAdded) {
        						addDescriptor(descriptor);
        					}
        					addedDesc.add(descriptor);
        				}
        				
        			} else {
        				PEConfigurationActivator.logAppend(IStatus.ERROR, 
        						"Invalid file format, unsupported repository configuration: " + file.getAbsolutePath());
        			}
                } else {
                	PEConfigurationActivator.logAppend(IStatus.ERROR, 
        							"Invalid file format, unsupported repository configuration: " + file.getAbsolutePath());
                }
			}
            
            return addedDesc;
        }
        
        return addedDesc;
	}
	
	/**
	 * Searches configuration directory of Processor Expert application for
	 * predefined configuration files and loads them. The descriptors are not
	 * added to the main collection of descriptors.
	 * 
	 * @param systemDirectoryPE Path to the application's configuration directory		 
	 * @return Collection of repository descriptors loaded from the predefined configuration files
	 */
	@NonNull
	public static Collection<IComponentRepositoryDescriptor> restoreDefault(String systemDirectoryPE){
		
		/* Bundle-predefined configurations */
		File cfgDirectory = new File(
				systemDirectoryPE + File.separator + REPOSITORIES_CONFIGURATION_FOLDER);
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(REPOSITORIES_CONFIGURATION_FILE_EXTENSION);
			}
		};
		
		File predefinedFiles[] = cfgDirectory.listFiles(filter);
		
		// Reads the predefined files without schema validation and without touching the main
		// collection. A missing directory gives an empty result.
		return load(predefinedFiles,false);
	}
	
	/**
	 * Checks validity of passed repository descriptor. The configuration is
	 * considered invalid when any of the following conditions are encountered:
	 * <ul>
	 * <li>Descriptor is {@code null} or does not consider itself valid.</li>
	 * <li>There already exists an enabled repository with the same name as
	 * the passed enabled descriptor.</li>
	 * <li>There already exists an enabled repository with the same repository
	 * path as the passed enabled descriptor.</li>
	 * <li>The descriptor has a directory which is also set as system
	 * directory or shared repository.</li>
	 * </ul>
	 * 
	 * @param descriptor Repository descriptor to validate
	 * @return {@code true} if provided descriptor is consider valid, otherwise
	 *         {@code false}
	 */	
	public static boolean validateDescriptor(@Nullable IComponentRepositoryDescriptor descriptor) {	
		return validateDescriptorTest(repositoryDescriptors, descriptor);
		
	}	
	
	/**
	 * Repository configuration validator for passing {@code descriptor}.
	 *  
	 * @param descriptors Collection of all repository descriptors available
	 * <br>Can be empty
	 * @param descriptor The repository descriptor to validate
	 * <br>If {@code null}, {@code false} is returned
	 * @return
	 * true if configuration of repository descriptor is valid,
	 * false otherwise
	 */
	public static boolean validateDescriptorTest(@NonNull Collection<IComponentRepositoryDescriptor> descriptors, 
			@Nullable IComponentRepositoryDescriptor descriptor) {
		
		// Entries with the same id as the descriptor are skipped, so a descriptor never conflicts
		// with its own previous version.
		if (descriptor == null || !descriptor.isDescriptorValid()) {
			return false;
		}
		
		boolean isValid = true;
		for (IComponentRepositoryDescriptor d : descriptors) {
			if(!descriptor.getId().equals(d.getId())) {
				// A name or resolved-path clash counts only when both repositories are enabled.
				if((d.getName().equals(descriptor.getName())
					|| d.getRealURLWithoutMacros().equals(descriptor.getRealURLWithoutMacros()))
					&& d.isEnabled() && descriptor.isEnabled()){
					isValid = false;
					break;
				}
				// This check does not depend on d. It runs only when at least one other id exists,
				// so with no other descriptors it is not reached.
				String systemDirectoryPE = UtilsText.safeString(PEConfiguration.getSystemDirectory()); 
				if(WorkbenchPreferencePage.isRepositoryURLSetOnSystemDirectoryOrSharedRepository(descriptor, systemDirectoryPE)){
					isValid = false;
					break;
				}
			}
		}

		return isValid;
	}
	
	/**
	 * Imports repositories configuration data from passed *.epf file.
	 * 
	 * @param fileName Name of the *.epf file to read configuration from
	 * @return Collection of successfully loaded repository descriptors.
	 *         <br>May be empty
	 */
	@NonNull
	public static Collection<IComponentRepositoryDescriptor> importRepositories(@Nullable String fileName){		
		
		IPreferencesService service = Platform.getPreferencesService();
		
		FileInputStream input = null;
		try {
			input = new FileInputStream(new File(fileName));
			// The file is imported into the live preference store before being read back, so
			// stored preferences change even though the main collection is not touched.
			service.importPreferences(input);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return CollectionsUtils.emptyList();
		} catch (CoreException e) {
			e.printStackTrace();
			return CollectionsUtils.emptyList();

		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					return CollectionsUtils.emptyList();
				}
		}
		// Loaded only into the returned collection; saveDescriptors is what applies it to the main
		// collection.
		Collection<IComponentRepositoryDescriptor> descriptors = new ArrayList<IComponentRepositoryDescriptor>(loadUserConfigurations(true));
		boolean isPredefined = false;
		for(IComponentRepositoryDescriptor d: descriptors){
			if(d.isPredefined()){
				isPredefined = true;
				break;
			}
		}
		// If the imported data holds no predefined repository, the defaults are appended so the
		// result always contains the system repository.
		if(!isPredefined){
			descriptors.add(createDefaultLocalSystemRepositoryDescriptor());
			if(PEConfiguration.UserWorkingDirectory != null &&
					!PEConfiguration.UserWorkingDirectory.equals(PEConfiguration.SystemDirectory)){
				
				descriptors.add(createDefaultLocalUserWorkingRepositoryDescriptor());
			}
		}
		
		return descriptors;	
	}
	
	/**
	 * Exports all user repositories data to a *.epf file.
	 * 
	 * @param fileName Name of the *.epf file to write configuration to
	 * @return {@code true} if export was successful, otherwise {@code false}
	 */
	public static boolean exportRepositories(@NonNull String fileName){

		IPreferencesService service = Platform.getPreferencesService();
		
		IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
		IEclipsePreferences node = (IEclipsePreferences) prefs.node(PREFERENCES_REPOSITORIES_ELEMENT);
		String[] repositoriesIDs = null;
		
		try {
			repositoriesIDs = node.childrenNames();
		} catch (BackingStoreException e) {
			return false;
		}
		
		File file = new File(fileName);
		// The target file must already exist; nothing is created here.
		if(!file.exists() || !file.isFile()){
			return false;
		}
		
		List<IComponentRepositoryDescriptor> descs = new ArrayList<IComponentRepositoryDescriptor>();
		for(IComponentRepositoryDescriptor d : repositoryDescriptors){
			if(d.isPredefined()){
				descs.add(d);
			}
		}
		// Predefined ids and stored ids with no descriptor in memory are excluded, so only user
		// repositories currently held are exported.
		List<String> excludeList = new ArrayList<String>();
		for(int i = 0; i < descs.size(); i++){
			excludeList.add(descs.get(i).getId());
		}
		for(String id : repositoriesIDs){
			if(getDescriptorWithSameIdFromCollection(id,repositoryDescriptors) == null){
				excludeList.add(id);
			}
		}
		try {
			OutputStream output = new FileOutputStream(file);
			
			
			try {
				service.exportPreferences(node,output, excludeList.toArray(new String[0]));
				output.close();
				// The filtered copy is written to a sibling ".tmp" file and then replaces the
				// export. If the delete or rename fails, false is returned.
				File tempFile = new File(file.getAbsolutePath() + ".tmp");
		    	BufferedReader br = new BufferedReader(new FileReader(file));
		    	PrintWriter pw = new PrintWriter(new FileWriter(tempFile));
		    	String line = null;
		    	String lineToRemove = ComponentRepositoriesConfiguration.PREFERENCES_REPOSITORIES_ELEMENT + ComponentRepositoriesConfiguration.PREFERENCES_KEY_VALUE_SEPARATOR;
		    	String orderElement = ComponentRepositoriesConfiguration.PREFERENCES_REPOSITORY_ORDER_ELEMENT + 
		    			ComponentRepositoriesConfiguration.PREFERENCES_KEY_VALUE_SEPARATOR;
		    	while ((line = br.readLine()) != null) {
		    		// Lines containing "Repositories=" are dropped from the exported file; all
		    		// other lines are copied unchanged apart from the order rewrite.
		    		if(!line.trim().contains(lineToRemove)) {
		    			if (!line.trim().contains(orderElement)) {
			    			pw.println(line);
			    			pw.flush();
			    		} else {
			    			// Every exported OrderPriority value is rewritten to 0. For example
			    			// "...OrderPriority=3" becomes "...OrderPriority=0". On import, 0 is
			    			// stored as the order, and DescriptorComparator treats 0 as unset, so
			    			// imported repositories sort after ordered ones and by name.
			    			String newLine = line.substring(0, line.indexOf(orderElement) + orderElement.length()) + "0";
			    			pw.println(newLine);
			    			pw.flush();
			    		}
		    		}		    		
		    	}
		    	pw.close();
		    	br.close();		    	
		    	if (!file.delete()) {
		    	    return false;
		    	}		    	
		    	if (!tempFile.renameTo(file)) {
		    	    return false;
		    	}
				return true;
				
			} finally {
				output.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
		} catch (CoreException e) {
			e.printStackTrace();			
			
		} catch (IOException e) {
			e.printStackTrace();
			
		}
		return false;
	}	
	
	/**
	 * Registers a new listener for repository descriptor changes.
	 * 
	 * @param listener Instance of a listener to register
	 */
    public synchronized static void addListener(@NonNull IRepositoryDescriptorChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes existing repository descriptor change listener.
	 * 
	 * @param listener Instance of a listener to remove
	 */
    public synchronized static void removeListener(@NonNull IRepositoryDescriptorChangeListener listener) {
		listeners.remove(listener);
	}  
    
    /**
     * Fires a new repository descriptor event to all registered listeners.
     * 
     * @param descriptor Repository descriptor, which is being changed
     * @param changeType Type of the of change event
     */
	private synchronized static void fireDescriptorChangeEvent(@NonNull IComponentRepositoryDescriptor descriptor, @NonNull RepositoryChangeType changeType) {
		RepositoryDescriptorEvent event = new RepositoryDescriptorEvent(descriptor, changeType);
		// Listeners run while the class lock is held. A callback must not add or remove listeners,
		// because the collection is being iterated.
		for (IRepositoryDescriptorChangeListener listener : listeners) {
			listener.repositoryDescriptorChangeReceive(event);
		}
	}	

}
