/*
 * Checks that the .pe file name maps to the plug-in's content type, and that describing arbitrary
 * bytes under that name gives the same type, so the name alone decides it.
 */
package com.lorridor.configuration.preferences;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.junit.Test;

public class PEContentTypeTest
{
    @Test
    public void contentTypeIsFoundAndDescribed() throws Exception
    {
        IContentType type = Platform.getContentTypeManager().findContentTypeFor("board.pe");
        assertEquals("com.freescale.lorridor.configuration.peFile", type.getId());
        IContentDescription description = Platform.getContentTypeManager().getDescriptionFor(
                new ByteArrayInputStream("any content".getBytes()), "board.pe", IContentDescription.ALL);
        assertEquals(type, description.getContentType());
    }
}
