package com.lorridor.configuration.repositories;

import com.lorridor.utils.NonNull;

import java.util.Collection;

/**
 * Interface defines component descriptor, and all basic options
 * common for all component repositories.
 * <br/><br/>Obviously, a repository provides a set of components 
 */
public interface IComponentRepositoryDescriptor
{
    /**
     * Returns URL representing the repository. What is returned,
     * depends on the implementation and the type of the repository.
     * It is required, that the URL *must* be unique in all descriptors.
     *
     * @return URL of the repository.
     */
    public @NonNull String getURL();

    /**
     * Returns name to be recognized by user.
     * 
     * @return Name of the repository.
     */
    public @NonNull String getName();
    
    /**
     * If the repository is enabled. Disabled repositories are not used in
     * searching.
     * 
     * @return <code>true</code>, if the repository is enabled.
     */
    public boolean isEnabled();

    /**
     * Sets, if the repository is enabled. Disabled repositories are not used in
     * searching.
     * 
     * @param isEnabled <code>true</code>, if the user enabled the repository, 
     *          <code>false</code> otherwise.
     */
    public void setEnabled(final boolean isEnabled);

    /**
     * The repository must be handled in read-only mode. Read-only repositories
     * cannot be changed in the conventional way - their existence can be only
     * enabled or disabled.
     * 
     * @return <code>true</code> if the descriptors mark read-only access,
     *          <code>false</code> otherwise
     */
    public boolean isReadOnly();

    /**
     * Unique identifier used to connect the repository to projects etc.
     * 
     * @return Id of the repository.
     */
    public @NonNull String getId();

    /**
     * Priority order
     * @param priorityOrder - where the descriptor appears
     */
    public void setPriorityOrder(final int priorityOrder);

    /**
     * Priority order
     * @return priorityOrder - position in repositories
     */
    public int getPriorityOrder();

    /**
     * Check by repository descriptor class, if the descriptor
     * is valid (can be used to access the repository).
     * @return if the descriptor is valid.
     */
    public boolean isDescriptorValid();

    /**
     * Returns uri of repository as java file url but without macros.
     */
    public @NonNull String getRealURLWithoutMacros();
    
    /**
     * Returns if the descriptor is predefined or it was added by user.
     * Descriptor can be predefined, but as it does not have "read-only" flag, user
     * has still the ability to *disable* the descriptor, which practically
     * disables the repository, if this flag is <code>false</code>.
     * 
     * @return Flag says, if the descriptor is predefined or it was added by
     * user.
     */
    public boolean isPredefined();

    /**
     * Returns minimal supported version of Release Train (on which manifest requires it at least).
     * @return version.
     */
    public double getMinimalReleaseTrainVersion();

    /**
     * Sets minimal supported version of Release Train (on which manifest requires it at least).
     * @param minimalReleaseTrainVersion version to be set.
     */
    public void setMinimalReleaseTrainVersion(final double minimalReleaseTrainVersion);

    /**
     * Returns ids of products supported by repository. Empty means there are no restrictions.
     * @return list of product ids.
     */
    public @NonNull Collection<String> getValidProducts();

    /**
     * Sets list of product ids supported by repository.
     * @param validProducts product ids to be set.
     */
    public void setValidProducts(final @NonNull Collection<String> validProducts);

    /**
     * Returns if files located in repository are accessible
     * by a standard java API for the repository type concerned.<br/>
     * E.g. if a repository lies on the hard disk, it means files can be
     * directly read by java.io API.
     * @return if files are accessible.
     */
    public boolean isSharedFilesPackageAccessible();
}
