package com.lorridor.utils.xml;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * XML helpers on JDOM.
 */
public class XmlUtils
{
    /**
     * Parses the file; null when it cannot be read or is no well-formed XML.
     */
    @Nullable
    public static Document getDocumentFromFile(@NonNull File file)
    {
        try
        {
            return new SAXBuilder().build(file);
        }
        catch (JDOMException e)
        {
            return null;
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
