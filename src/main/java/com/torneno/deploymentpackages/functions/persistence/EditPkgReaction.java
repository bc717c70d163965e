/*
 * Applies a user's edits to an existing deployment package. activate builds a PackageDto from the
 * first argument, wraps it in a PackageModifier and passes the modifier's
 * updateFieldsChangedByUser to PackageService.update for the DTO's uuid. A missing package or a
 * PrivilegeException is logged with the current user's uuid and reported as FALSE; success returns
 * TRUE.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.deploymentpackages.functions.util.PackageModifier;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.type.cdt.value.PackageDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditPkgReaction implements ReactionFunction {
	private static final Logger LOG = LoggerFactory.getLogger(EditPkgReaction.class);
	private final PackageService packageService;
	private final SecurityContextProvider securityContextProvider;
	
	public EditPkgReaction(PackageService packageService, SecurityContextProvider securityContextProvider) {
		this.packageService = packageService;
		this.securityContextProvider = securityContextProvider;
	}
	
	@Override
	public String getKey() {
		return "dpkg_persistence_editPkg";
	}
	
	@Override
	public Value activate(Value[] args) {
		PackageDto userModifiedPkg = new PackageDto(args[0]);
		PackageModifier modifier = new PackageModifier(userModifiedPkg);
		String pkgUuid = userModifiedPkg.getUuid();
		try{
			// The modifier is handed over as a callback for update to apply to the stored package.
			// Exceptions other than the two caught below propagate to the caller.
			packageService.update(pkgUuid, modifier::updateFieldsChangedByUser);
		} catch(PackageDoesNotExistException e){
			LOG.warn("{} attempted to run {} on package {} and the package does not exist.", getUserUuid(), getKey(), pkgUuid);
			return Value.FALSE;
		} catch(PrivilegeException e){
			LOG.warn("{} attempted to run {} on package {} for non-editable application", getUserUuid(), getKey(), pkgUuid);
			return Value.FALSE;
		}
		return Value.TRUE;
	}
	
	/**
	 * Reads the user uuid from the security context at the time of the call; in this class it is
	 * used only in the warning logs.
	 */
	String getUserUuid() {
		return securityContextProvider.get().getUserUuid();
	}
}
