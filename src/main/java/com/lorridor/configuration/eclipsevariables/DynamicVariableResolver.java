package com.lorridor.configuration.eclipsevariables;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.configuration.repositories.ComponentRepositoriesConfiguration;
import com.lorridor.configuration.repositories.IComponentRepositoryDescriptor;
import com.lorridor.utils.NonNull;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

/**
 * Resolves the Processor Expert dynamic variables. Variable names and arguments are compared
 * case-sensitively, and an unknown variable resolves to null.
 */
public class DynamicVariableResolver implements IDynamicVariableResolver {

	@NonNull private static final String VAR_PROCESSOR_EXPERT_PATH= "LorriDorPath";
	@NonNull private static final String VAR_PROCESSOR_EXPERT_LOC= "LorriDor_loc";
	@NonNull private static final String VAR_PROCESSOR_EXPERT_REPOSITORY_LOC= "LorriDorRepository_loc";
	@NonNull private static final String VAR_PROCESSOR_EXPERT_ALLUSERS_LOC= "allusers_LorriDor_loc";
	@NonNull private static final String VAR_PROCESSOR_EXPERT_HOME_LOC= "home_LorriDor_loc";

	@NonNull private static final String PARAMETER_SYSTEM= "system";
	@NonNull private static final String PARAMETER_USER= "user";
	@NonNull private static final String PARAMETER_HOME= "home";
	@NonNull private static final String PARAMETER_ALLUSERS= "allusers";

	@Override
	public String resolveValue( IDynamicVariable variable, String argument ) throws CoreException {
		// A null variable yields null instead of throwing.
		if ( variable == null )
			return null;

		if ( VAR_PROCESSOR_EXPERT_LOC.equals( variable.getName() ) ) { // ==== LorriDor_loc system installation's folder
			return PEConfiguration.SystemDirectory;
		}
		
		if ( VAR_PROCESSOR_EXPERT_ALLUSERS_LOC.equals( variable.getName() ) ) { // ==== allusers_LorriDor_loc   all users' Application Data folder
			return PEConfiguration.getApplicationDataForAllUsers();
		}
		
		if ( VAR_PROCESSOR_EXPERT_HOME_LOC.equals( variable.getName() ) ) { // ==== home_LorriDor_loc  user Home directory
			return PEConfiguration.getUserHomeDirectory();
		}

		if ( VAR_PROCESSOR_EXPERT_PATH.equals( variable.getName() ) ) // ==== LorriDorPath:user or LorriDorPath:system
		{
			if ( argument != null )
			{
			    if ( PARAMETER_USER.equals( argument ) )
			        return PEConfiguration.UserWorkingDirectory;
			    if ( PARAMETER_SYSTEM.equals( argument ) )
			        return PEConfiguration.SystemDirectory;
                    
			    if ( PARAMETER_HOME.equals( argument ) ) //equivalent to VAR_PROCESSOR_EXPERT_HOME_LOC without parameter
			        return PEConfiguration.getUserHomeDirectory();
                    
			    if ( PARAMETER_ALLUSERS.equals( argument ) )
                    return PEConfiguration.getApplicationDataForAllUsers();                    
			}
			// A missing or unrecognised argument falls back to the system directory, so
			// LorriDorPath:foo resolves the same as LorriDorPath:system.
			return PEConfiguration.SystemDirectory;
		}

		if ( VAR_PROCESSOR_EXPERT_REPOSITORY_LOC.equals( variable.getName() ) ) // ==== LorriDorRepository_loc:name   - point to location of component repository
		{
			// Returns the URL of the first repository whose name equals the argument exactly.
			// Without an argument, or with no matching name, the variable resolves to null.
			if ( argument != null )
			{
				//look up the repository with the given name
		        
		        for ( IComponentRepositoryDescriptor descr : ComponentRepositoriesConfiguration.getRepositoryDescriptors() ) 
				{
					if ( argument.equals( descr.getName() ) )                    
						return descr.getRealURLWithoutMacros(); // return a string that does not contain any variable, Eclipse should not process anything beyond macro ${...}
				}
			}

			return null;
		}
		
		return null;
	}
}
