package com.lorridor.core.configuration.expressions;

import java.util.ArrayList;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class ResourcePropertyTester extends PropertyTester {
	class FileMaskVisitor implements IResourceVisitor {
		private String mask;
		private ArrayList<IResource> foundResources = new ArrayList<IResource>();		
		public FileMaskVisitor(String mask) {
			this.mask = mask;
		}

		@Override
		public boolean visit(IResource resource) throws CoreException {
			// turn the wildcard file mask into a regular expression
			String regex = ("\\Q" + mask.replace("\\","/") + "\\E").replace("?","\\E.\\Q").replace("*","\\E.*?\\Q");
			// The mask is quoted as literal text, which no backslash is left to end early, and only
			// ? (one character) and * (any run) step out of the quote. For example, "*.c" becomes
			// "\Q\E.*?\Q.c\E", which matches the whole name "main.c".
			if (resource.getName().matches(regex))
			{
				getFoundResources().add(resource);
			}
			return (resource instanceof IContainer);
		}
		
		public ArrayList<IResource> getFoundResources() {
			return foundResources;
		}
	} 


	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// The receiver must be an IContainer. expectedValue is a path relative to it, tried as a
		// file and then as a folder.
		IContainer resource = (IContainer) receiver;
		if ("contains".equals(property))
		{
			IFile file = resource.getFile(new Path(expectedValue.toString())); 
			if (file.exists()) return true;
			IFolder fld = resource.getFolder(new Path(expectedValue.toString()));
			if (fld.exists()) return true;
		} else
		if ("containsFileMask".equals(property))
		{
			FileMaskVisitor maskVisitor = new FileMaskVisitor(expectedValue.toString());
			try {
				// Visits the container itself and its direct members only. A CoreException keeps
				// the matches found before it.
				resource.accept(maskVisitor,IResource.DEPTH_ONE,IResource.NONE);
			} catch (CoreException e) {}
			// The container is visited too, but only its members count.
			maskVisitor.getFoundResources().remove(resource);
			if (maskVisitor.getFoundResources().size()>0)
			{
				return true;
			} else
			{
				return false;
			}
		}
		return false;
	}

}
