/*
 * Function that turns a package and its objects into an application patch value by specialising
 * AbstractGetPackageContents with its own transformData and nullValue.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.security.PackageAccess;

import java.util.List;

public class GetAppPatchByPkgUuid extends AbstractGetPackageContents {
	public static final String FN_NAME = "dpkg_persistence_getAppPatchByPkgUuid";
	public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
	/**
	 * Lets callers pass the package uuid under the keyword pkgUuid, registered in the constructor
	 * through setKeywords.
	 */
	private static final String[] KEYWORDS = new String[] { "pkgUuid" };
	
	public GetAppPatchByPkgUuid(PackageDtoUtils packageDtoUtils, PackageService packageService,
			PackageAccess packageAccess) {
		super(packageDtoUtils, packageService, packageAccess);
		setKeywords(KEYWORDS);
	}
	
	@Override
	protected Value transformData(
			com.torneno.deploymentpackages.persistence.entities.Package pkg, 
			List<PackageObject> packageObjects) 
	{
		// packageDtoUtils is inherited from the parent class, and the patch it builds is converted
		// to an expression Value.
		return packageDtoUtils.createApplicationPatch(pkg, packageObjects).toValue();
	}
	
	@Override
	protected Value nullValue() {
		// Supplies the expression null as this function's null result.
		return Value.getNull();
	}

}
