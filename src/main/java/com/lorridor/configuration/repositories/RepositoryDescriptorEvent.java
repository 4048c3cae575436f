package com.lorridor.configuration.repositories;

import com.lorridor.utils.NonNull;

import java.util.EventObject;

/**
 * Class provides information about configuration descriptor change
 * (the changed descriptor and the type of change).
 */
public class RepositoryDescriptorEvent extends EventObject
{
    /** <code>serialVersionUID</code>. */
    private static final long serialVersionUID = 1L;
    
    /** Repository descriptor. */
    private IComponentRepositoryDescriptor descriptor;
    /** Change type. */
    private ComponentRepositoriesConfiguration.RepositoryChangeType changeType;
    
    /**
     * Constructor.
     * @param descriptor Descriptor to be changed.
     * @param changeType Type of the change.
     */
    public RepositoryDescriptorEvent(final @NonNull IComponentRepositoryDescriptor descriptor,
            final @NonNull ComponentRepositoriesConfiguration.RepositoryChangeType changeType)
    {
        // Passes the descriptor as the EventObject source, so getSource() returns the same object
        // as getRepositoryDescriptor().
        super(descriptor);
        this.descriptor = descriptor;
        this.changeType = changeType;
    }

    /**
     * Return repository descriptor.
     * @return Changed repository descriptor.
     */
    @NonNull
    public IComponentRepositoryDescriptor getRepositoryDescriptor()
    {
        // The fields are set only in the constructor. This check runs only when assertions are
        // enabled.
        assert descriptor != null;
        return descriptor;
    }

    /**
     * Return type of change.
     * @return Change type.
     */
    @NonNull
    public ComponentRepositoriesConfiguration.RepositoryChangeType getChangeType()
    {
        assert changeType != null;
        return changeType;
    }
}
