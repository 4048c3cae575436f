/*
 * Answers the isViewOpenRegex expression test for a workbench window, true when any view on its
 * active page has an id matching any string argument.
 */
package com.lorridor.core.configuration.expressions;

import com.lorridor.utils.NonNull;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

public class OpenViewPropertyTester extends PropertyTester {

	@NonNull
	private final static String PROPERTY_IS_VIEW_OPEN_REGEX = "isViewOpenRegex";

	@Override public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (receiver instanceof IWorkbenchWindow) {
			IWorkbenchWindow window = (IWorkbenchWindow) receiver;
			if (PROPERTY_IS_VIEW_OPEN_REGEX.equals(property)) {
				IWorkbenchPage page = window.getActivePage();
				if (page != null) {
					IViewReference[] viewRefs = page.getViewReferences();
					for (Object arg : args) {
						if (arg instanceof String) {
							String regex = (String) arg;
							for (IViewReference ref: viewRefs) {
								// String.matches must fit the whole id, so "Console" alone won't
								// match "x.Console" but ".*Console" will.
								if (ref.getId().matches(regex)) return true;
							}
						}
					}
				}
			}
		}
		// Reached for other receivers or properties, no active page, or no match; expectedValue is
		// never read.
		return false;
	}
	
}
