/*
 * Expression function that returns the application uuids of stored packages as a list of strings,
 * ignoring its arguments and context.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.persistence.service.PackageService;

import java.util.List;

public class GetAllPkgAppUuids extends Function {
	public static final String FN_NAME = "dpkg_persistence_getAllPkgAppUuids";
	/**
	 * The function lives in the SYS domain under FN_NAME, and the persistence Spring config keys
	 * it in the FunctionSupplier by this id.
	 */
	public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
	private final PackageService packageService;
	
	public GetAllPkgAppUuids(PackageService packageService){
		this.packageService = packageService;
	}

	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
		List<String> appUuids = packageService.getAllPackageAppUuids();
		// An empty result from the service yields an empty string list, and the order follows the
		// service's list.
		return Type.LIST_OF_STRING.valueOf(appUuids.toArray(new String[appUuids.size()]));
	}

}
