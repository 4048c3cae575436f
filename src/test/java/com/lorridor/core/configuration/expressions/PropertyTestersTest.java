/*
 * Tests the property testers in the com.lorridor.core.configuration namespace by parsing a
 * one-element core expressions <test> from a string and evaluating it against a receiver. The
 * resource tests use a "testers" project holding main.c and src/deep.h. The view test runs through
 * TestRunner.ui because it needs the active workbench window.
 */
package com.lorridor.core.configuration.expressions;

import static com.lorridor.configuration.TestRunner.ui;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.xml.sax.InputSource;

public class PropertyTestersTest
{
    static boolean evaluate(Object receiver, String property, String attribute, String text) throws Exception
    {
        // evaluate(project, "contains", "value", "main.c") builds <test
        // property="com.lorridor.core.configuration.contains" value="main.c"/>; text is inserted
        // without escaping.
        String xml = "<test property=\"com.lorridor.core.configuration." + property + "\" " + attribute + "=\"" + text + "\"/>";
        org.w3c.dom.Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        // The receiver is the context's default variable, which the test expression is checked
        // against.
        EvaluationResult result = ExpressionConverter.getDefault().perform(element)
                .evaluate(new EvaluationContext(null, receiver));
        // Both FALSE and NOT_LOADED count as false.
        return result == EvaluationResult.TRUE;
    }

    @Test
    public void resourceTesterFindsMembersAndFileMasks() throws Exception
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("testers");
        if (!project.exists())
            project.create(null);
        project.open(null);
        project.getFile("main.c").create(new ByteArrayInputStream(new byte[0]), true, null);
        project.getFolder("src").create(true, true, null);
        project.getFile("src/deep.h").create(new ByteArrayInputStream(new byte[0]), true, null);

        // contains accepts relative paths to nested folders and files.
        assertEquals(true, evaluate(project, "contains", "value", "main.c"));
        assertEquals(true, evaluate(project, "contains", "value", "src"));
        assertEquals(true, evaluate(project, "contains", "value", "src/deep.h"));
        assertEquals(false, evaluate(project, "contains", "value", "other.c"));

        // Masks use * and ? with case-sensitive matching; *.h fails although src/deep.h exists, so
        // only files directly in the project are matched.
        assertEquals(true, evaluate(project, "containsFileMask", "value", "*.c"));
        assertEquals(true, evaluate(project, "containsFileMask", "value", "m?in.c"));
        assertEquals(false, evaluate(project, "containsFileMask", "value", "*.h"));
        assertEquals(false, evaluate(project, "containsFileMask", "value", "*.C"));
        assertEquals(false, evaluate(project, "containsFileMask", "value", "mainXc"));
    }

    @Test
    public void viewTesterMatchesOpenViewsByRegex() throws Exception
    {
        ui(() -> {
            Object window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // args is a comma-separated list of patterns, and one matching an open view id is
            // enough; the plain "ProjectExplorer" fails, so a pattern must match the whole id.
            assertEquals(true, evaluate(window, "isViewOpenRegex", "args", "no.such.view,.*ProjectExplorer"));
            assertEquals(false, evaluate(window, "isViewOpenRegex", "args", "ProjectExplorer"));
            return null;
        });
    }
}
