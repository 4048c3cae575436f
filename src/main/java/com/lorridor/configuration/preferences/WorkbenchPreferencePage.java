/*
 * Edits the system directory path and a checkable, reorderable table of component repositories on
 * one preference page. All repository edits go to the static working list temporaryDescriptors,
 * which is copied from ComponentRepositoriesConfiguration when the class loads and again on
 * dispose; the table, label providers and uniqueness and validity checks all read that list.
 * performOk renumbers priorities from row order and writes the list back with saveDescriptors.
 * Import first exports the current preferences to a backup file whose path is kept in
 * pathToImportBackUp; Cancel or dispose imports it back, and OK deletes it. A changed system
 * directory sets restartRequired, and dispose then schedules a workbench restart.
 */
package com.lorridor.configuration.preferences;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.configuration.repositories.AComponentRepositoryDescriptor;
import com.lorridor.configuration.repositories.ComponentRepositoriesConfiguration;
import com.lorridor.configuration.repositories.IComponentRepositoryDescriptor;
import com.lorridor.configuration.repositories.IRepositoryChangeValidator;
import com.lorridor.configuration.repositories.LocalComponentRepositoryDescriptor;
import com.lorridor.ui.swt.SWTFactoryProxy;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.files.UtilsFile;
import com.lorridor.utils.lang.CollectionsUtils;
import com.lorridor.utils.runtime.Rap;
import com.lorridor.utils.text.UtilsText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.preference.StringButtonFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.progress.UIJob;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Preference page whose edits are held in static state shared by every instance, so the static
 * helpers such as addRepository and getSystemRepositoryCheckMessage can work without a page;
 * dispose resets that state from the stored configuration.
 */
@SuppressWarnings("restriction")
public class WorkbenchPreferencePage extends PropertyPage implements IWorkbenchPreferencePage {

	/**
	 * Result of getUniquenessCheckResult: whether an enabled descriptor's name, real URL, both or
	 * neither clash with another enabled descriptor in the working list; getUniquenessErrorMessage
	 * maps each value to its message.
	 */
	public enum UniquenessResult
	{
		NAME_DUPLICITY,
		URL_DUPLICITY,
		DOUBLE_DUPLICITY,
		NO_DUPLICITY
	};

	/**
	 * Label provider for the Location column: the text is the descriptor's URL, and for enabled
	 * descriptors it adds an error icon and a tooltip that lists every check that failed.
	 */
	class ViewLocationLabelProvider extends ColumnLabelProvider {

		/** The blank base and the error icon drawn on it: made on first use, disposed with the column. */
		private Image baseImage;
		private Image errorImage;

		/**
		 * Returns no icon for disabled descriptors and for enabled ones that pass all four checks:
		 * no duplicate, row index within the limit, isDescriptorValid, and not placed on the
		 * system or shared directory. Any failure returns one error image that is built once and
		 * shared by all rows.
		 */
		@SuppressWarnings("deprecation")
		public Image getImage(Object element) {
			if ((element instanceof IComponentRepositoryDescriptor) && (((IComponentRepositoryDescriptor)element).isEnabled() == true))
			{
				UniquenessResult result = getUniquenessCheckResult((IComponentRepositoryDescriptor)element, null);

				if (((result == UniquenessResult.NO_DUPLICITY) && isRepositoryIndexInTableLessThanLimit((IComponentRepositoryDescriptor)element)) &&
					((IComponentRepositoryDescriptor)element).isDescriptorValid() &&
					(getSystemRepositoryCheckMessage((IComponentRepositoryDescriptor)element) == null))
					 return null;

				if (errorImage == null)
				{
					ImageDescriptor errorImageDescriptor = ImageDescriptor.createFromImage(PlatformUI
							.getWorkbench().getSharedImages()
							.getImage(ISharedImages.IMG_OBJS_ERROR_TSK));
					// Builds a blank image five pixels smaller than the row height (a 20-pixel row
					// gives 15 by 15), keeps only its ImageData and disposes the temporary image
					// straight away, so no handle leaks.
					Image newImg = new Image(PlatformUI.getWorkbench().getDisplay(),viewer.getTable().getItemHeight() - 5,viewer.getTable().getItemHeight() - 5);
					final ImageData data = newImg.getImageData();
					newImg.dispose();
					// The palette's white pixel is marked transparent, so base pixels holding that
					// value are not painted and only the overlay shows.
					final int pixel = data.palette.getPixel(new RGB(255,255,255));
					data.transparentPixel = pixel;
					baseImage = new Image(PlatformUI.getWorkbench().getDisplay(),data);
					// The error icon is overlaid at the top left; createImage returns a new Image
					// that this provider owns and frees in dispose.
					DecorationOverlayIcon decoImage = new DecorationOverlayIcon(baseImage,errorImageDescriptor,
							IDecoration.TOP_LEFT);
					errorImage = decoImage.createImage();
				}

				return errorImage;
			}
			else
				return null;
		}

		/**
		 * Shows the URL as stored, macros included; the checks compare getRealURLWithoutMacros
		 * instead.
		 */
		public String getText(Object element) {
			return ((IComponentRepositoryDescriptor)element).getURL();
		}

		@Override
		public String getToolTipText(Object element) {
			// Builds the tooltip from the same checks getImage uses, appended in the order limit,
			// validity (with the directory existence check), uniqueness, system directory, with no
			// separator between parts; returns null when all pass so that no tooltip shows.
			if ((element != null) && (element instanceof IComponentRepositoryDescriptor) && (((IComponentRepositoryDescriptor)element).isEnabled() == true))
			{
				String msg = null;

				String uniquenessMsg = null;
				String limitMsg = null;
				// Worked out for every enabled element; it stays null unless the URL resolves to
				// the system or shared repository directory.
				String sysDirectoryMsg = WorkbenchPreferencePage.getSystemRepositoryCheckMessage((IComponentRepositoryDescriptor)element);
				UniquenessResult result = getUniquenessCheckResult((IComponentRepositoryDescriptor)element, null);
				uniquenessMsg = getUniquenessErrorMessage(result);
				
				if (!((IComponentRepositoryDescriptor)(element)).isDescriptorValid())
					msg = getGeneralValidityCheckMessage((IComponentRepositoryDescriptor)element, true);
				if (!isRepositoryIndexInTableLessThanLimit((IComponentRepositoryDescriptor)element))
					limitMsg = Messages.WorkbenchPreferencePage_MaxAmountTooltipMessage;

				String message = "";

				if (limitMsg != null) message+=limitMsg;
				if (msg != null) message+=msg;
				if (uniquenessMsg != null) message+=uniquenessMsg;
				if (sysDirectoryMsg !=null) message+=sysDirectoryMsg;
				return (message.isEmpty()) ? null : message;
			}
			else
				return null;
		}

		/**
		 * Both images are created together in getImage, so a non-null errorImage means baseImage
		 * exists as well.
		 */
		@Override
		public void dispose() {
			if (errorImage != null)
			{
				errorImage.dispose();
				baseImage.dispose();
			}
			super.dispose();
		}

	}	

	/**
	 * Editor for the system directory: a plain StringFieldEditor under RAP, otherwise a
	 * DirectoryFieldEditor built by reflection in createContents.
	 */
	StringFieldEditor systemDirectoryPE;
	private Composite dirPanel;
	private Composite repositoryPanel;
	private Label noticeLabel;
	IWorkbench workbench;
	private Button buttonCreateSnapshot;
	private Button buttonUseWorkspaceSystemDir;
	private Button buttonAddRepository;
	Button buttonEditRepository;
	Button buttonRemoveRepository;
	private Button buttonImportRepository;
	private Button buttonExportRepository;
	private TableViewerColumn colLocation;
	/**
	 * Checkbox table whose input is the live temporaryDescriptors list; its visual row order is
	 * what setPriorityOrder turns into priorities.
	 */
	CheckboxTableViewer viewer;
	/**
	 * Column of add, edit, remove, import and export buttons; updateEnabilityOfConfiguration casts
	 * every child to Button, so only buttons may be added here.
	 */
	Composite buttonsGroup;
	/**
	 * Error marker on the system directory text, shown while that text does not name an existing
	 * directory.
	 */
	ControlDecoration systemLocationDecorator;

	/**
	 * Workspace-relative system directory as currently edited; static so
	 * getSystemRepositoryCheckMessage can test descriptors against it. The property listener and
	 * performDefaults update it.
	 */
	@NonNull
	public static String actualSystemDirectoryPath = UtilsText.safeString(UtilsFile.getWorkspaceRelativePath(PEConfiguration.SystemDirectory));
	/**
	 * Cleared when the user ticks the toggle in the enable or disable confirmation; being static,
	 * the choice lasts for every later page instance while the class stays loaded.
	 */
	static boolean isEnableDialogDisplayed = true;

	@NonNull
	static String EXPORTED_FILE_EXTENSION = ".epf";

	/**
	 * Set in performOk when the system directory changed; dispose reads it to schedule the
	 * restart.
	 */
	private boolean restartRequired = false;

	/**
	 * Per descriptor id, the RemoveDialog checkbox value (true means delete the folder as well);
	 * removeUserRepositories stores false. Cleared at class load and on dispose.
	 */
	@NonNull
	public static final Map<String,Boolean> deletedFlags = new HashMap<String,Boolean>();
	/**
	 * Absolute path of the preference backup made before the first import; while non-null, Cancel
	 * and dispose restore from it and OK deletes it.
	 */
	@Nullable
	static String pathToImportBackUp = null;

	/**
	 * Folder under the workspace metadata that holds runtime instance preference files, ending in
	 * a separator so a file name can be appended; createBackUp writes there.
	 */
	@NonNull
	static final String pathToWorkspacePrefs = ResourcesPlugin.getWorkspace().getRoot()
			.getLocation().toFile().getPath()+File.separator+".metadata"+File.separator+".plugins"+File.separator+"org.eclipse.core.runtime"+File.separator+".settings"+File.separator;

	/**
	 * Descriptors removed with folder deletion requested that were never in the stored
	 * configuration; performOk deletes their directories, and dispose empties the list.
	 */
	@NonNull
	static final List<IComponentRepositoryDescriptor> notStoredDeletedDescriptors = new ArrayList<IComponentRepositoryDescriptor>();

	/**
	 * Working copy that every edit on the page targets; nothing reaches the stored configuration
	 * until saveDescriptors is called with it.
	 */
	@NonNull
	static final Collection<IComponentRepositoryDescriptor> temporaryDescriptors = new ArrayList<IComponentRepositoryDescriptor>();

	/**
	 * Fills the working copy from the stored configuration as soon as the class loads.
	 */
	static
	{
		initializeTemporaryDescriptors();
		deletedFlags.clear();
	}

	/**
	 * Drops the working list and refills it with fresh copies of the stored descriptors,
	 * discarding unsaved edits.
	 */
	static void initializeTemporaryDescriptors()
	{
		temporaryDescriptors.clear();
		deepCopy(ComponentRepositoriesConfiguration.getRepositoryDescriptors());
	}

	/**
	 * Appends without clearing: each source becomes a new LocalComponentRepositoryDescriptor with
	 * its name, URL, id, read-only, predefined and shared-package flags, enabled state and
	 * priority, so later edits never touch the source objects.
	 */
	@SuppressWarnings("null")
	static void deepCopy(@NonNull Collection<IComponentRepositoryDescriptor> descriptors)
	{
		for (IComponentRepositoryDescriptor d : descriptors)
		{
			IComponentRepositoryDescriptor newD = new LocalComponentRepositoryDescriptor(
					d.getName(), d.getURL(),
					d.getId(), d.isReadOnly(),
					d.isPredefined(),
					d.isSharedFilesPackageAccessible());
			newD.setEnabled(d.isEnabled());
			newD.setPriorityOrder(d.getPriorityOrder());
			temporaryDescriptors.add(newD);
		}
	}

	/**
	 * Scans the working list for enabled descriptors with a different id whose name or real URL
	 * equals the new descriptor's; a disabled new descriptor never clashes. When editing,
	 * oldDescriptor's former name and URL are skipped. Example: adding enabled "A" at /x while
	 * enabled "A" with id 2 sits at /y and oldDescriptor is null gives NAME_DUPLICITY.
	 */
	@NonNull
	static UniquenessResult getUniquenessCheckResult(@NonNull IComponentRepositoryDescriptor newDescriptor, @Nullable  IComponentRepositoryDescriptor oldDescriptor)
	{
		// Passing the unchanged descriptor as both arguments reports no clash without scanning.
		if (newDescriptor.equals(oldDescriptor))
			return UniquenessResult.NO_DUPLICITY;

		 String oldName = null;
		 String oldUrl = null;


		 // With no old descriptor these stay null, and equals(null) is false, so the skip for
		 // former values below never applies.
		 if (oldDescriptor != null)
		 {
			 oldName = oldDescriptor.getName();
			 oldUrl = oldDescriptor.getRealURLWithoutMacros();
		 }

		 boolean isName = false;
		 boolean isURL = false;

		 for (IComponentRepositoryDescriptor desc : temporaryDescriptors)
		 {
			 boolean nameEqual = (desc.getName().equals(newDescriptor.getName())) && (desc.isEnabled()) && (newDescriptor.isEnabled()) && !(desc.getId().equals(newDescriptor.getId()));
			 boolean negNameEqual = !(desc.getName().equals(oldName));
			 boolean urlEqual =  (desc.getRealURLWithoutMacros().equals(newDescriptor.getRealURLWithoutMacros())) && (desc.isEnabled()) && (newDescriptor.isEnabled()) && !(desc.getId().equals(newDescriptor.getId()));
			 boolean negUrlEqual = !(desc.getRealURLWithoutMacros().equals(oldUrl));

			 if ((nameEqual) && (negNameEqual))
				 isName = true;
			 if ((urlEqual) && (negUrlEqual))
				 isURL = true;
		 }


		 // Both flags give DOUBLE_DUPLICITY, neither gives NO_DUPLICITY, and exactly one gives
		 // NAME_DUPLICITY or URL_DUPLICITY.
		 if ((isName) && (isURL))
			 return UniquenessResult.DOUBLE_DUPLICITY;
		 else
			if ((isName == false) && (isURL == false))
				 return UniquenessResult.NO_DUPLICITY;
			 else
				 if ((isName) && (isURL == false))
					 return UniquenessResult.NAME_DUPLICITY;
				 else
					 return UniquenessResult.URL_DUPLICITY;
	}

	/**
	 * Appends one message per failed check: empty name, invalid name characters, macro conversion
	 * failure, a missing directory (only when isFileExistenceCheckIncluded), a minimal release
	 * train above RELEASE_TRAIN_VERSION, invalid product versions, and an invalid KDSK repository.
	 * Returns null when every check passes.
	 */
	@Nullable
	static String getGeneralValidityCheckMessage(@NonNull IComponentRepositoryDescriptor descriptor, boolean isFileExistenceCheckIncluded)
	{
		String msg = "";

		    boolean isNameEmpty = (descriptor.getName().isEmpty());
		    boolean containsNameInvalidCharacter = LocalComponentRepositoryDescriptor.containsRepositoryNameInvalidCharacters(descriptor.getName());
			boolean isConversionFailed = LocalComponentRepositoryDescriptor.getPathWithoutMacro(descriptor.getURL()) == null;
			boolean isMinimalReleaseVersionHigher = descriptor.getMinimalReleaseTrainVersion() > PEConfiguration.RELEASE_TRAIN_VERSION;
			boolean isProductVersionsNotValid = !AComponentRepositoryDescriptor.isProductVersionsValid(descriptor.getValidProducts());
			boolean isKDSKNotValidRepository = !LocalComponentRepositoryDescriptor.isValidKDSKrepository(descriptor);
			String listOfProduct = null;
			// Joins the valid products with ", ", so ["a", "b"] gives "a, b"; an empty list leaves
			// it null, and that null is what the product message is formatted with.
			for (String s : descriptor.getValidProducts())
			{
				if (listOfProduct == null)
				{
					listOfProduct = s;
					continue;
				}
				listOfProduct += ", "+s;
			}
		    String url = descriptor.getRealURLWithoutMacros();
		    File file = new File(url);

		    // An empty real URL, a path that does not exist, or a path that is a file all count as
		    // a missing directory.
		    boolean isDirectoryNonExists = (url.length() <= 0) || (!file.exists()) || (!file.isDirectory());

		    msg = (isNameEmpty) ? msg+Messages.WorkbenchPreferencePage_NameEmptyToolTipMessage+" " : msg;
		    msg = (containsNameInvalidCharacter) ? msg+Messages.WorkbenchPreferencePage_RepositoryNameInvalidCharacter+" " : msg;
		    msg = (isConversionFailed) ? msg+Messages.WorkbenchPreferencePage_InvalidVariableConversion+" " : msg;
		    if (isFileExistenceCheckIncluded)
				msg = (isDirectoryNonExists) ? msg+Messages.WorkbenchPreferencePage_DirectoryNonExistToolTipMessage+" " : msg;
		    msg = (isMinimalReleaseVersionHigher) ? msg+
		    		MessageFormat.format(Messages.WorkbenchPreferencePage_MinimalReleaseTrainProblem,descriptor.getMinimalReleaseTrainVersion())+" " : msg;
		    // These last two parts get no trailing space, unlike the earlier ones.
		    msg = (isProductVersionsNotValid) ? msg+
		    		MessageFormat.format(Messages.WorkbenchPreferencePage_ValidProductMessage,listOfProduct) : msg;
		    msg = (isKDSKNotValidRepository) ? msg+Messages.WorkbenchPreferencePage_KDSKrepositoryValidMsg : msg;

		  return (msg.isEmpty()) ? null : msg;
	}

	/**
	 * Returns the message for a descriptor placed on the current system directory or the shared
	 * repository directory, otherwise null.
	 */
	@Nullable
	public static String getSystemRepositoryCheckMessage(@NonNull IComponentRepositoryDescriptor descriptor)
	{
		String msg = null;

		if (isRepositoryURLSetOnSystemDirectoryOrSharedRepository(descriptor, actualSystemDirectoryPath))
			msg = Messages.WorkbenchPreferencePage_CannotUseSystemDirectoryAsRepositoryMsg;

		return msg;
	}

	/**
	 * Compares canonical paths, so different spellings of one folder still match; only
	 * non-predefined descriptors are flagged, whether they point at the system directory or at the
	 * shared repository directory.
	 */
	@SuppressWarnings("null")
	public static boolean isRepositoryURLSetOnSystemDirectoryOrSharedRepository(@NonNull IComponentRepositoryDescriptor descriptor, @NonNull String systemDirectory)
	{
		String descriptorURL = descriptor.getRealURLWithoutMacros();

		// If canonicalization throws, any path not yet converted stays in its raw form and the
		// comparison goes ahead with it.
		try {
			systemDirectory = UtilsText.safeString(new File(systemDirectory).getCanonicalPath());
			descriptorURL = new File(descriptorURL).getCanonicalPath();
		} catch (IOException e) {}

		if ((descriptorURL.equals(systemDirectory)) && (!descriptor.isPredefined()))
			return true;

		String sharedRepoDir = PEConfiguration.getSharedRepositoryDirectory();
		// With no shared repository directory configured, only the system directory test applies.
		if (sharedRepoDir != null)
		{
			try {
				sharedRepoDir = new File(sharedRepoDir).getCanonicalPath();
			} catch (IOException e) {}
			if ((descriptorURL.equals(sharedRepoDir)) && (!descriptor.isPredefined()))
				return true;
		}

		return false;
	}

	/**
	 * Returns false when an enabled working descriptor has this real URL and, if editedDesc is
	 * given, a different id. When url contains "file:/", its first six characters are dropped
	 * before canonicalizing, so "file:/C:/repo" becomes "C:/repo".
	 */
	static boolean isURLUnique(@Nullable String url, @Nullable IComponentRepositoryDescriptor editedDesc)
	{
		String transformUrl = ((url != null) && url.contains("file:/")) ? url.substring("file:/".length()) : "";
		try {
			transformUrl = new File(transformUrl).getCanonicalPath();
		} catch (IOException e) {}
		for (IComponentRepositoryDescriptor d : temporaryDescriptors)
		{
			if ((d.getRealURLWithoutMacros().equals(transformUrl)) && (d.isEnabled()))
			{
				if (editedDesc != null)
				{
					if (!d.getId().equals(editedDesc.getId()))
						return false;
				}
				else
					return false;
			}
		}

		return true;
	}

	/**
	 * Same rule as isURLUnique on names: exact, case-sensitive equality with an enabled working
	 * descriptor of another id; a null name never matches.
	 */
	static boolean isNameUnique(@Nullable String name, @Nullable IComponentRepositoryDescriptor editedDesc)
	{
		for (IComponentRepositoryDescriptor d : temporaryDescriptors)
		{
			if ((d.getName().equals(name)) && (d.isEnabled()))
			{
				if (editedDesc != null)
				{
					if (!d.getId().equals(editedDesc.getId()))
						return false;
				}
				else
					return false;
			}
		}
		return true;
	}

	/**
	 * Linear search by id in the working list; returns the first match or null.
	 */
	static IComponentRepositoryDescriptor findTemporaryDescriptorById(String id)
	{
		for (IComponentRepositoryDescriptor d : temporaryDescriptors)
		{
			if (d.getId().equals(id))
					return d;
		}

		return null;
	}

	/**
	 * Replaces the entry with this id by desc, which is appended at the end; if no entry has the
	 * id, desc is still added.
	 */
	void updateTemporaryDescriptors(String id, IComponentRepositoryDescriptor desc)
	{
		deleteTemporaryDescriptors(id);
		temporaryDescriptors.add(desc);
	}

	/**
	 * Returns false when the id is not in the working list. If the id's deleted flag is true and
	 * no stored descriptor has that id, so it was added during this session, the descriptor is
	 * queued so performOk deletes its directory; stored ones are not queued here.
	 */
	boolean deleteTemporaryDescriptors(String id)
	{
		IComponentRepositoryDescriptor descToDelete = findTemporaryDescriptorById(id);
		if (descToDelete == null)
			return false;
		Boolean result = deletedFlags.get(id);
		if ((result != null) && (result == true))
		{
			boolean isFound = false;
			for (IComponentRepositoryDescriptor d : ComponentRepositoriesConfiguration.getRepositoryDescriptors())
			{
				if (d.getId().equals(id))
				{
					isFound = true;
					break;
				}
			}
			if (isFound == false)
				notStoredDeletedDescriptors.add(descToDelete);
		}
		temporaryDescriptors.remove(descToDelete);
		return true;
	}

	/**
	 * Builds the page: a three-column grid for the system directory row, into which
	 * createRepositoryPanel also adds the table and buttons, then a hidden button group and a red
	 * notice label. The initial value is the stored system directory in workspace-relative form,
	 * and a path that is not a directory disables the repository controls from the start.
	 */
	@Override
	protected Control createContents(Composite parent) {
		setContextHelp(parent);

		setTitle(Messages.WorkbenchPreferencePage_LorriDorPathsTitle);

		Composite panel = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		panel.setLayout(gl);

		Label label = new Label(panel,SWT.NONE);
		label.setText(Messages.WorkbenchPreferencePage_LabelDirConfiguration);

		dirPanel = new Composite(panel, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		dirPanel.setLayoutData(gd);
		// Under RAP a plain text editor plus a filler label takes the place of the browse button;
		// otherwise DirectoryFieldEditor is looked up by name and built with the same label and
		// hint.
		if (Rap.isActive())
		{
			systemDirectoryPE = new StringFieldEditor(
					Messages.WorkbenchPreferencePage_LabelSystemDirectory,
					Messages.WorkbenchPreferencePage_HintSystemDirectory,
					dirPanel);
			new Label(dirPanel,SWT.NONE);
		}
		else
		{
			//DirectoryFieldEditor
			try {

				Class<?> clazz = Class.forName("org.eclipse.jface.preference.DirectoryFieldEditor");

				Constructor<?> c = clazz.getConstructor(String.class, String.class,
						Composite.class);

				systemDirectoryPE = (StringFieldEditor) c.newInstance(
						Messages.WorkbenchPreferencePage_LabelSystemDirectory,
						Messages.WorkbenchPreferencePage_HintSystemDirectory,
						dirPanel);

			} catch (Exception e3) {
				assert(false);
			}
		}
		systemDirectoryPE.getTextControl(dirPanel).setToolTipText(Messages.WorkbenchPreferencePage_SystemDirectoryHint);
		systemDirectoryPE.getLabelControl(dirPanel).setToolTipText(Messages.WorkbenchPreferencePage_SystemDirectoryHint);


		((GridLayout)dirPanel.getLayout()).numColumns = 3;

		// Empty label that takes one cell of the three-column grid, so the repository widgets
		// added next keep their columns.
		@SuppressWarnings("unused")
		Label tmp = new Label(dirPanel,SWT.NONE);
		tmp.setText("");
		
		// The repository table and buttons must exist before the directory check below, which
		// enables or disables them.
		createRepositoryPanel(dirPanel);

		Group groupButtons = new Group(panel,SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		groupButtons.setLayoutData(gd);

		gl = new GridLayout(3,true);
		groupButtons.setText(Messages.WorkbenchPreferencePage_GroupLabel);
		groupButtons.setLayout(gl);
		buttonCreateSnapshot = new Button(groupButtons,SWT.FLAT);
		buttonCreateSnapshot.setText(Messages.WorkbenchPreferencePage_CreateSnapshot);
		buttonCreateSnapshot.setToolTipText(Messages.WorkbenchPreferencePage_CreateSnapshotHint);
		// Fills in the default folder under ${workspace_loc} and refreshes the notice; this button
		// and the next do the same thing and sit in a group that is hidden below.
		buttonCreateSnapshot.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				systemDirectoryPE.setStringValue("${workspace_loc}"+File.separator+"LorriDor");
				setWidgets();
			}
		});

		buttonUseWorkspaceSystemDir = new Button(groupButtons,SWT.FLAT);
		buttonUseWorkspaceSystemDir.setText(Messages.WorkbenchPreferencePage_ButtonApplyLabel);
		buttonUseWorkspaceSystemDir.setToolTipText(Messages.WorkbenchPreferencePage_ButtonApplyTooltip);
		buttonUseWorkspaceSystemDir.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				systemDirectoryPE.setStringValue("${workspace_loc}"+File.separator+"LorriDor");				
				setWidgets();
			}
		});

		// Red notice made visible by setWidgets while the edited path differs from the stored
		// system directory.
		noticeLabel = new Label(panel,SWT.BOTTOM);
		noticeLabel.setText(Messages.WorkbenchPreferencePage_LabelNotice);
		noticeLabel.setVisible(false);
		Color color = noticeLabel.getDisplay().getSystemColor(SWT.COLOR_RED);

		noticeLabel.setForeground(color);

		// The stored absolute path is shown workspace-relative; setWidgets runs after it so the
		// notice starts hidden when nothing changed.
		String localPath = UtilsFile
				.getWorkspaceRelativePath(PEConfiguration.SystemDirectory);
		systemDirectoryPE.setStringValue(localPath);
		setWidgets();

		FieldDecoration fieldDecoration = FieldDecorationRegistry
				.getDefault().getFieldDecoration(
						FieldDecorationRegistry.DEC_ERROR);
		systemLocationDecorator = new ControlDecoration(systemDirectoryPE
				.getTextControl(dirPanel), SWT.LEFT | SWT.TOP);
		systemLocationDecorator.setImage(fieldDecoration.getImage());
		systemLocationDecorator
				.setDescriptionText(Messages.WorkbenchPreferencePage_SystemDirectoryErrorMsg);

		systemLocationDecorator.hide();


		// A path whose macros cannot be expanded, or that is not a directory, shows the marker and
		// disables the repository controls before the user touches anything.
		String convertedSystemPath = LocalComponentRepositoryDescriptor.getPathWithoutMacro(UtilsText.safeString(localPath));
		if ((convertedSystemPath == null) || (!new File(convertedSystemPath).isDirectory()))
		{
			systemLocationDecorator.show();
			updateEnabilityOfConfiguration(false);
		}

		// On a value change (for example from the browse button) it refreshes the notice, rewrites
		// the value in workspace-relative form, updates the static path used by the repository
		// checks, and toggles the marker and repository controls on whether that path is a
		// directory.
		systemDirectoryPE.setPropertyChangeListener(new IPropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				setWidgets();

				systemDirectoryPE.setStringValue(UtilsFile
						.getWorkspaceRelativePath(systemDirectoryPE
								.getStringValue()));
				actualSystemDirectoryPath = UtilsText.safeString(UtilsFile.getWorkspaceRelativePath(systemDirectoryPE
								.getStringValue()));

				// getFullWorkspacePath expands the workspace-relative form back to an absolute
				// path before the directory test.
				if (!(new File(UtilsFile.getFullWorkspacePath(actualSystemDirectoryPath))).isDirectory())
				{
					systemLocationDecorator.show();
					updateEnabilityOfConfiguration(false);
				}
				else
				{
					systemLocationDecorator.hide();
					updateEnabilityOfConfiguration(true);
				}
			}

		});

		// Re-runs the directory check on every key release so the marker follows typing; the
		// static path is only updated by the property listener.
		systemDirectoryPE.getTextControl(dirPanel).addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				Text text = (Text) e.getSource();
				String string = UtilsText.safeString(text.getText());

				if (!(new File(UtilsFile.getFullWorkspacePath(string))).isDirectory())
				{
					systemLocationDecorator.show();
					updateEnabilityOfConfiguration(false);
				}
				else
				{
					systemLocationDecorator.hide();
					updateEnabilityOfConfiguration(true);
				}
			}
		});

		// Hide this group
		groupButtons.setVisible(false);

		return panel;
	}

	/**
	 * Does nothing before the repository widgets exist or after they are disposed. When enabling,
	 * it also sends an empty Selection event to the table's listeners before the table itself is
	 * re-enabled.
	 */
	void updateEnabilityOfConfiguration(boolean isEnabled)
	{
		if ((buttonsGroup != null) && (!buttonsGroup.isDisposed()) && (viewer != null) && (!viewer.getTable().isDisposed()))
		{
			buttonsGroup.setEnabled(isEnabled);
			Control[] buttons = buttonsGroup.getChildren();
			for (Control c : buttons)
			{
				((Button)c).setEnabled(isEnabled);
			}
			if (isEnabled == true) viewer.getTable().notifyListeners(SWT.Selection,new Event());
			viewer.getControl().setEnabled(isEnabled);
		}
	}

	/**
	 * Asks the change validator which projects use the descriptor; with no validator or no such
	 * projects it returns true. Otherwise it shows a question listing them and returns the answer,
	 * e.g. projects p1 and p2 give the plural texts with "p1, p2" and the action word filled in
	 * twice.
	 */
	boolean canDisableOrRemoveRepository(@Nullable IComponentRepositoryDescriptor descriptor, boolean isRemove)
	{
		IRepositoryChangeValidator validator = ComponentRepositoriesConfiguration.getRepositoryChangeValidator();

		if (validator != null)
		{
			Collection<String> projectNames = validator.getProjectsNameForRepository(descriptor);
			String formated = CollectionsUtils.formatList(projectNames,", ",null);
			boolean isSingleProject = projectNames.size() == 1;
			if (!projectNames.isEmpty())
			{
				String action = (!isRemove) ?  Messages.WorkbenchPreferencePage_DisableWarningAction : Messages.WorkbenchPreferencePage_RemoveWarningAction;
				String firstPart = isSingleProject ? Messages.WorkbenchPreferencePage_SingleProjectOpenMsg : Messages.WorkbenchPreferencePage_DisabilityAndRemoveActionWarningMsg;
				String lastPart = isSingleProject ? Messages.WorkbenchPreferencePage_DisabilityOrRemoveWarningListOfAffectedProjects : Messages.WorkbenchPreferencePage_MoreProjectList;
				String message = MessageFormat.format(firstPart+System.getProperty("line.separator")+
						Messages.WorkbenchPreferencePage_DisabilityAndRemoveActionConfirmationQuestion+System.getProperty("line.separator")
						+lastPart,action, action, formated);
				return MessageDialog.openQuestion(getShell(), Messages.WorkbenchPreferencePage_DisabilityAndRemoveActionWarningHeader, message);
			}
		}

		return true;
	}

	/**
	 * Adds to the directory grid two filler cells, a heading spanning all three columns, the table
	 * spanning two, and the button column in the third. It then loads the working list, sets check
	 * marks and priorities, and saves the list at once, so opening the page already stores the
	 * renumbered priorities.
	 */
	private void createRepositoryPanel(Composite panel) {
		repositoryPanel = panel;
		new Label(repositoryPanel, SWT.NONE).setText("");
		new Label(repositoryPanel, SWT.NONE).setText("");
		Label repositoryLabel = new Label(panel,SWT.NONE);
		repositoryLabel.setText(Messages.WorkbenchPreferencePage_LabelRepositoryConfiguration);
		GridData data = new GridData(SWT.LEFT, SWT.TOP, false, false);
		data.horizontalSpan = 3;
		repositoryLabel.setLayoutData(data);

		int style  = SWT.CHECK | SWT.BORDER | SWT.SINGLE | SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL| SWT.V_SCROLL;
		viewer = CheckboxTableViewer.newCheckList (repositoryPanel,style);
		viewer.setContentProvider(ArrayContentProvider.getInstance());		

		final Table table = viewer.getTable ();
		GridData tableData = new GridData();
		tableData.horizontalIndent = 10;
		tableData.verticalIndent = 10;
		tableData.horizontalAlignment = GridData.FILL;
		tableData.verticalAlignment = GridData.FILL;
		tableData.grabExcessHorizontalSpace = true;
		tableData.grabExcessVerticalSpace = true;
		tableData.horizontalSpan = 2;

		table.setLayoutData(tableData);

		table.setHeaderVisible (true);
		table.setLinesVisible (true);

		// Ignores the SystemRepository row, which the raw listener below keeps checked. Enabling
		// is applied directly; disabling goes through canDisableOrRemoveRepository. The checkbox
		// is then re-synced from the descriptor, so a declined or vetoed change puts the check
		// mark back.
		viewer.addCheckStateListener(new ICheckStateListener()
		{

			public void checkStateChanged(CheckStateChangedEvent e)
			{
				CheckboxTableViewer source = (CheckboxTableViewer) e.getSource();
				IComponentRepositoryDescriptor element = (IComponentRepositoryDescriptor)e.getElement();

				if (element.getId().equals("SystemRepository"))
					return;

				// The descriptor still holds its old state here, so an enabled descriptor means
				// the user is unchecking it and gets the disable prompt.
				String message = (element.isEnabled() == true) ?  Messages.WorkbenchPreferencePage_DisabledConfirmMessage : Messages.WorkbenchPreferencePage_EnableConfirmMessage;
				if (isEnableDialogDisplayed)
				{
					MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoQuestion(Display.getCurrent().getActiveShell(), Messages.WorkbenchPreferencePage_EnableDisableDialogHeader, message, Messages.WorkbenchPreferencePage_NotShowAgainMsg, true, null, null);

					// A ticked toggle turns off this prompt for all later check changes.
					isEnableDialogDisplayed = !dialog.getToggleState();
					if (IDialogConstants.YES_ID == dialog.getReturnCode())
					{
						if (element.isEnabled() == false)
							element.setEnabled(true);
						else
							element.setEnabled(!canDisableOrRemoveRepository(element, false));

						source.setChecked(element, element.isEnabled());
						viewer.refresh();
					}
					else
					{
						source.setChecked(element, element.isEnabled());
						viewer.refresh();
					}
				}
				else
				{
					if (element.isEnabled() == false)
						element.setEnabled(true);
					else
						element.setEnabled(!canDisableOrRemoveRepository(element, false));

					source.setChecked(element, element.isEnabled());
					viewer.refresh();
				}

			}

		});

		
		// Raw SWT listener: a check click on the SystemRepository row cancels the event and forces
		// the mark back on, so that row can never be unchecked.
		Listener listener = new Listener() {
			public void handleEvent(Event event) {

				if (event.detail == SWT.CHECK) {

					IComponentRepositoryDescriptor selected = (IComponentRepositoryDescriptor)((TableItem) event.item).getData();
					if (selected.getId().equals("SystemRepository"))
					{
						  event.detail = SWT.NONE;
						  event.type = SWT.NONE;
						  event.doit = false;
						((TableItem) event.item).setChecked(true);
					}
						
				}

			}
		};

		table.addListener(SWT.Selection, listener);

		// Allow data to be copied or moved to the drop target
		int operations = DND.DROP_MOVE | DND.DROP_COPY;
		// Rows are dragged as plain text, in this table only, so reordering works by turning each
		// descriptor into its toString text and parsing it back.
		Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};
		
		DragSource source = new DragSource(table, operations);
		source.setTransfer(transferTypes);
		// The drag payload is the toString text of every selected descriptor, joined with nothing
		// between them.
		source.addDragListener(new DragSourceAdapter() {
		      public void dragSetData(DragSourceEvent event) {
		         // Get the selected items in the drag source
		         DragSource dragSource = (DragSource) event.widget;
		         Table tab = (Table) dragSource.getControl();
		         TableItem[] selectedElements = tab.getSelection();
		         StringBuffer buffer = new StringBuffer();
		         for (int i = 0; i < selectedElements.length; i++) { 
		        	 buffer.append(((IComponentRepositoryDescriptor)selectedElements[i].getData()).toString()); 
		         }
		         
		         event.data = buffer.toString();
		      }		     
		   });
		
		DropTarget dropLocation = new DropTarget(table, operations | DND.DROP_DEFAULT);
		dropLocation.setTransfer(transferTypes);
		dropLocation.addDropListener(new DropTargetAdapter() {
			
			@Override
			public void dragEnter(DropTargetEvent event) {
				// A default drop becomes a copy when the source allows copy, otherwise nothing.
				if (event.detail == DND.DROP_DEFAULT) {
					event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_NONE;
				}

				// Picks a text data type for the drop; if several are supported, the last one
				// wins.
				for (int i = 0; i < event.dataTypes.length; i++) {
					if (TextTransfer.getInstance().isSupportedType(event.dataTypes[i])) {
						event.currentDataType = event.dataTypes[i];						
					}
				}
			}
			
			@Override
			public void dragOver(DropTargetEvent event) {
				
				// Feedback by pointer height within the row: top third inserts before, bottom
				// third after, middle selects; for an 18-pixel row at y=100, below 106 is before
				// and above 112 is after.
				event.feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;

				if (event.item != null) {
					TableItem item = (TableItem) event.item;
					Point pt = getShell().getDisplay().map(null, table, event.x, event.y);
					Rectangle areaBounds = item.getBounds();
					if(pt.y < areaBounds.y + areaBounds.height / 3)
						event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
					else if (pt.y>areaBounds.y + 2 * areaBounds.height / 3)
						event.feedback |= DND.FEEDBACK_INSERT_AFTER;
					else
						event.feedback |= DND.FEEDBACK_SELECT;
				}
			}
			
			// Reads the text between ", enabled=" (ten characters, hence the +10) and ", readOnly"
			// and returns true only for "true".
			private boolean isEnabledParse(String descriptorToString, int enabledStartIndex) {				
				String parsedString = descriptorToString.substring(enabledStartIndex+10, descriptorToString.indexOf(", readOnly"));
				return parsedString.equals("true") ? true : false;				
			}

			@Override
			public void drop(DropTargetEvent event) {
				// A drop with no data is refused.
				if (event.data == null) {
					event.detail = DND.DROP_NONE;
					return;
				}
				
				if (!TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
					return;
				}
								
				String eventData = (String) event.data;
				// The dragged text is the concatenated toString() of each selected descriptor, so
				// splitting on the prefix of that text yields one chunk per descriptor. Parsing
				// depends on that text keeping the fields name=, url=, enabled=, readOnly and id= in
				// this order, with id last.
				String[] descriptors = eventData.split("RepositoryDesc \\[");
				// The three cell texts set on the new row: name, URL and id.
				String[] desc = new String[3];
				
				for (int i = 0; i <descriptors.length; i++) {
					
					// The payload begins with the split prefix, so the first chunk is empty.
					if (descriptors[i].isEmpty())
						continue; // first splitted entry is empty
									
						int enabledStartIndex = descriptors[i].indexOf(", enabled=");
						// The offsets 5, 4 and 3 are the lengths of "name=", "url=" and "id="; the
						// id runs to one before the end of the chunk, which drops the closing
						// bracket.
						desc[0] = descriptors[i].substring(descriptors[i].indexOf("name=")+5, descriptors[i].indexOf(", url="));
						desc[1] = descriptors[i].substring(descriptors[i].indexOf("url=")+4, enabledStartIndex);
						desc[2] = descriptors[i].substring(descriptors[i].indexOf("id=")+3, descriptors[i].length()-1);
					
					// A drop on a row inserts after it when the pointer is in its lower third,
					// otherwise before it; the row's index is found by an identity scan, and a
					// drop on empty space appends at the end.
					if (event.item != null) {
						TableItem item = (TableItem) event.item;
						Point pt = getShell().getDisplay().map(null, table, event.x, event.y);
						Rectangle bounds = item.getBounds();
						TableItem[] items = table.getItems();
						int index = 0;
						for (int j = 0; j < items.length; j++) {
							if (items[j] == item) {
								index = j;
								break;
							}
						}
						if (pt.y > bounds.y + 2 * bounds.height / 3) {
							TableItem newItem = new TableItem(table, SWT.NONE, index + 1);
							newItem.setText(desc);
							// The new row's data is the working descriptor looked up by id, so it
							// refers to the same object as the dragged row.
							newItem.setData(findTemporaryDescriptorById(desc[2]));
							newItem.setChecked(isEnabledParse(descriptors[i], enabledStartIndex));			
						} else {
							TableItem newItem = new TableItem(table, SWT.NONE, index);
							newItem.setText(desc);
							newItem.setData(findTemporaryDescriptorById(desc[2]));
							newItem.setChecked(isEnabledParse(descriptors[i], enabledStartIndex));			
						}
					} else {
						TableItem item = new TableItem(table, SWT.NONE);
						item.setText(desc);
						item.setData(findTemporaryDescriptorById(desc[2]));
						item.setChecked(isEnabledParse(descriptors[i], enabledStartIndex));
					}
					
					table.remove(table.getSelectionIndex());
					table.redraw();
				}
				
				// Marks drag and drop as used in memory and stores "isDNDUsed" as "true" only when
				// the key is absent; a failed flush is ignored.
				ComponentRepositoriesConfiguration.isDnDUsed = true;
				
				IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
				String dnd = prefs.get("isDNDUsed", null);

				if (dnd == null) {
					prefs.put("isDNDUsed", "true");
					try {
						prefs.flush();
					} catch (BackingStoreException e) {}
				}
				
				// Renumbers the working descriptors 1..n from the visual row order, so rows B, A
				// give B priority 1 and A priority 2.
				for (int i = 0; i < table.getItemCount(); i++) {
					TableItem item = table.getItem(i);
					IComponentRepositoryDescriptor des = (IComponentRepositoryDescriptor)item.getData();
					IComponentRepositoryDescriptor src = findTemporaryDescriptorById(des.getId());
					src.setPriorityOrder(i + 1);	
				}
				
				viewer.refresh();
			}
		});
		
		// Name column: shows the descriptor name, with the same fixed tooltip on every row.
		TableViewerColumn colName = new TableViewerColumn(viewer, SWT.LEFT);
		colName.getColumn().setWidth(200);
		colName.getColumn().setText(Messages.WorkbenchPreferencePage_NameColumn);
		colName.setLabelProvider(new ColumnLabelProvider() {
			@SuppressWarnings("deprecation")
			public Image getImage(Object element) {
				return super.getImage(element);
			}

			public String getText(Object element) {
				return ((IComponentRepositoryDescriptor)element).getName();
			}
			public String getToolTipText(Object element)
			{
				return Messages.WorkbenchPreferencePage_TableToolTip;
			}
		});



		colLocation = new TableViewerColumn(viewer, SWT.LEFT);
		colLocation.getColumn().setWidth(400);
		colLocation.getColumn().setResizable(true);
		colLocation.getColumn().setText(Messages.WorkbenchPreferencePage_LocationColumn);
		colLocation.setLabelProvider(new ViewLocationLabelProvider());		

		
		// Without this the tooltips from the column label providers are not shown.
		ColumnViewerToolTipSupport.enableFor(viewer);

		// Row order comes from DescriptorComparator through the viewer comparator whenever the
		// viewer is refreshed.
		ComponentRepositoriesConfiguration.DescriptorComparator comp = new ComponentRepositoriesConfiguration.DescriptorComparator();
		viewer.setComparator(new ViewerComparator()
		{
			public int compare(Viewer viewer, Object e1, Object e2)
			{
				IComponentRepositoryDescriptor t1 = (IComponentRepositoryDescriptor) e1;
				IComponentRepositoryDescriptor t2 = (IComponentRepositoryDescriptor) e2;
				return comp.compare(t1, t2);
			}
		});

		// The live static list is the input, so adds and removes appear after a refresh without
		// resetting the input.
		viewer.setInput(temporaryDescriptors);
		refreshCheckedState();

		setPriorityOrder();

		ComponentRepositoriesConfiguration.saveDescriptors(temporaryDescriptors);

		FillLayout fillLayout = new FillLayout();

		fillLayout.type = SWT.VERTICAL;
		fillLayout.spacing = 8;

		GridData buttonData = new GridData();
		buttonData.horizontalAlignment = GridData.FILL;
		buttonsGroup = new Composite(repositoryPanel,SWT.FILL);
		buttonsGroup.setLayout(fillLayout);
		buttonsGroup.setLayoutData(buttonData);
		

		// Adds to the working list only; a null result means the limit was reached, the dialog was
		// cancelled, or no descriptor was returned, and the table is left alone.
		buttonAddRepository = new Button(buttonsGroup,SWT.FLAT);
		buttonAddRepository.setText(Messages.WorkbenchPreferencePage_AddButton);
		buttonAddRepository.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (addRepositoryWoSave(Display.getCurrent().getActiveShell()) == null)
					return;
					
				viewer.refresh();
				refreshCheckedState();
			}
		});


		// Needs exactly one selected row; an OK in the dialog replaces the descriptor by id, and
		// the table is refreshed even after cancel.
		buttonEditRepository = new Button(buttonsGroup,SWT.FLAT);
		buttonEditRepository.setText(Messages.WorkbenchPreferencePage_EditButton);
		buttonEditRepository.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				 TableItem[] selectedArea = table.getSelection();
					if (selectedArea.length != 1)
					{
						MessageDialog.openInformation(getShell(), Messages.WorkbenchPreferencePage_EditDialogHeader, Messages.WorkbenchPreferencePage_EditDialogMessage);
						return;						
					}
					String id = ((IComponentRepositoryDescriptor)selectedArea[0].getData()).getId();
					IComponentRepositoryDescriptor editedDesc = (IComponentRepositoryDescriptor)selectedArea[0].getData();
					AddRepositoryDialog repositoryDialog = new AddRepositoryDialog(Display.getCurrent().getActiveShell(),editedDesc);
					if (repositoryDialog.open() == IDialogConstants.OK_ID)
					{
						updateTemporaryDescriptors(id,repositoryDialog.getRepository());						
					}
				 viewer.refresh();
				 refreshCheckedState();
			}
		});


		buttonRemoveRepository = new Button(buttonsGroup,SWT.FLAT);
		buttonRemoveRepository.setText(Messages.WorkbenchPreferencePage_RemoveButton);
		// Sets the starting state before any selection event: with nothing selected edit and
		// remove are off; with a predefined row selected remove is off.
		if (viewer.getTable().getSelection().length == 0)
		{
			buttonRemoveRepository.setEnabled(false);
			buttonRemoveRepository.setGrayed(true);

			buttonEditRepository.setEnabled(false);
			buttonEditRepository.setGrayed(true);
		}
		else
			if (isPredefinedDescriptorInSelection(viewer.getTable().getSelection()))
			{
				buttonEditRepository.setEnabled(true);
				buttonRemoveRepository.setEnabled(false);
				buttonRemoveRepository.setGrayed(true);

			}
		// Needs exactly one row and asks the validator about affected projects first. After OK in
		// RemoveDialog, each non-predefined row gets its folder-deletion choice recorded in
		// deletedFlags and is removed from the working list; predefined rows are skipped.
		buttonRemoveRepository.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				 TableItem[] itemsToRemoved = table.getSelection();
				 if (itemsToRemoved.length != 1)
				 {
						MessageDialog.openInformation(getShell(), Messages.WorkbenchPreferencePage_RemoveDialogHeader, Messages.WorkbenchPreferencePage_RemoveDialogMessage);					 
					 return;
				 }
				 IComponentRepositoryDescriptor descriptor = (IComponentRepositoryDescriptor)itemsToRemoved[0].getData();
				 String path = descriptor.getRealURLWithoutMacros();
				 
				 if (!canDisableOrRemoveRepository(descriptor, true))
					 return;
					 
				 RemoveDialog removeDialog = new RemoveDialog(getShell(),path);
				 removeDialog.create();

				 if (removeDialog.open() == IDialogConstants.OK_ID)
				 {
					 List<String> idsToRemoved = new ArrayList<String>();
					 for (int i = 0; i < itemsToRemoved.length; i++)
					 {
              IComponentRepositoryDescriptor d = (IComponentRepositoryDescriptor)itemsToRemoved[i].getData();
						 String id = d.getId();
						 if (!d.isPredefined())
						 {
							 idsToRemoved.add(id);

							 if (removeDialog.getIsChecked() == null)   
									return;
							 deletedFlags.put(id, removeDialog.getIsChecked());
						 }
					 }
					 
					 for (String id : idsToRemoved)
						 deleteTemporaryDescriptors(id);

					 viewer.refresh();
				 }
			}
		});


		// Offers to save unsaved edits first. After a file is chosen it backs up the preferences,
		// imports, and on an empty result shows an error and restores the backup; otherwise the
		// working list is replaced with copies of the imported descriptors.
		buttonImportRepository = new Button(buttonsGroup,SWT.FLAT);
		buttonImportRepository.setText(Messages.WorkbenchPreferencePage_ImportButton);
		buttonImportRepository.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				ImportRepositoryDialog importDialog = new ImportRepositoryDialog(getShell());

				if (isAnyDescriptorChanges())
				{
					if (MessageDialog.openConfirm(getShell(), Messages.WorkbenchPreferencePage_ImportUnsavedChangesHeader, Messages.WorkbenchPreferencePage_ImportUnsavedChangesMsg))
					{
						setPriorityOrder();
						ComponentRepositoriesConfiguration.saveDescriptors(temporaryDescriptors);
					}
				}

				if (importDialog.open() == IDialogConstants.OK_ID)
				{
				    // A backup is made only when none is pending, so Cancel restores the
				    // preferences from before the first import of the session.
				    if ((pathToImportBackUp == null) && !createBackUp())
				    {
						MessageDialog.openError(getShell(), Messages.WorkbenchPreferencePage_ImportErrorMsgHeader, Messages.WorkbenchPreferencePage_ImportErrorMsg);
						return;
				    }

			      Collection<IComponentRepositoryDescriptor> importedDescriptors =  ComponentRepositoriesConfiguration.importRepositories(importDialog.getFilePath());

					if (importedDescriptors.isEmpty())
					{
						MessageDialog.openError(getShell(), Messages.WorkbenchPreferencePage_ImportErrorMsgHeader, Messages.WorkbenchPreferencePage_ImportErrorMsg);
						revertChanges();
						return;
					}

					temporaryDescriptors.clear();
					deepCopy(importedDescriptors);
					viewer.refresh();
					refreshCheckedState();
					setPriorityOrder();
					viewer.refresh();
				}
			}
		});

		// Offers to save unsaved edits, then needs at least one non-predefined descriptor in the
		// stored configuration; exportRepositories gets only the file path, so edits the user
		// chose not to save are judged against the stored state.
		buttonExportRepository = new Button(buttonsGroup,SWT.FLAT);
		buttonExportRepository.setText(Messages.WorkbenchPreferencePage_ExportButton);
		buttonExportRepository.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{

                if (isAnyDescriptorChanges())
                {
                    if (MessageDialog.openConfirm(getShell(), Messages.WorkbenchPreferencePage_ExportUnsavedChangesHeader, Messages.WorkbenchPreferencePage_ExportUnsavedChangesMsg))
                    {
                        setPriorityOrder();
                        ComponentRepositoriesConfiguration.saveDescriptors(temporaryDescriptors);
                    }
                }
				
				List<IComponentRepositoryDescriptor> userRepositories = new ArrayList<IComponentRepositoryDescriptor>();
		        for (IComponentRepositoryDescriptor d : ComponentRepositoriesConfiguration.getRepositoryDescriptors())
		        {
		        	if (!d.isPredefined())
		        		userRepositories.add(d);
		        }
		        
				if (userRepositories.size() <= 0)
				{
					MessageDialog.openInformation(getShell(), Messages.WorkbenchPreferencePage_ExportDialogNoRepositoryErrorHeader, Messages.WorkbenchPreferencePage_ExportDialogNoRepositoryErrorMessage);
					return;						
				}
				
				ExportRepositoryDialog exportDialog = new ExportRepositoryDialog(getShell());
				if (exportDialog.open() == IDialogConstants.OK_ID)
				{

					if (!ComponentRepositoriesConfiguration.exportRepositories(exportDialog.getFilePath()))
					{
						MessageDialog.openInformation(getShell(), Messages.WorkbenchPreferencePage_ExportDialogGeneralErrorHeader, Messages.WorkbenchPreferencePage_ExportDialogGeneralErrorMessage);
					}
				}
			}
		});

		// Keeps edit and remove in step with the selection: none selected turns both off, a
		// selection with any predefined row allows only edit, otherwise both are on.
		ISelectionChangedListener selectionListener = new ISelectionChangedListener()
		{

			public void selectionChanged(SelectionChangedEvent event)
			{
				 if (event.getSelection().isEmpty())
				 {
					buttonEditRepository.setEnabled(false);
					buttonEditRepository.setGrayed(true);					
					buttonRemoveRepository.setEnabled(false);
					buttonRemoveRepository.setGrayed(true);
				 }
				 else
				 {
					 if (isPredefinedDescriptorInSelection(viewer.getTable().getSelection()))
						{
							buttonRemoveRepository.setEnabled(false);
							buttonRemoveRepository.setGrayed(true);
							buttonEditRepository.setEnabled(true);
						}
					 else
					 {
						 buttonEditRepository.setEnabled(true);
						 buttonRemoveRepository.setEnabled(true);
					 }

				 }
			}

		};
		viewer.addSelectionChangedListener(selectionListener);		
	}

	/**
	 * Adds through the dialog to the working list without saving, refusing once the list holds
	 * MAX_NUMBER_OF_REPOSITORIES entries. The new descriptor gets priority size+1, so with four
	 * entries it gets 5.
	 */
	@Nullable
	static IComponentRepositoryDescriptor addRepositoryWoSave(@Nullable Shell parentShell)
	{

		if (temporaryDescriptors.size() >= ComponentRepositoriesConfiguration.MAX_NUMBER_OF_REPOSITORIES)
		{
			MessageDialog.openInformation(parentShell, Messages.WorkbenchPreferencePage_MaxAmountWarningHeader, Messages.WorkbenchPreferencePage_MaxAmountWarningMessage);								
	        return null;
		}
		
		AddRepositoryDialog repositoryDialog = new AddRepositoryDialog(Display.getCurrent().getActiveShell());
		repositoryDialog.create();
		if (repositoryDialog.open() == IDialogConstants.OK_ID)
		{
			IComponentRepositoryDescriptor d = repositoryDialog.getRepository();
			if (d == null)
				return null;
			d.setPriorityOrder(temporaryDescriptors.size()+1);
			temporaryDescriptors.add(d);

			return d;
		}

		return null;
	}

	/**
	 * True when some working descriptor has no stored descriptor with its id, differs from it by
	 * equals, or the two lists differ in size; an empty working list returns false.
	 */
	boolean isAnyDescriptorChanges()
	{
	    boolean isChanged = false;

	    for (IComponentRepositoryDescriptor d : temporaryDescriptors)
	    {
	        IComponentRepositoryDescriptor desc = ComponentRepositoriesConfiguration.getDescriptorWithSameIdFromCollection(d.getId(),ComponentRepositoriesConfiguration.getRepositoryDescriptors());

	        isChanged = ((desc == null) || (!desc.equals(d)) || (temporaryDescriptors.size() != ComponentRepositoriesConfiguration.getRepositoryDescriptors().size()));

	        if (isChanged)
	            break;
	    }

	    return isChanged;
	}


	/**
	 * Public entry for adding a repository from outside the page: same dialog and limit as
	 * addRepositoryWoSave, but the working list is saved at once.
	 */
	@Nullable
	public static  IComponentRepositoryDescriptor addRepository(@Nullable Shell parentShell)
	{
    IComponentRepositoryDescriptor repDesc = addRepositoryWoSave(parentShell);
		if (repDesc == null)
			return null;
		ComponentRepositoriesConfiguration.saveDescriptors(temporaryDescriptors);

		return repDesc;
	}

	/**
	 * Null gives false; otherwise true as soon as any selected row's descriptor is predefined.
	 */
	boolean isPredefinedDescriptorInSelection(@Nullable TableItem[] selectedItems)
	{
		if (selectedItems == null)
			return false;

		boolean isPredefinedSelected = false;
		for (int i = 0; i < selectedItems.length; i++)
		{
      IComponentRepositoryDescriptor d = (IComponentRepositoryDescriptor)selectedItems[i].getData();
			if (d.isPredefined())
			{
				isPredefinedSelected = true;
				break;
			}
		}

		return isPredefinedSelected;
	}

	
	/**
	 * Sets every checkbox from its descriptor's enabled flag, then refreshes.
	 */
	void refreshCheckedState()
	{
		for (IComponentRepositoryDescriptor descriptor : temporaryDescriptors)
		{
			viewer.setChecked(descriptor, descriptor.isEnabled());
		}
		viewer.refresh();
	}

	private static void setContextHelp(Composite panel) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(panel,
				"com.freescale.lorridor.core.service.workbench_preference_page_context");
	}

	/**
	 * Shows the notice exactly while isChanged reports a difference.
	 */
	void setWidgets() {
		if (isChanged())
			noticeLabel.setVisible(true);
		else
			noticeLabel.setVisible(false);

	}

	/**
	 * Compares the stored absolute system directory with the edited value expanded to a full path
	 * as plain strings, so two spellings of one folder count as a change.
	 */
	protected boolean isChanged() {
		if (!(PEConfiguration.SystemDirectory
				.equals(UtilsFile.getFullWorkspacePath(UtilsText.safeString(systemDirectoryPE.getStringValue())))))
			return true;

		return false;

	}

	/**
	 * Restores the default system directory in the editor and the static path, refreshes the
	 * notice, and replaces user repositories with the defaults for that directory.
	 */
	@Override
	protected void performDefaults() {
		systemDirectoryPE.setStringValue(PEConfiguration
				.getDefaultSystemDirectory());
		actualSystemDirectoryPath = UtilsText.safeString(PEConfiguration.getDefaultSystemDirectory());

		setWidgets();

		removeUserRepositories();

		super.performDefaults();
	}

	private void removeUserRepositories() {
		// Dropped user repositories are flagged as removed with their folders kept, as Remove
		// does, so that saveDescriptors removes them.
		for (IComponentRepositoryDescriptor d : temporaryDescriptors)
			if (!d.isPredefined())
				deletedFlags.put(d.getId(), false);
		// The working list becomes what restoreDefault returns for the directory now in the
		// editor.
		temporaryDescriptors.clear();
		temporaryDescriptors.addAll(ComponentRepositoriesConfiguration.restoreDefault(systemDirectoryPE.getStringValue()));
		viewer.refresh();
		refreshCheckedState();
	}

	/**
	 * Deletes a pending import backup, since OK accepts the import, then stores the system
	 * directory, renumbers priorities, deletes the queued directories and saves the working list.
	 */
	@Override
	public boolean performOk() {
		if (pathToImportBackUp != null)
		{
			new File(pathToImportBackUp).delete();
			pathToImportBackUp = null;
		}
		// Must be read before setSystemDirectory, after which the stored and edited paths match
		// and isChanged would report false.
		final boolean changed = isChanged();

		PEConfiguration.setSystemDirectory(UtilsFile.getFullWorkspacePath(UtilsText.safeString(systemDirectoryPE.getStringValue())));
		PEConfiguration.saveSettings();

		setPriorityOrder();

		for (IComponentRepositoryDescriptor d : notStoredDeletedDescriptors)
			UtilsFile.deleteDirectory(new File(d.getRealURLWithoutMacros()));

		ComponentRepositoriesConfiguration.saveDescriptors(temporaryDescriptors);

		if (changed)
			restartRequired = true;
		return super.performOk();
	}

	/**
	 * Gives each row's working descriptor a priority equal to its 1-based row index, writing only
	 * when it differs.
	 */
	void setPriorityOrder()
	{
		TableItem[] items = viewer.getTable().getItems();

		for (int i = 0; i < items.length; i++)
		{
			IComponentRepositoryDescriptor d = findTemporaryDescriptorById(((IComponentRepositoryDescriptor)items[i].getData()).getId());
			if (d.getPriorityOrder() != (i + 1))
				d.setPriorityOrder(i + 1);
		}
	}

	/**
	 * Restores the preference backup only; the working list is reset when the page is disposed.
	 */
	@Override
	public boolean performCancel() {

		revertChanges();

		return super.performCancel();
	}

	/**
	 * Imports the backup file back into the preferences and deletes it; failures are printed, and
	 * the path is cleared even when the file is gone.
	 */
	static void revertChanges()
	{
		if (pathToImportBackUp != null)
		{
			File fileOrigin = new File(pathToImportBackUp);

			if (fileOrigin.isFile())
			{
				IPreferencesService service = Platform.getPreferencesService();
				FileInputStream input = null;

				try {
					input = new FileInputStream(fileOrigin);
					service.importPreferences(input);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				} finally {
					if (input != null)
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}

				fileOrigin.delete();
			}

			pathToImportBackUp = null;
		}
	}

	/**
	 * Schedules a system UIJob one second later that calls the workbench's restart method by
	 * reflection; under RAP no restart happens, and failures are swallowed apart from an
	 * assertion.
	 */
	public static void restartWorkbenchInUIJob(@NonNull final IWorkbench workbench)
	{
	      UIJob job = new UIJob(Messages.WorkbenchPreferencePage_JobTitle)
	        {
	      public IStatus runInUIThread(IProgressMonitor monitor) {
						if (Rap.isActive())
							assert(false);
						else
					{
							try {
								workbench.getClass().getMethod("restart",new Class<?>[] {}).invoke(workbench);
							} catch (Exception e) { assert(false); }
					}

	        return Status.OK_STATUS;
	      }
	    };

	    job.setSystem(true);
	    job.schedule(1000);
	}

	/**
	 * Writes the current preference storage to a fixed backup file in pathToWorkspacePrefs,
	 * replacing any old one, and records its path only when the export status is OK; any failure
	 * returns false and may leave the file behind.
	 */
	boolean createBackUp()
	{
        String newPath = pathToWorkspacePrefs+"backup - com.freescale.lorridor.core.epf";
		    File newFile = new File(newPath);
		    if (newFile.isFile() && !newFile.delete())
		      return false;

		    try {
		    	newFile.createNewFile();
		    } catch (IOException e1) {
					return false;
				}

		    if (!newFile.isFile())
		      return false;

			IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
			IPreferencesService service = Platform.getPreferencesService();
			IStatus status = null;

			try {
				final OutputStream output = new FileOutputStream(newFile);

        try {
          status = service.exportPreferences(prefs, output, null);
        } finally {
          output.close();
        }

			} catch (FileNotFoundException e) {
				return false;
			} catch (CoreException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
			if (status.isOK())
			{
		      pathToImportBackUp = newFile.getAbsolutePath();
		      return true;
			}

      return false;
	}

	/**
	 * Restores a pending import backup, resets the working list and removal records so the next
	 * page starts from the stored state, and, after super.dispose, restarts the workbench if OK
	 * changed the system directory.
	 */
	@Override
	public void dispose() {
		if (pathToImportBackUp != null)
			 revertChanges();

		initializeTemporaryDescriptors();

		deletedFlags.clear();
		notStoredDeletedDescriptors.clear();

		super.dispose();
		if (restartRequired)
		{
			assert(workbench != null);
			restartWorkbenchInUIJob(workbench);
		}
	}

	/**
	 * Keeps the workbench that dispose passes to restartWorkbenchInUIJob.
	 */
	public void init(IWorkbench newWorkbench) {
		workbench = newWorkbench;
	}

	/**
	 * Maps each duplicate kind to its message; NO_DUPLICITY gives null.
	 */
	@Nullable
	static String getUniquenessErrorMessage(@NonNull UniquenessResult result)
	{
		String message = null;
	    	   switch (result)
	    	   {
	    	       case NAME_DUPLICITY:
	    	    	   message = Messages.WorkbenchPreferencePage_AddDialogUniquenessErrorNameMessage;
	    	           break;
	    	       case URL_DUPLICITY:
	    	    	   message = Messages.WorkbenchPreferencePage_AddDialogUniquenessErrorURLMessage;
	    	           break;
	    	       case DOUBLE_DUPLICITY:
	    	    	   message = Messages.WorkbenchPreferencePage_AddDialogUniquenessErrorMessage;
	    	           break;
	    	       default:
	    	       break;
	    	   }

	    	   return message;
	}

	/**
	 * Finds the descriptor's row by id and returns false only when its zero-based index is above
	 * MAX_NUMBER_OF_REPOSITORIES; with a limit of 10, index 10 passes and index 11 fails. A row
	 * with no data falls back to comparing the row count, and an absent descriptor passes.
	 */
	boolean isRepositoryIndexInTableLessThanLimit(@NonNull IComponentRepositoryDescriptor item)
	{
		int itemCount = viewer.getTable().getItemCount();
		for (int i = 0; i < itemCount; i++)
		{
      IComponentRepositoryDescriptor desc = (IComponentRepositoryDescriptor)viewer.getTable().getItem(i).getData();
			if (desc == null)
					return (itemCount <= ComponentRepositoriesConfiguration.MAX_NUMBER_OF_REPOSITORIES);

			if (desc.getId().equals(item.getId()))
			{
				if (i > ComponentRepositoriesConfiguration.MAX_NUMBER_OF_REPOSITORIES)
					return false;
				else
					return true;
			}
		}

		return true;
	}

	/**
	 * Asks for the export target file, which must end in the export extension; it is created if
	 * missing and its path is kept only when OK succeeds.
	 */
	class ExportRepositoryDialog extends Dialog
	{

		private String filePath;
        private StringButtonFieldEditor fileEditor;

		protected ExportRepositoryDialog(Shell shell) {
			super(shell);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);

			composite.getShell().setText(Messages.WorkbenchPreferencePage_ExportDialogHeader);

			Composite panel1 = new Composite(composite,SWT.NONE);
			Composite panel2 = new Composite(composite,SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			panel1.setLayout(layout);

			new Label(panel1,SWT.NONE).setText(Messages.WorkbenchPreferencePage_ExportDialogMessage);
			// The file editor comes from SWTFactoryProxy, filtered to the export extension and
			// starting in the user's home directory; an empty value is refused.
			fileEditor = SWTFactoryProxy.INSTANCE.createFileFieldEditorForWPP(Messages.WorkbenchPreferencePage_ExportDialogDirectory,panel2,new String[]{"*"+EXPORTED_FILE_EXTENSION},new File(PEConfiguration.getUserHomeDirectory()), EXPORTED_FILE_EXTENSION);
			fileEditor.getTextControl(panel2).setToolTipText(Messages.WorkbenchPreferencePage_ExportDialogToolTip);
			fileEditor.getTextControl(panel2).setLayoutData(new GridData(300,SWT.DEFAULT));
			fileEditor.setEmptyStringAllowed(false);

			return composite;
		}

		@Override
		protected void okPressed() {

			String path = fileEditor.getStringValue();

			// The extension check is case-sensitive, so a name ending in ".EPF" is refused and the
			// dialog stays open.
			if (!path.endsWith(EXPORTED_FILE_EXTENSION))
			{
				MessageDialog.openInformation(getShell(), Messages.WorkbenchPreferencePage_ExportDialogErrorHeader, Messages.WorkbenchPreferencePage_ExportDialogExtensionErrorMessage);
				return;
			}

			File file = new File(path);
			// Creates an empty file so the path exists before the export writes to it; a failure
			// keeps the dialog open.
			if (!file.exists())
			{
				try {
					if (!file.createNewFile())
					{
						showGeneralError();
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
					showGeneralError();
					return;
				}
			}

			// An existing directory at that path is refused.
			if (file.exists() && file.isFile())
			{
				filePath = path;
				super.okPressed();
			}
			else showGeneralError();

		}

		private void showGeneralError()
		{
			MessageDialog.openInformation(getShell(), Messages.WorkbenchPreferencePage_ExportDialogErrorHeader, Messages.WorkbenchPreferencePage_ExportDialogErrorMessage);
		}

		/**
		 * Empty until OK succeeds, so a cancelled dialog yields "".
		 */
		@NonNull
		public String getFilePath(){
			return UtilsText.safeString(filePath);
		}

		@Override
		protected void cancelPressed() {
			super.cancelPressed();
		}

	}

	/**
	 * Asks for an existing file to import and keeps its path only when OK succeeds.
	 */
	class ImportRepositoryDialog extends Dialog
	{
		private String filePath;
		private StringButtonFieldEditor fileEditor;

		protected ImportRepositoryDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);

			composite.getShell().setText(Messages.WorkbenchPreferencePage_ImportDialogHeader);

			Composite panel1 = new Composite(composite,SWT.NONE);
			Composite panel2 = new Composite(composite,SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			panel1.setLayout(layout);

			new Label(panel1,SWT.NONE).setText(Messages.WorkbenchPreferencePage_ImportDialogMessage);

			// Under RAP the browse button only explains that file dialogs are not available;
			// elsewhere FileFieldEditor is built by reflection with the export extension as
			// filter.
			if (Rap.isActive())
			{
				fileEditor = new StringButtonFieldEditor("",Messages.WorkbenchPreferencePage_ImportDialogFile,panel2) {

	     protected String changePressed() {
	    	 MessageDialog.openInformation(parent.getShell(), Messages.WorkbenchPreferencePage_InformationTitleForDialog, Messages.WorkbenchPreferencePage_FileDialogIsNotSupported);
           return null;
	     }												
				};
			}
			else
			{
				//FileFieldEditor
				try {

					Class<?> clazz = Class.forName("org.eclipse.jface.preference.FileFieldEditor");

					Constructor<?> c = clazz.getConstructor(String.class, String.class,
							Composite.class);

					Object instance = c.newInstance("",Messages.WorkbenchPreferencePage_ImportDialogFile,panel2);

					clazz.getMethod("setFileExtensions", String[].class).invoke(instance,
							new Object[]{new String[]{"*"+EXPORTED_FILE_EXTENSION}});

					fileEditor = (StringButtonFieldEditor)instance;

					fileEditor.getTextControl(panel2).setLayoutData(new GridData(300,SWT.DEFAULT));
					fileEditor.getTextControl(panel2).setToolTipText(Messages.WorkbenchPreferencePage_ImportDialogTooltip);

				} catch (Exception e) {e.printStackTrace(); assert(false);}
			}

			return composite;
		}

		@Override
		protected void okPressed() {

			String path = fileEditor.getStringValue();

			File file = new File(path);
			// The path must name an existing regular file; otherwise an information box shows and
			// the dialog stays open.
			if (!file.exists() || !file.isFile())
			{
				MessageDialog.openInformation(getShell(), Messages.WorkbenchPreferencePage_ImportDialogErrorHeader, Messages.WorkbenchPreferencePage_ImportDialogErrorMessage);
			}
			else
			{
				filePath = path;
				super.okPressed();
			}
		}

		@NonNull
		public String getFilePath(){
			return UtilsText.safeString(filePath);
		}

	}

	/**
	 * Confirms removal and offers a checkbox, unticked by default, to delete the repository folder
	 * as well; the choice is read through getIsChecked.
	 */
	private class RemoveDialog extends Dialog
	{

		private Button deleteCheckbox;
		/**
		 * Stays null unless OK is pressed, so a cancelled dialog reports no choice.
		 */
		private Boolean isChecked = null;
		private Label message;
		@NonNull
		private String repositoryLocation;

		public RemoveDialog(Shell parent,@NonNull String repositoryLocation) {
			super(parent);
			this.repositoryLocation = repositoryLocation;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
			composite.getShell().setText(Messages.WorkbenchPreferencePage_RemoveDialogConfirmationHeader);

			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			composite.setLayout(layout);

			message = new Label(composite,SWT.NONE);
			message.setText(Messages.WorkbenchPreferencePage_RemoveDialogConfirmationMessage);
			// One GridData is shared by the label and the checkbox.
			GridData data = new GridData(SWT.FILL,-1,true,false);
			message.setLayoutData(data);
			deleteCheckbox = new Button(composite,SWT.CHECK);
			deleteCheckbox.setLayoutData(data);
			deleteCheckbox.setText(MessageFormat.format(Messages.WorkbenchPreferencePage_RemoveDialogCheckboxLabel,repositoryLocation));
			deleteCheckbox.setSelection(false);

			return composite;
		}

		@Override
		protected void okPressed() {

			// Read before super.okPressed closes the dialog and disposes the checkbox.
			isChecked = deleteCheckbox.getSelection();

			super.okPressed();
		}

		@Nullable
		public Boolean getIsChecked(){
			return isChecked;
		}

	}

}
