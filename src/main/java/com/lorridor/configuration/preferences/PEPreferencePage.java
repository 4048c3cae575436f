/*
 * Contributes a workbench preference page whose body is a single label showing
 * Messages.PEPreferencePage_LabelGeneralSettings. The dialog calls init, which does nothing, and
 * then createContents. That method builds a one-column grid composite holding the label, registers
 * a help context on the parent and returns the composite.
 */
package com.lorridor.configuration.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class PEPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Constructor for PEPreferencePage.
	 */
	public PEPreferencePage() {
		super();
	}

	/**
	 * Constructor for PEPreferencePage.
	 */
	public PEPreferencePage(final String title) {
		super(title);
	}

	/**
	 * Constructor for PEPreferencePage.
	 */
	public PEPreferencePage(final String title, final ImageDescriptor image) {
		super(title, image);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(final Composite parent) {
		// The content gets its own composite, so the layout set here does not replace the parent's
		// layout.
		final Composite main = new Composite(parent, SWT.NONE);

		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		main.setLayout(gridLayout);

        final Label label = new Label(main, SWT.NONE);
        label.setText(Messages.PEPreferencePage_LabelGeneralSettings);
        
        // Help is bound to the parent passed in rather than to main, so the context covers the
        // whole area the dialog gave this page.
        setContextHelp(parent);
		return main;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(final IWorkbench workbench) {
		// nothing
	}

    private void setContextHelp(final Composite parent) {
    	PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.freescale.lorridor.core.resource_info_property_page_context"); //$NON-NLS-1$
    }
}
