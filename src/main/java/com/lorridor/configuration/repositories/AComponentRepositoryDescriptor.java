package com.lorridor.configuration.repositories;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.configuration.PEProduct;
import com.lorridor.configuration.PEProductConfiguration;
import com.lorridor.utils.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Basic implementation of descriptor. It can be extended by classes
 * implementing repositories with various types of location.<br/><br/>
 * Obviously, a repository provides a set of components :)
 */
public abstract class AComponentRepositoryDescriptor implements IComponentRepositoryDescriptor
{
    /**
     * Flag says, if the descriptor is predefined or it was added by
     * user. Descriptor can be predefined, but as it does not have
     * "read-only" flag, user has still the ability to *disable*
     * the descriptor, which practically disables the repository, if this
     * flag is <code>false</code>.
     */
    private boolean isPredefined = true;

    /** Name of the repository. */
    private @NonNull String name;

    /** Location of the repository. */
    private @NonNull String url;

    /** This flag specifies, if the repository is enabled. */
    private boolean enabled = true;

    /** Read-only repository cannot be modified. */
    private boolean isReadOnly;

    /** Unique identification. */
    private @NonNull String id;
    
    /** Component repository priority order. */
    private int priorityOrder;

    /** Minimal version of Release Train, from which component repository can be read. Min 0.0. */
    private double minimalReleaseTrainVersion = 0.0;

    /** Defines products for which can be repository valid. Empty means valid for all of them. */
    private @NonNull Collection<String> validProducts = new ArrayList<String>();

    /** Files of the repository can be accessed by standard API. */
    private boolean isSharedFilesPackageAccessible = true;

    /**
     * Constructor.
     * @param name Name of the descriptor.
     * @param url Location of the repository.
     * @param id Unique identification of component repository.
     * @param isReadOnly repository cannot be modified by the user.
     * @param isPredefined the descriptor is predefined.
     * @param isSharedFilesPackageAccessible Files from repository can be accessed by standard API.
     */
    AComponentRepositoryDescriptor(final @NonNull String name,
            final @NonNull String url,
            final @NonNull String id,
            final boolean isReadOnly,
            final boolean isPredefined,
            final boolean isSharedFilesPackageAccessible)
    {
        super();
        
        // Checked only when assertions are enabled (-ea). Otherwise a null argument is stored as
        // is, and equals or isDescriptorValid throws NullPointerException on it later.
        assert name != null && url != null && id != null;
        this.name = name;
        this.url = url;
        this.id = id;
        this.isReadOnly = isReadOnly;
        this.isPredefined = isPredefined;
        this.isSharedFilesPackageAccessible = isSharedFilesPackageAccessible;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#isReadOnly()
     */
    @Override
    public boolean isReadOnly()
    {
        return isReadOnly;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#getName()
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#getURL()
     */
    @Override
    public String getURL()
    {
        return url;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#isEnabled()
     */
    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#isSharedFilesPackageAccessible()
     */
    @Override
    public final boolean isSharedFilesPackageAccessible()
    {
        return isSharedFilesPackageAccessible;
    }

    @Override
    public String toString()
    {
        return "RepositoryDesc [name=" + name //$NON-NLS-1$
               + ", url=" + url //$NON-NLS-1$
               + ", enabled=" + enabled //$NON-NLS-1$
               + ", readOnly=" + isReadOnly //$NON-NLS-1$
               + ", id=" + id + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#setEnabled(boolean)
     */
    @Override
    public void setEnabled(final boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#getId()
     */
    @Override
    public String getId()
    {
        return id;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#setPriorityOrder(int)
     */
    @Override
    public void setPriorityOrder(final int priorityOrder)
    {
        this.priorityOrder = priorityOrder;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#getPriorityOrder()
     */
    @Override
    public int getPriorityOrder()
    {
        return priorityOrder;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Boolean terms use 1231/1237, the values Boolean.hashCode gives. The hashed fields are a
        // subset of those compared in equals, so equal descriptors always get equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + (enabled ? 1231 : 1237);
        result = prime * result + (id == null ? 0 : id.hashCode());
        result = prime * result + (isReadOnly ? 1231 : 1237);
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + priorityOrder;
        result = prime * result + (url == null ? 0 : url.hashCode());
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requires an exact class match, so descriptors of different subclasses are never equal
        // even with identical fields.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final AComponentRepositoryDescriptor other = (AComponentRepositoryDescriptor )obj;
        // Equality ignores the predefined flag, the minimal release train version and the valid
        // products. Two descriptors differing only in those are equal.
        if (enabled != other.enabled)
        {
            return false;
        }
        if (!id.equals(other.id))
        {
            return false;
        }
        if (isReadOnly != other.isReadOnly)
        {
            return false;
        }
        if (!name.equals(other.name))
        {
            return false;
        }
        if (priorityOrder != other.priorityOrder)
        {
            return false;
        }
        if (!url.equals(other.url))
        {
            return false;
        }
        if (isSharedFilesPackageAccessible != other.isSharedFilesPackageAccessible)
        {
            return false;
        }
        return true;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#isDescriptorValid()
     */
    @Override
    public boolean isDescriptorValid()
    {
        // Any single failing rule makes the descriptor invalid: an empty name, URL or ID, a
        // negative priority, a minimal version above the release train version, or a product list
        // naming no registered product.
        if (getName().isEmpty() || getURL().isEmpty() || getId().isEmpty() || priorityOrder < 0
            || minimalReleaseTrainVersion > PEConfiguration.RELEASE_TRAIN_VERSION || !isProductVersionsValid(getValidProducts()))
        {
                return false;
        }

        return true;
    }

    /**
     * Reads project version data and test if there is an item equal its ID.
     * @param products project version ID read from manifest xml file.
     * @return <p><code>true</code> if version ID of parameters and some products are equals,
     *         or if no products are given.</p>
     *         <p><code>false</code> if version ID of parameters is not listed on manifest xml file, which means
     *         that component repository is not available for this product, and return invalid descriptor.</p>
     */
    public static boolean isProductVersionsValid(final @NonNull Collection<String> products)
    {
        final List<String> prodIDs = new ArrayList<String>();
        
        for (PEProduct prod : PEProductConfiguration.getRegisteredProducts())
        {
            prodIDs.add(prod.getProductId());
        }
        
        // Returns true as soon as one listed ID is registered. For example, products [X, Y] with
        // only Y registered gives true.
        for (String productId : products)
        {
            if (prodIDs.contains(productId))
            {
                return true;
            }
        }

        // Reached only when no listed ID matched. An empty list means no restriction and is valid,
        // while a non-empty list with no registered ID is not.
        return products.isEmpty();
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#getRealURLWithoutMacros()
     */
    @Override
    public @NonNull String getRealURLWithoutMacros()
    {
        String path = null;
        try
        {
            // Expands Eclipse string-variable macros in the URL. The stored url field itself is
            // left unchanged.
            path = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(url);
        }
        catch (CoreException e)
        {
            e.printStackTrace();
            // On a substitution failure the raw URL, macros included, is returned instead of
            // failing.
            return url;
        }
        if (path != null)
            return path;
        return url;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#isPredefined()
     */
    @Override
    public boolean isPredefined()
    {
        return isPredefined;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#setMinimalReleaseTrainVersion(double)
     */
    @Override
    public void setMinimalReleaseTrainVersion(double minimalReleaseTrainVersion)
    {
        this.minimalReleaseTrainVersion = minimalReleaseTrainVersion;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#getMinimalReleaseTrainVersion()
     */
    @Override
    public double getMinimalReleaseTrainVersion()
    {
        return minimalReleaseTrainVersion;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#getValidProducts()
     */
    @Override
    public Collection<String> getValidProducts()
    {
        // Returns the field itself, so changes made through the returned collection alter this
        // descriptor's product list.
        return validProducts;
    }

    /**
     * @see com.lorridor.configuration.repositories.IComponentRepositoryDescriptor#setValidProducts(Collection)
     */
    @Override
    public void setValidProducts(Collection<String> validProducts)
    {
        this.validProducts = new ArrayList<String>(validProducts);
    }
}
