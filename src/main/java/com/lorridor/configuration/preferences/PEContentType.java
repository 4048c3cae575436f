/*
 * Content describer that reports every input as valid without reading the stream, and declares no
 * supported description options.
 */
package com.lorridor.configuration.preferences;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;

public class PEContentType implements IContentDescriber {

	@Override
	public int describe(InputStream contents, IContentDescription description) throws IOException {
		// Neither the stream nor the description is touched.
		return IContentDescriber.VALID;
	}

	@Override
	public QualifiedName[] getSupportedOptions() {
		return null;
	}

}
