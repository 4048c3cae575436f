package com.lorridor.configuration.repositories;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.text.UtilsText;
import com.lorridor.utils.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.VariablesPlugin;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Class implements a specific repository stored on the hard disk.
 */
public class LocalComponentRepositoryDescriptor extends AComponentRepositoryDescriptor
{
    /** name of the repository manifest */
    static final @NonNull String MANIFEST_NAME = "component_repository_manifest.xml"; //$NON-NLS-1$
    /** XML element for root. */
    static final @NonNull String MANIFEST_XML_ROOT_ELEMENT = "component_repository_manifest"; //$NON-NLS-1$
    /** XML element for minimal version. */
    static final @NonNull String MANIFEST_XML_MIN_VERSION_ELEMENT = "minimal_release_train_version"; //$NON-NLS-1$
    /** XML element for supported project versions. */
    static final @NonNull String MANIFEST_XML_VALID_PRODUCTS_ELEMENT = "valid_products"; //$NON-NLS-1$
    /**
     * Constructor.
     * @param name Name of the repository.
     * @param url Location of the repository.
     * @param id Unique identification of component repository.
     * @param readOnly read-only flag.
     * @param predefined Tells, if the descriptor is predefined by PE, or it was added by user.
     * @param isSharedPackageAccessible Files from repository can be accessed by standard API.
     */
    public LocalComponentRepositoryDescriptor(final @NonNull String name,
            final @NonNull String url,
            final @NonNull String id,
            final boolean readOnly,
            final boolean predefined,
            final boolean isSharedPackageAccessible)
    {
        super(name, url, id, readOnly, predefined, isSharedPackageAccessible);
        // getRealURLWithoutMacros strips exactly the six characters of this prefix without
        // checking them. This assertion runs only with -ea.
        assert url.startsWith("file:/"); //$NON-NLS-1$

        // Runs during construction and calls the overridden getRealURLWithoutMacros, which needs
        // only the URL already set by super.
        loadManifest();

    }

    /**
     * Load manifest configuration file and sets attributes for further compatibility testing.
     * @see AComponentRepositoryDescriptor#setMinimalReleaseTrainVersion(double)
     * @see AComponentRepositoryDescriptor#setValidProducts(java.util.Collection)
     */
    private void loadManifest()
    {
        final String path = getRealURLWithoutMacros() + File.separator + MANIFEST_NAME;
        final File file = new File(path);
        // A missing manifest, an unparsable document or an unexpected root element leaves the
        // defaults: minimal version 0.0 and no product restriction.
        if (file.isFile())
        {
            final Document doc = XmlUtils.getDocumentFromFile(file);
            if (doc == null)
                return;

            final Element element = doc.getRootElement();
            if(!element.getName().equals(MANIFEST_XML_ROOT_ELEMENT))
                return;

            final Element minTrain = element.getChild(MANIFEST_XML_MIN_VERSION_ELEMENT);
            final Element products = element.getChild(MANIFEST_XML_VALID_PRODUCTS_ELEMENT);

            if (minTrain != null)
            {
                // The text is trimmed before parsing. A non-numeric value is printed and ignored,
                // keeping the current minimal version.
                final String mt = minTrain.getTextTrim();

                if (!mt.isEmpty())
                {
                    try
                    {
                        setMinimalReleaseTrainVersion(Double.valueOf(mt));
                    }catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if (products != null)
            {
                // This text is not trimmed, so spaces around commas stay part of the product IDs.
                final String prod = products.getText();

                if (!prod.isEmpty())
                {
                    final String [] prodList = prod.split(","); //$NON-NLS-1$
                    List<String> list = new ArrayList<String>();

                    // Empty entries are dropped: "A,,B" yields [A, B], and text made only of
                    // commas sets nothing.
                    for (String product : prodList)
                    {
                        if (!product.isEmpty())
                        {
                            list.add(product);
                        }
                    }

                    if (!list.isEmpty())
                    {
                        setValidProducts(list);
                    }
                }
            }
        }
    }

    /**
     * Tests the descriptor validity dependent on repository url, name and KSDK content.
     *
     * @see AComponentRepositoryDescriptor#isDescriptorValid()
     *
     * @return boolean - test results
     */
    @Override
    public boolean isDescriptorValid()
    {
        // The raw prefix is checked before super's rules and the disk checks, so a non-file URL is
        // rejected without touching the file system.
        if (!super.getURL().startsWith("file:/") || !super.isDescriptorValid()) //$NON-NLS-1$
            return false;
        String url = getRealURLWithoutMacros();

        // The resolved path must be an existing directory, the name must not contain "/", and a
        // predefined "KSDK 1.1" repository must hold real CPU files.
        if (!isURLCorrect(url) || containsRepositoryNameInvalidCharacters(getName()) || !isValidKDSKrepository(this))
            return false;

        return true;
    }

    /**
     * Test if a KDSK falls into category of invalid packages.<br/>
     * KDSK 1.1 includes files with endings "Common.pak" and "Common.pak.Index".<br/>
     * If only such files are found in its CPUs folder, this test fails.
     * @param descriptor - repository descriptor
     * @return <code>false</code> if there is a KDSK 1.1 and it is not downloaded.
     */
    public static boolean isValidKDSKrepository(final @NonNull IComponentRepositoryDescriptor descriptor)
    {
        // User-added repositories are never subject to this check.
        if (!descriptor.isPredefined())
            return true;

        String kdskName = "KSDK 1.1"; //$NON-NLS-1$
        String basicSuffix1 = "Common.pak"; //$NON-NLS-1$
        String basicSuffix2 = "Common.pak.Index"; //$NON-NLS-1$

        // Exact, case-sensitive name match. All other predefined repositories pass.
        if (descriptor.getName().equals(kdskName))
        {
            String cpusPath = descriptor.getRealURLWithoutMacros() + File.separator + "CPUs" + File.separator; //$NON-NLS-1$
            File cpusFile = new File(cpusPath);

            File[] files = cpusFile.listFiles();

            // listFiles returns null when CPUs is missing or not a directory, and that counts as
            // not downloaded.
            if (files == null)
                return false;

            // Suffixes are compared case-insensitively. The first file with any other ending makes
            // the repository valid, while an empty CPUs folder yields false.
            for (File f : files)
            {
                String fileName = f.getName().toLowerCase(Locale.ENGLISH);

                if (!fileName.endsWith(basicSuffix1.toLowerCase(Locale.ENGLISH)) && !fileName.endsWith(basicSuffix2.toLowerCase(Locale.ENGLISH)))
                    return true;
            }
            return false;
        }
        else           // another predefined repository
            return true;
    }

    /**
     * Gets path represented by given path string without macros.
     * @param path path to convert.
     * @return <p><code>converted path</code> if there was no exception catched.</p>
     * <p><code>null</code> if there was a {@link CoreException} catched.</p>
     */
    public static @Nullable String getPathWithoutMacro(final @NonNull String path)
    {
        String myPath = null;
        try
        {
            myPath = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(path);
        }
        catch (CoreException e)
        {
            e.printStackTrace();
            // Unlike getRealURLWithoutMacros, a failure here yields null rather than the original
            // string.
            return null;
        }
        return myPath;
    }

    /**
     * Tests if the path represents an existing directory on hard disk.
     * @param path path to test.
     * @return if the path represents an existing directory on hard disk.
     */
    private static boolean isURLCorrect(final @Nullable String path)
    {
        if(path == null){
            return false;
        }
        try
        {
            // The path is substituted again here, even when the caller has already resolved it.
            final String convertedPath = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(path);

            final File file = new File(convertedPath);
            if (!file.exists() || !file.isDirectory()){
                return false;
            }else {
                return true; 
            }
        }
        catch (CoreException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tests if the repository name contains characters non-comforming java file name standards.
     * In this case manifest file read could be corrupted. 
     * @param repositoryName repository name to test, e.g. "VDM/Tools/VDM_local_prod".
     * @return <code>true</code> if repositoryName contains any of following tested characters.
     *         <code>false</code> if there is no such character in the name.
     */
    public static boolean containsRepositoryNameInvalidCharacters(@NonNull final String repositoryName)
    {
        // Only the slash is rejected. For example, "VDM/Tools" is invalid and "VDM_Tools" is
        // valid.
        final String [] forbiddenCharacters = {"/"}; //$NON-NLS-1$

        for (String forbidden : forbiddenCharacters)
        {
            if (repositoryName.contains(forbidden))
                return true;
        }
        return false;
    }

    /**
     * @see com.lorridor.configuration.repositories.AComponentRepositoryDescriptor#getRealURLWithoutMacros()
     */
    @Override
    public String getRealURLWithoutMacros()
    {
        // set target location
        String path = super.getRealURLWithoutMacros().substring("file:/".length());
        // Example: "file:/C:/repo/../comp" is stripped to "C:/repo/../comp", which
        // getCanonicalPath resolves to "C:\comp" on Windows.
        File file = new File(path);
        try 
        {
            // as folder will be created from the string, better to have it in canonical form
            return UtilsText.safeString(file.getCanonicalPath());
        }catch (IOException e)
        {
            // If the canonical form cannot be computed, the stripped path is returned as it
            // stands.
            return UtilsText.safeString(path);
        }
    }
}
