package com.lorridor.ui.swt;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import java.io.File;

import org.eclipse.jface.preference.StringButtonFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Creates the field editors whose browse button opens the desktop's folder or file dialog.
 */
public class SWTFactoryProxy
{
    @NonNull
    public static final SWTFactoryProxy INSTANCE = new SWTFactoryProxy();

    /**
     * Field editor for a folder; browsing gives the chosen folder behind the URL prefix.
     */
    private static class DirectoryURLFieldEditor extends StringButtonFieldEditor
    {
        @NonNull
        private final String urlPrefix;

        @Nullable
        File filterPath;

        DirectoryURLFieldEditor(String name, String labelText, Composite parent, @NonNull String urlPrefix)
        {
            super(name, labelText, parent);
            this.urlPrefix = urlPrefix;
        }

        @Override
        protected String changePressed()
        {
            DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
            if (filterPath != null)
                dialog.setFilterPath(filterPath.getPath());
            String folder = dialog.open();
            return (folder == null) ? null : urlPrefix + folder;
        }
    }

    /**
     * Folder field of the repository dialog.
     *
     * @param initialURL the URL being edited, null when adding; the field starts empty, because the
     *            caller sets its value once its listener, which validates it, is attached
     * @param urlPrefix text put before a browsed folder, such as "file:/"
     */
    @NonNull
    public StringButtonFieldEditor createDirectoryFieldEditorForARD(String name, String labelText, Composite parent,
            @Nullable String initialURL, @NonNull String urlPrefix)
    {
        return new DirectoryURLFieldEditor(name, labelText, parent, urlPrefix);
    }

    /**
     * Sets the folder in which browsing a field made by createDirectoryFieldEditorForARD starts.
     */
    public void setFilterPathForDirectoryFieldEditorInARD(@NonNull StringButtonFieldEditor editor, @Nullable File filterPath)
    {
        ((DirectoryURLFieldEditor)editor).filterPath = filterPath;
    }

    /**
     * Field for a file to save: browsing offers the given extensions, starts in the given folder
     * and adds the default extension to a name that has none of it.
     */
    @NonNull
    public StringButtonFieldEditor createFileFieldEditorForWPP(String labelText, Composite parent,
            @NonNull final String[] extensions, @Nullable final File filterPath, @NonNull final String defaultExtension)
    {
        return new StringButtonFieldEditor("", labelText, parent) //$NON-NLS-1$
        {
            @Override
            protected String changePressed()
            {
                FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
                dialog.setFilterExtensions(extensions);
                if (filterPath != null)
                    dialog.setFilterPath(filterPath.getPath());
                String file = dialog.open();
                if ((file == null) || file.endsWith(defaultExtension))
                    return file;
                return file + defaultExtension;
            }
        };
    }
}
