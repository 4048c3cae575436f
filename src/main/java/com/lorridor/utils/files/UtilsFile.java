package com.lorridor.utils.files;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import java.io.File;

import org.eclipse.core.resources.ResourcesPlugin;

/**
 * File helpers, among them the paths written relative to the workspace with the
 * ${workspace_loc} variable.
 */
public class UtilsFile
{
    @NonNull
    private static final String WORKSPACE_LOC = "${workspace_loc}"; //$NON-NLS-1$

    @NonNull
    private static String getWorkspaceLocation()
    {
        return ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
    }

    /**
     * Replaces a leading ${workspace_loc} by the location of the workspace root.
     */
    @Nullable
    public static String getFullWorkspacePath(@Nullable String path)
    {
        if ((path == null) || !path.startsWith(WORKSPACE_LOC))
            return path;
        return getWorkspaceLocation() + path.substring(WORKSPACE_LOC.length());
    }

    /**
     * Writes a path inside the workspace root as ${workspace_loc} followed by the rest of it;
     * other paths are returned as they are.
     */
    @Nullable
    public static String getWorkspaceRelativePath(@Nullable String path)
    {
        if (path == null)
            return null;
        String workspace = getWorkspaceLocation();
        if (path.equals(workspace) || path.startsWith(workspace + File.separator))
            return WORKSPACE_LOC + path.substring(workspace.length());
        return path;
    }

    /**
     * Deletes the folder with all its content; returns whether it is gone.
     */
    public static boolean deleteDirectory(@NonNull File directory)
    {
        File[] files = directory.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                if (f.isDirectory())
                    deleteDirectory(f);
                else
                    f.delete();
            }
        }
        return directory.delete();
    }
}
