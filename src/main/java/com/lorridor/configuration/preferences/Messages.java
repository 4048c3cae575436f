/*
 * Holds the localized label strings for the workbench preference pages as public static fields
 * that Eclipse NLS fills in. When the class is first initialized, the static block hands
 * BUNDLE_NAME and this class to NLS.initializeMessages. That call reads the matching properties
 * bundle and gives each field the value whose key equals the field's name. Callers just read the
 * fields, as PEPreferencePage does with PEPreferencePage_LabelGeneralSettings. No setup call is
 * needed first, because class loading runs the initializer before any field is read.
 */
package com.lorridor.configuration.preferences;

import com.lorridor.utils.NonNull;

import org.eclipse.osgi.util.NLS;

/**
 * Workbench preference pages labels.
 */
public class Messages extends NLS {
	/**
	 * NLS resolves this base name on the classpath, looking for messages.properties and its
	 * locale-suffixed variants in this package. Moving the properties file or renaming the package
	 * therefore means changing this string too.
	 */
	private static @NonNull final String BUNDLE_NAME = "com.lorridor.configuration.preferences.messages"; //$NON-NLS-1$

	// Workbench Main preferences
	public static String PEPreferencePage_LabelGeneralSettings;
	/**
	 * Every field must stay public, static and non-final. NLS assigns them reflectively and skips
	 * fields whose modifiers differ, so a final or private field would never receive its text.
	 */
	public static String WorkbenchPreferencePage_BtnApplyUserDirLabel;
	public static String WorkbenchPreferencePage_BtnUserDirTooltip;
	public static String WorkbenchPreferencePage_ButtonApplyLabel;
	public static String WorkbenchPreferencePage_ButtonApplyTooltip;
	public static String WorkbenchPreferencePage_CreateSnapshot;
	public static String WorkbenchPreferencePage_CreateSnapshotHint;
	public static String WorkbenchPreferencePage_GroupLabel;
	public static String WorkbenchPreferencePage_HintSystemDirectory;
	public static String WorkbenchPreferencePage_HintUserDirectory;
	public static String WorkbenchPreferencePage_JobTitle;
	public static String WorkbenchPreferencePage_LabelDirConfiguration;
	public static String WorkbenchPreferencePage_LabelNotice;
	public static String WorkbenchPreferencePage_LabelSystemDirectory;
	public static String WorkbenchPreferencePage_LabelUserDirectory;
	public static String WorkbenchPreferencePage_LorriDorPathsTitle;
	public static String WorkbenchPreferencePage_SingleProjectOpenMsg;
	public static String WorkbenchPreferencePage_SystemDirectoryErrorMsg;
	public static String WorkbenchPreferencePage_CannotUseSystemDirectoryAsRepositoryMsg;
	public static String WorkbenchPreferencePage_SystemDirectoryHint;
	public static String WorkbenchPreferencePage_UserWorkingDirectoryHint;
	public static String WorkbenchPreferencePage_LabelRepositoryConfiguration;
	/**
	 * The WorkbenchPreferencePage_ prefix is only part of the key name. These keys share one
	 * bundle with the PEPreferencePage key, and NLS treats the prefix like any other characters of
	 * the name.
	 */
	public static String WorkbenchPreferencePage_DisabilityAndRemoveActionConfirmationQuestion;
	public static String WorkbenchPreferencePage_DisabilityAndRemoveActionWarningHeader;
	public static String WorkbenchPreferencePage_DisabilityAndRemoveActionWarningMsg;
	public static String WorkbenchPreferencePage_DisabilityOrRemoveWarningListOfAffectedProjects;
	public static String WorkbenchPreferencePage_DisabledConfirmMessage;
	public static String WorkbenchPreferencePage_DisableWarningAction;
	public static String WorkbenchPreferencePage_EnableConfirmMessage;
	/**
	 * Each key is resolved on its own. A missing or misspelled entry affects only its own field,
	 * and every other field still loads normally.
	 */
	public static String WorkbenchPreferencePage_EnableDisableDialogHeader;
	public static String WorkbenchPreferencePage_EnableDisableDialogOKButton;
	public static String WorkbenchPreferencePage_EnableDisableDialogCancelButton;
	public static String WorkbenchPreferencePage_EditDialogHeader;
	public static String WorkbenchPreferencePage_EditDialogMessage;
	public static String WorkbenchPreferencePage_EditDialogGeneralErrorHeader;
	public static String WorkbenchPreferencePage_EditDialogGeneralErrorMessage;
	public static String WorkbenchPreferencePage_RemoveDialogConfirmationHeader;
	public static String WorkbenchPreferencePage_RemoveDialogConfirmationMessage;
	public static String WorkbenchPreferencePage_RemoveDialogConfirmationCancelButton;
	public static String WorkbenchPreferencePage_RemoveDialogConfirmationOKButton;
	public static String WorkbenchPreferencePage_RemoveDialogPredefinedRepositoryErrorMessage;
	public static String WorkbenchPreferencePage_RemoveDialogPredefinedRepositoryErrorHeader;
	public static String WorkbenchPreferencePage_RemoveDialogGeneralErrorMessage;
	public static String WorkbenchPreferencePage_RemoveDialogGeneralErrorHeader;
	public static String WorkbenchPreferencePage_ImportDialogMessage;
	public static String WorkbenchPreferencePage_ImportDialogGeneralErrorHeader;
	public static String WorkbenchPreferencePage_ImportDialogGeneralErrorMessage;
	public static String WorkbenchPreferencePage_ExportDialogMessage;
	public static String WorkbenchPreferencePage_ExportButton;
	public static String WorkbenchPreferencePage_ImportButton;
	public static String WorkbenchPreferencePage_RemoveButton;
	public static String WorkbenchPreferencePage_EditButton;
	public static String WorkbenchPreferencePage_AddButton;
	public static String WorkbenchPreferencePage_LocationColumn;
	public static String WorkbenchPreferencePage_NameColumn;
	public static String WorkbenchPreferencePage_AddDialogHeader;
	public static String WorkbenchPreferencePage_AddDialogEditHeader;
	public static String WorkbenchPreferencePage_AddDialogAvailabilityLabel;
	public static String WorkbenchPreferencePage_AddDialogNameLabel;
	public static String WorkbenchPreferencePage_AddDialogURLLabel;
	public static String WorkbenchPreferencePage_AddDialogFolderLabel;
	/**
	 * Closely related messages, such as the general, name and URL uniqueness texts, are separate
	 * fields. Each one needs its own entry in the properties file even when the wording would be
	 * the same.
	 */
	public static String WorkbenchPreferencePage_AddDialogUniquenessErrorMessage;
	public static String WorkbenchPreferencePage_AddDialogUniquenessErrorHeader;
	public static String WorkbenchPreferencePage_AddDialogInvalidDirectoryErrorMessage;
	public static String WorkbenchPreferencePage_AddDialogInvalidDirectoryErrorHeader;
	public static String WorkbenchPreferencePage_AddDialogGeneralValidationErrorMessage;
	public static String WorkbenchPreferencePage_AddDialogGeneralValidationErrorHeader;
	public static String WorkbenchPreferencePage_AddDialogFileExtensionErrorHeader;
	public static String WorkbenchPreferencePage_AddDialogFileExtensionErrorMessage;
	public static String WorkbenchPreferencePage_AddDialogUrlTooltip;
	public static String WorkbenchPreferencePage_AddDialogFolderTooltip;
	public static String WorkbenchPreferencePage_AddDialogNameTooltip;
	public static String WorkbenchPreferencePage_AddDialogEnabledTooltip;
	public static String WorkbenchPreferencePage_ExportDialogErrorMessage;
	public static String WorkbenchPreferencePage_ExportDialogErrorHeader;
	public static String WorkbenchPreferencePage_ExportDialogHeader;
	public static String WorkbenchPreferencePage_ExportDialogExtensionErrorMessage;
	public static String WorkbenchPreferencePage_ExportDialogDirectory;
	public static String WorkbenchPreferencePage_ExportDialogGeneralErrorMessage;
	public static String WorkbenchPreferencePage_ExportDialogGeneralErrorHeader;
	public static String WorkbenchPreferencePage_ImportDialogFile;
	public static String WorkbenchPreferencePage_ImportDialogHeader;
	public static String WorkbenchPreferencePage_ImportDialogErrorHeader;
	public static String WorkbenchPreferencePage_ImportDialogErrorMessage;
	public static String WorkbenchPreferencePage_RemoveDialogMessage;
	public static String WorkbenchPreferencePage_RemoveDialogHeader;
	public static String WorkbenchPreferencePage_EditDialogPredefinedRepositoryURLErrorMessage;
	public static String WorkbenchPreferencePage_EditDialogPredefinedRepositoryNameErrorMessage;
	public static String WorkbenchPreferencePage_InformationTitleForDialog;
	public static String WorkbenchPreferencePage_InvalidRepositoryMessage;
	public static String WorkbenchPreferencePage_ExportDialogToolTip;
	public static String WorkbenchPreferencePage_ImportDialogTooltip;
	public static String WorkbenchPreferencePage_ImportErrorMsg;
	public static String WorkbenchPreferencePage_ImportErrorMsgHeader;
	public static String WorkbenchPreferencePage_ImportUnsavedChangesHeader;
	public static String WorkbenchPreferencePage_ImportUnsavedChangesMsg;
	public static String WorkbenchPreferencePage_TableToolTip;
	public static String WorkbenchPreferencePage_RemoveDialogCheckboxLabel;
	public static String WorkbenchPreferencePage_RemoveWarningAction;
	public static String WorkbenchPreferencePage_RepositoryNameInvalidCharacter;
	public static String WorkbenchPreferencePage_PredefinedRepositoryTooltip;
	public static String WorkbenchPreferencePage_AddDialogURLErrorDecoratorMessage;
	public static String WorkbenchPreferencePage_CreateNewRepositoryDialogMessage;
	public static String WorkbenchPreferencePage_CreateNewRepositoryDialogHeader;
	public static String WorkbenchPreferencePage_CreateNewRepositoryDialogErrorHeader;
	public static String WorkbenchPreferencePage_CreateNewRepositoryDialogErrorMessage;
	public static String WorkbenchPreferencePage_MaxAmountWarningHeader;
	public static String WorkbenchPreferencePage_MaxAmountWarningMessage;

	/**
	 * Blank lines and declaration order mean nothing to NLS, which matches by field name and
	 * modifiers only. Fields can be regrouped or reordered freely as long as the names stay
	 * unchanged.
	 */
	public static String WorkbenchPreferencePage_ExportDialogNoRepositoryErrorHeader;
	public static String WorkbenchPreferencePage_ExportDialogNoRepositoryErrorMessage;
	public static String WorkbenchPreferencePage_ExportUnsavedChangesHeader;
	public static String WorkbenchPreferencePage_ExportUnsavedChangesMsg;
	public static String WorkbenchPreferencePage_AddDialogURLErrorDecoratorPrefixMessage;
	public static String WorkbenchPreferencePage_AddDialogURLErrorDecoratorNotExistedDirectoryMessage;
	public static String WorkbenchPreferencePage_AddDialogUniquenessErrorNameMessage;
	public static String WorkbenchPreferencePage_AddDialogUniquenessErrorURLMessage;
	public static String WorkbenchPreferencePage_NameEmptyToolTipMessage;
	public static String WorkbenchPreferencePage_NotShowAgainMsg;
	public static String WorkbenchPreferencePage_DirectoryNonExistToolTipMessage;
	public static String WorkbenchPreferencePage_FileDialogIsNotSupported;
	
	/**
	 * The differing indentation below is whitespace only. These fields are declared and loaded
	 * exactly like the ones above.
	 */
	public static String WorkbenchPreferencePage_MaxAmountTooltipMessage;
    
	public static String WorkbenchPreferencePage_MinimalReleaseTrainProblem;
	
    public static String WorkbenchPreferencePage_MoreProjectList;
    
    public static String WorkbenchPreferencePage_InvalidVariableConversion;
    
    public static String WorkbenchPreferencePage_InvalidVariableConversionHeader;
    
   /**
    * NLS matches keys case-sensitively against the exact field name. Unusual casing such as this
    * must therefore appear identically in the properties file.
    */
   public static String WorkbenchPreferencePage_KDSKrepositoryValidMsg;
   
   public static String WorkbenchPreferencePage_ValidProductMessage;
    
	
	static {
        // Runs once, when the class is initialized. A field with no matching key is set to NLS's
        // missing-message text rather than left null, so labels never fail with a null pointer but
        // can show placeholder text.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class is used only through its static fields and never instantiated.
	 */
	private Messages() {
	}
}
