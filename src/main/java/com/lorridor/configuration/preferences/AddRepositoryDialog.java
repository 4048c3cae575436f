/*
 * Lets the user add a new local component repository or edit an existing one, in a modal JFace
 * dialog. createDialogArea builds a name field, a directory field editor for the URL and a
 * read-only folder field, and attaches listeners that re-check the name and URL as they change,
 * marking errors with decorations. isURLOK also fills the folder field with the resolved path.
 * okPressed runs its own ordered checks, may create the directory, and only then stores the
 * descriptor that getRepository returns. Whether editedDescriptor is null decides add or edit mode
 * throughout.
 */
package com.lorridor.configuration.preferences;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.configuration.repositories.IComponentRepositoryDescriptor;
import com.lorridor.configuration.repositories.LocalComponentRepositoryDescriptor;
import com.lorridor.ui.swt.SWTFactoryProxy;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.text.UtilsText;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.preference.StringButtonFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddRepositoryDialog extends Dialog {
    private Text repositoryName;

    StringButtonFieldEditor repositoryURL;

    /**
     * Read-only display of the path that the URL resolves to; isURLOK rewrites it on every check.
     */
    Text repositoryFolder;

    /**
     * Result of the dialog, assigned only at the end of a successful okPressed, so it stays null
     * when the dialog is cancelled or a check fails.
     */
    private @Nullable IComponentRepositoryDescriptor descriptor;

    /**
     * Null in add mode; in edit mode it supplies the header, the initial values, the kept id and
     * priority, and is passed to the uniqueness checks.
     */
    IComponentRepositoryDescriptor editedDescriptor;

    private Label urlLabel;

    private Label repositoryFolderLabel;

    /**
     * Error icons beside the URL text and the name text; they are shown or hidden by the listeners
     * and by isURLOK.
     */
    ControlDecoration controlDecorationURL;

    ControlDecoration controlDecorationName;

    /**
     * Leaves editedDescriptor null, so a dialog built this way always opens in add mode.
     */
    protected AddRepositoryDialog(Shell parentShell) {
        super(parentShell);
    }

    public AddRepositoryDialog(Shell parentShell, @Nullable IComponentRepositoryDescriptor descriptor) {
        super(parentShell);
        
        // The argument becomes editedDescriptor, not descriptor, so getRepository returns null
        // until OK succeeds.
        editedDescriptor = descriptor;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        String dialogHeader = editedDescriptor == null ? Messages.WorkbenchPreferencePage_AddDialogHeader
                : Messages.WorkbenchPreferencePage_AddDialogEditHeader;
        composite.getShell().setText(dialogHeader);
        Composite panel1 = new Composite(composite, SWT.NONE);
        Composite panel1a = new Composite(composite, SWT.NONE);
        Composite panel1b = new Composite(composite, SWT.NULL);
        Composite panel2 = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout();
        GridLayout layout2 = new GridLayout();
        layout2.numColumns = 2;
        layout.numColumns = 1;
        panel1.setLayout(layout);
        panel1b.setLayout(layout);
        panel2.setLayout(layout2);
        composite.setLayout(new GridLayout());
        // Only predefined repositories get the extra warning line above the name field.
        if ((editedDescriptor != null) && editedDescriptor.isPredefined()) {
            Label wrnLabel = new Label(panel1, SWT.NONE);
            wrnLabel.setText(Messages.WorkbenchPreferencePage_PredefinedRepositoryTooltip);
        }
        new Label(panel1, SWT.NONE).setText(Messages.WorkbenchPreferencePage_AddDialogNameLabel);
        repositoryName = new Text(panel1, SWT.BORDER);
        repositoryName.setLayoutData(new GridData(300, SWT.DEFAULT));
        urlLabel = new Label(panel1, SWT.NONE);
        urlLabel.setText(Messages.WorkbenchPreferencePage_AddDialogURLLabel);
        // The directory editor gets the edited URL as its initial value, or null in add mode, and
        // "file:/" as a prefix argument.
        repositoryURL = SWTFactoryProxy.INSTANCE.createDirectoryFieldEditorForARD("", "", //$NON-NLS-1$ //$NON-NLS-2$
                panel1a, (editedDescriptor != null) ? editedDescriptor.getURL() : null,
                "file:/"); //$NON-NLS-1$
        repositoryURL.getTextControl(panel1a).setLayoutData(new GridData(300, SWT.DEFAULT));
        controlDecorationURL = new ControlDecoration(repositoryURL.getTextControl(panel1a), SWT.TOP | SWT.LEFT);
        controlDecorationName = new ControlDecoration(repositoryName, SWT.TOP | SWT.LEFT);
        // The name decoration starts hidden. The synthetic key event further down decides whether
        // it shows.
        controlDecorationName.hide();
        FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(
                FieldDecorationRegistry.DEC_ERROR);
        controlDecorationURL.setImage(fieldDecoration.getImage());
        controlDecorationName.setImage(fieldDecoration.getImage());
        // Fires when the field editor's value changes; the URL mark is hidden first and shown
        // again only if isURLOK finds an error. A null new value leaves it hidden.
        IPropertyChangeListener listener = new IPropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                controlDecorationURL.hide();
                if ( event.getNewValue() != null ) {
                    String newValue = event.getNewValue().toString();
                    isURLOK(UtilsText.safeString(newValue)  );
                }
            }
        };
        repositoryURL.setPropertyChangeListener(listener);

        // Re-validates the URL from the text control after each key release, covering typed edits.
        KeyListener keyListener = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                Text text = (Text) e.getSource();
                String string = UtilsText.safeString(text.getText());
                controlDecorationURL.hide();
                isURLOK(string);
            }
        };

        KeyListener keyListenerName = new KeyAdapter() {

            // Checks the name in order (empty, invalid characters, not unique) and shows the
            // message of the first rule that fails; a valid name leaves the decoration hidden.
            private void showDecorator(KeyEvent e) {
                Text text = (Text) e.getSource();
                String string = text.getText();
                controlDecorationName.hide();
                if (string.isEmpty()) {
                    controlDecorationName.show();
                    controlDecorationName
                            .setDescriptionText(Messages.WorkbenchPreferencePage_NameEmptyToolTipMessage);
                } else if (LocalComponentRepositoryDescriptor.containsRepositoryNameInvalidCharacters(string)) {
                    controlDecorationName.show();
                    controlDecorationName
                            .setDescriptionText(Messages.WorkbenchPreferencePage_RepositoryNameInvalidCharacter);
                } else if (!WorkbenchPreferencePage.isNameUnique(string, editedDescriptor)) {
                    controlDecorationName.show();
                    controlDecorationName
                    .setDescriptionText(Messages.WorkbenchPreferencePage_AddDialogUniquenessErrorNameMessage);
                }
            }

            // SWT sends KeyDown before the text changes, so the check at key press sees the old
            // text; the check at key release sees the updated text.
            @Override
            public void keyPressed(KeyEvent e) {
                showDecorator(e);
            }

            @Override
            public void keyReleased(KeyEvent e) {
                showDecorator(e);
            }

        };
        repositoryName.addKeyListener(keyListenerName);

        repositoryURL.getTextControl(panel1a).addKeyListener(keyListener);
        repositoryFolderLabel = new Label(panel1b, SWT.NONE);
        repositoryFolderLabel.setText(Messages.WorkbenchPreferencePage_AddDialogFolderLabel);
        repositoryFolder = new Text(panel1b, SWT.NONE);
        GridData folderData = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
        folderData.minimumWidth = 300;
        repositoryFolder.setLayoutData(folderData);
        repositoryFolder.setEditable(false);
        repositoryFolderLabel.setToolTipText(Messages.WorkbenchPreferencePage_AddDialogFolderTooltip);
        String nameLabelMsg = Messages.WorkbenchPreferencePage_AddDialogNameTooltip, urlLabelMsg = Messages.WorkbenchPreferencePage_AddDialogUrlTooltip;
        if (editedDescriptor != null) {
            repositoryURL.setStringValue(editedDescriptor.getURL());
            repositoryName.setText(editedDescriptor.getName());
            // Strips the "file:/" prefix and expands macros, e.g. "file:/C:/repo" becomes
            // "C:/repo"; a null result means conversion failed and the folder field is left empty.
            String path = LocalComponentRepositoryDescriptor.getPathWithoutMacro( UtilsText.safeString( editedDescriptor.getURL().substring(
                    "file:/".length() ) )); //$NON-NLS-1$
            if (path != null) {
                repositoryFolder.setText(path);
            }
            // The browse start folder is set only when the stored URL contains the prefix.
            if (editedDescriptor.getURL().contains("file:/")) //$NON-NLS-1$
                SWTFactoryProxy.INSTANCE.setFilterPathForDirectoryFieldEditorInARD(repositoryURL,  new File(editedDescriptor
                        .getURL().substring("file:/".length()))); //$NON-NLS-1$
            // Predefined repositories keep their name and URL; both fields are locked and the
            // tooltips explain why.
            if (editedDescriptor.isPredefined()) {
                nameLabelMsg = Messages.WorkbenchPreferencePage_EditDialogPredefinedRepositoryNameErrorMessage;
                urlLabelMsg = Messages.WorkbenchPreferencePage_EditDialogPredefinedRepositoryURLErrorMessage;
                repositoryName.setEditable(false);
                repositoryURL.setEnabled(false, panel1a);
            }
        } else {
            // Add mode starts from the bare prefix, which okPressed rejects until a path follows
            // it.
            repositoryURL.setStringValue("file:/"); //$NON-NLS-1$
        }
        // Runs the name listener's keyPressed once so the initial name is checked at once; in add
        // mode the empty name shows the empty-name error immediately.
        repositoryName.notifyListeners(SWT.KeyDown, new Event());
        repositoryName.setToolTipText(nameLabelMsg);
        urlLabel.setToolTipText(urlLabelMsg);
        repositoryURL.getTextControl(panel1a).setToolTipText(urlLabelMsg);

       
        return composite;
    }
    
    /**
     * Runs the URL checks in a fixed order and stops at the first failure: prefix present, URL
     * unique, macros convertible, directory exists, not the system directory, not the shared
     * repository directory. It updates the decoration and the folder field as it goes and returns
     * whether the URL passed.
     */
    boolean isURLOK(  final @NonNull String newValue )
    {
        String errorMessage = null;
        boolean isValid = true;

        // This check only requires "file:/" to appear somewhere in the value; okPressed insists
        // that it be a prefix.
        if (!(newValue.contains("file:/"))) { //$NON-NLS-1$
            isValid = false;
            errorMessage = Messages.WorkbenchPreferencePage_AddDialogURLErrorDecoratorPrefixMessage;
        } else if (!WorkbenchPreferencePage.isURLUnique(newValue, editedDescriptor)) {
            errorMessage = Messages.WorkbenchPreferencePage_AddDialogUniquenessErrorURLMessage;
            isValid = false;
        } else {
            String convertedPath = LocalComponentRepositoryDescriptor.getPathWithoutMacro( UtilsText.safeString(
                    newValue.substring( "file:/".length() ) )); //$NON-NLS-1$
            if ( convertedPath == null )
            {
                isValid= false;
                errorMessage= Messages.WorkbenchPreferencePage_InvalidVariableConversion;
            }
            else
            {
                File directory= new File(convertedPath);
                if (!directory.exists() || !directory.isDirectory()) {
                    errorMessage = Messages.WorkbenchPreferencePage_DirectoryNonExistToolTipMessage;
                    isValid = false;
                } else {
                    // Only a predefined repository may point at the system repository directory
                    // itself.
                    boolean isPredefined = (editedDescriptor != null) ? editedDescriptor.isPredefined() : false;
                    //URL is not allowed to be System Repository Directory itself
                    if ((newValue.toLowerCase().equals(WorkbenchPreferencePage.actualSystemDirectoryPath
                            .toLowerCase())) && (!isPredefined)) {
                        isValid = false;
                        errorMessage = Messages.WorkbenchPreferencePage_CannotUseSystemDirectoryAsRepositoryMsg;
                    } else {
                        // A null shared directory skips this comparison, which is also
                        // case-insensitive against the full value.
                        String sharedRepoDir = PEConfiguration.getSharedRepositoryDirectory();
                        if ( sharedRepoDir != null && sharedRepoDir.toLowerCase().equals(newValue.toLowerCase()) ) {
                            isValid = false;
                            errorMessage = Messages.WorkbenchPreferencePage_CannotUseSystemDirectoryAsRepositoryMsg;
                        }
                    }
                }
            }    
        }
        if (!isValid) {
            controlDecorationURL.show();
            controlDecorationURL.setDescriptionText( errorMessage );
        }
        // Here the macros are resolved on the full value, prefix included; the prefix is removed
        // just before canonicalisation.
        String path = LocalComponentRepositoryDescriptor.getPathWithoutMacro(newValue);
        if ( isValid && path != null ) {
            try {
                // If getCanonicalPath throws, path keeps the value returned by
                // getPathWithoutMacro, and that is what the folder field shows.
                path = new File(path.substring("file:/".length())).getCanonicalPath(); //$NON-NLS-1$
            } catch (IOException e) {
            }
            repositoryFolder.setText(path);
        }else{
            // The folder field is cleared whenever the URL is invalid or cannot be converted, so
            // it never shows a stale path.
            repositoryFolder.setText(""); //$NON-NLS-1$
        }
        return isValid;
    }

    @SuppressWarnings ( value= "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE") 
    @Override
    protected void okPressed() {
        // Each check below shows an error and returns without calling super.okPressed, so the
        // dialog stays open for correction.
        final String repName= repositoryName.getText(); 
        final String repUrl= repositoryURL.getStringValue(); 
        // An edited repository keeps its id; a new one gets a random UUID.
        final String id= (editedDescriptor != null) ? editedDescriptor.getId() : UUID.randomUUID().toString();
        assert ( ( repName != null ) && ( repUrl != null ) && ( id != null ) ) ;

        if ( !repUrl.startsWith( "file:/" ) ) //$NON-NLS-1$
        {
            // only local file repositories are supported here
            MessageDialog.openError( getShell(),
                    Messages.WorkbenchPreferencePage_AddDialogFileExtensionErrorHeader,
                    Messages.WorkbenchPreferencePage_AddDialogFileExtensionErrorMessage );
            return;
        }
        IComponentRepositoryDescriptor newDesc= new LocalComponentRepositoryDescriptor(repName,
                repUrl, id, false, false, true);

        String message= WorkbenchPreferencePage.getGeneralValidityCheckMessage( newDesc, false);
        // Rejects a bare prefix: "file:/" has length 6, which is not greater than 6, so it fails,
        // while "file:/a" (7) passes this test.
        if ( ( message != null ) || ( repUrl.length() <= "file:/".length() ) ) //$NON-NLS-1$
        {
            MessageDialog.openError( getShell(),
                    Messages.WorkbenchPreferencePage_AddDialogGeneralValidationErrorHeader,
                    ( message != null ) ? message : Messages.WorkbenchPreferencePage_AddDialogFileExtensionErrorMessage );
            return;
        }

        // Editing keeps the repository's place in the priority order.
        if (editedDescriptor != null) {
            newDesc.setPriorityOrder(editedDescriptor.getPriorityOrder());
        }

        WorkbenchPreferencePage.UniquenessResult result= WorkbenchPreferencePage.getUniquenessCheckResult(newDesc, editedDescriptor);
        String errorMsg= WorkbenchPreferencePage.getUniquenessErrorMessage(result);
        if ( errorMsg != null )
        {
            MessageDialog.openError( getShell(), Messages.WorkbenchPreferencePage_AddDialogUniquenessErrorHeader, errorMsg );
            return;
        }

        //====== check Repository path conversion
        String path= LocalComponentRepositoryDescriptor.getPathWithoutMacro(UtilsText.safeString(repUrl.substring( "file:/".length() ) ) ); //$NON-NLS-1$
        if ( path == null ) {
            MessageDialog.openError( getShell(), Messages.WorkbenchPreferencePage_InvalidVariableConversionHeader, Messages.WorkbenchPreferencePage_InvalidVariableConversion );
            return;
        }

        //====== check System Repository restrictions
        String sysDirErrorMsg= WorkbenchPreferencePage.getSystemRepositoryCheckMessage(newDesc);
        if ( sysDirErrorMsg != null )  {
            MessageDialog.openError( getShell(), Messages.WorkbenchPreferencePage_AddDialogInvalidDirectoryErrorHeader, sysDirErrorMsg );
            return;
        }
        
        //====== create Repository Directory if does not exist
        File directory= new File( path );
        // A missing directory is created only after the user confirms; declining returns and
        // leaves the dialog open.
        if ( !directory.exists() || !directory.isDirectory() ) {
            String dialogMessage= Messages.WorkbenchPreferencePage_CreateNewRepositoryDialogMessage;
            String dialogHeader= Messages.WorkbenchPreferencePage_CreateNewRepositoryDialogHeader;
            if ( MessageDialog.openConfirm( getShell(), dialogHeader, dialogMessage ) )
            {
                try{
                    // mkdirs returns false when the directories were not created, and that case
                    // gets the same error as a SecurityException.
                    if ( !directory.mkdirs() ) {
                      showErrorDialog();
                      return;
                    } 
                } catch (SecurityException e) {
                   e.printStackTrace();
                   showErrorDialog();
                   return;
                    
                }
            }
            else
                return;
        }


        // The result is stored before super.okPressed closes the dialog with the OK code.
        descriptor= newDesc;
        super.okPressed();
    }

    /**
     * Shared by both failure paths of directory creation.
     */
    private void showErrorDialog() {
        MessageDialog.openError( getShell(), Messages.WorkbenchPreferencePage_CreateNewRepositoryDialogErrorHeader,
                Messages.WorkbenchPreferencePage_CreateNewRepositoryDialogErrorMessage );
    }

    /**
     * Returns the created/edited repository descriptor or null if dialog was canceled.
     */
    public @Nullable IComponentRepositoryDescriptor getRepository() {
        // Null unless OK passed every check.
        return descriptor;
    }

}
