package com.lorridor.configuration.repositories;

import com.lorridor.utils.NonNull;

/**
 * Interface for change listener of repository descriptor.
 */
public interface IRepositoryDescriptorChangeListener
{
    /**
     * Method called, when the repository configuration is changed.
     * @param event event giving info about changed repository and change type
     */
    public void repositoryDescriptorChangeReceive(final @NonNull RepositoryDescriptorEvent event);
}
