package com.lorridor.configuration.repositories;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import java.util.Collection;

/**
 * Interface to allow single controlling entity for change of the repository files. Repository files
 * can be accessed by some GUI operations, which could change files in it, or whole projects. As
 * it is not allowed to change a repository files, as in various projects another states
 * of Processor Expert environment can be used. Thus for example different component
 * version are incompatible etc.
 */
public interface IRepositoryChangeValidator
{
    /**
     * Getter of project names dependent to any 
     * component from repository given by its descriptor.
     * @param descriptor descriptor of repository to proceed info for.
     * @return <p><code>not null, but empty</code> if there are no active projects
     * dependent to component(s) in repository
     * or if an error occurred on getting name.</p>
     * <p><code>not null, not empty</code> if there is name or names of projects
     * dependent to component(s) in repository.</p>
     */
    public @NonNull Collection<String> getProjectsNameForRepository(@Nullable IComponentRepositoryDescriptor descriptor);
}
