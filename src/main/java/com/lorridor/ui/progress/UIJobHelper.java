package com.lorridor.ui.progress;

import com.lorridor.utils.NonNull;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.UIJob;

/**
 * Runs code on the UI thread through jobs.
 */
public class UIJobHelper
{
    /**
     * Schedules a system UI job, hidden from the progress views, that runs the runnable on the UI
     * thread.
     */
    public static void runUIJobSystem(@NonNull final Runnable runnable)
    {
        UIJob job = new UIJob(runnable.toString())
        {
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor)
            {
                runnable.run();
                return Status.OK_STATUS;
            }
        };
        job.setSystem(true);
        job.schedule();
    }
}
