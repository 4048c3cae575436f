/*
 * Runs the plug-in's test classes inside the live workbench from the IStartup hook, which the
 * workbench calls on a background thread after it starts. JUnitCore runs the listed classes with a
 * text listener on standard output. Whatever happens, the count line is printed and a workbench
 * close is posted to the UI thread. The static ui method lets tests on that background thread run
 * code on the UI thread and get back its value, or have its exception rethrown.
 */
package com.lorridor.configuration;

import com.lorridor.configuration.debug.PEDebugTest;
import com.lorridor.configuration.eclipsevariables.DynamicVariableResolverTest;
import com.lorridor.configuration.preferences.PEContentTypeTest;
import com.lorridor.configuration.preferences.WorkbenchPreferencePageTest;
import com.lorridor.configuration.repositories.ComponentRepositoriesConfigurationTest;
import com.lorridor.core.configuration.expressions.PropertyTestersTest;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Runs the tests once the workbench is up, prints "N passed, N failed" and closes the workbench.
 */
public class TestRunner implements IStartup
{
    @Override
    public void earlyStartup()
    {
        // failed starts at 1, so a throwable thrown by JUnit itself, caught below, is reported as
        // 0 passed, 1 failed rather than as a clean run.
        int run = 0;
        int failed = 1;
        try
        {
            JUnitCore core = new JUnitCore();
            core.addListener(new TextListener(System.out));
            Result result = core.run(PEConfigurationTest.class, DynamicVariableResolverTest.class,
                    ComponentRepositoriesConfigurationTest.class, WorkbenchPreferencePageTest.class,
                    PropertyTestersTest.class, PEContentTypeTest.class, PEDebugTest.class,
                    ConflictCheckTest.class);
            run = result.getRunCount();
            failed = result.getFailureCount();
        }
        catch (Throwable e)
        {
            // Printed to standard output so the error appears in the same stream as the count
            // line.
            e.printStackTrace(System.out);
        }
        finally
        {
            System.out.println((run - failed) + " passed, " + failed + " failed");
            System.out.flush();
            // The close is posted with asyncExec because the workbench has to be closed on the UI
            // thread and this method does not wait for it.
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
        }
    }

    /**
     * Runs the code on the UI thread and gives back its result.
     */
    public static <T> T ui(Callable<T> code) throws Exception
    {
        // The slot holds either the returned value or the thrown Throwable, because the Runnable
        // given to syncExec can neither return a value nor throw a checked exception.
        AtomicReference<Object> result = new AtomicReference<Object>();
        Display.getDefault().syncExec(() -> {
            try
            {
                result.set(code.call());
            }
            catch (Throwable e)
            {
                result.set(e);
            }
        });
        // Rethrown on the calling thread, so an assertion that fails on the UI thread fails the
        // calling test.
        if (result.get() instanceof Exception)
            throw (Exception) result.get();
        if (result.get() instanceof Error)
            throw (Error) result.get();
        // The cast is unchecked and the caller's type decides T; for example, ui(() -> null) gives
        // null for any T.
        @SuppressWarnings("unchecked")
        T value = (T) result.get();
        return value;
    }
}
