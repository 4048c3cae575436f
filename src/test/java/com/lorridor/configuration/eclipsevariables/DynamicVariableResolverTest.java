/*
 * Checks the string variables the plug-in contributes: each expression is resolved through the
 * platform's string variable manager and compared with the folder PEConfiguration computes. The
 * argument after the colon chooses the folder; an unknown argument or no argument gives the system
 * directory.
 */
package com.lorridor.configuration.eclipsevariables;

import static org.junit.Assert.assertEquals;

import com.lorridor.configuration.PEConfiguration;

import java.io.File;

import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.junit.Test;

public class DynamicVariableResolverTest
{
    /**
     * Substitutes every variable in the expression; an undefined variable makes
     * performStringSubstitution throw a CoreException, which fails the test.
     */
    private static String resolve(String expression) throws Exception
    {
        IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
        return manager.performStringSubstitution(expression);
    }

    @Test
    public void variablesResolveToTheComputedFolders() throws Exception
    {
        assertEquals(PEConfiguration.SystemDirectory, resolve("${LorriDor_loc}"));
        assertEquals(PEConfiguration.UserWorkingDirectory, resolve("${LorriDorPath:user}"));
        // The repository variable takes a repository name and resolves to that repository's
        // folder, here Predefined under the system directory.
        assertEquals(PEConfiguration.SystemDirectory + File.separator + "Predefined",
                resolve("${LorriDorRepository_loc:Predefined Components}"));
    }

    @Test
    public void argumentsChooseTheFolderAndOthersFallBackToTheSystemDirectory() throws Exception
    {
        String home = System.getProperty("user.home");
        assertEquals(home, resolve("${home_LorriDor_loc}"));
        assertEquals(home, resolve("${LorriDorPath:home}"));
        assertEquals(PEConfiguration.getApplicationDataForAllUsers(), resolve("${allusers_LorriDor_loc}"));
        assertEquals(PEConfiguration.getApplicationDataForAllUsers(), resolve("${LorriDorPath:allusers}"));
        assertEquals(PEConfiguration.SystemDirectory, resolve("${LorriDorPath:system}"));
        // An unknown argument such as other falls back to the system directory, as does a missing
        // argument on the next line.
        assertEquals(PEConfiguration.SystemDirectory, resolve("${LorriDorPath:other}"));
        assertEquals(PEConfiguration.SystemDirectory, resolve("${LorriDorPath}"));
    }
}
