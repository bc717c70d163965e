/*
 * Expression function that sets the ICF status of the package with the given UUID. The update runs
 * inside TracingHelper.traceRunnable and eval returns null, so the persisted status change is the
 * call's only effect.
 */
package com.torneno.deploymentpackages.functions.icf;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.tracing.TracingHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetPkgIcfStatusFunction extends Function {

	private final PackageService packageService;
	public static final String FN_NAME = "dpkg_icf_setPkgIcfStatus";
	public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
	private static final String[] KEYWORDS = { "pkgUuid", "newIcfStatus" };
	private static final Logger LOG = LoggerFactory.getLogger(SetPkgIcfStatusFunction.class);

	public SetPkgIcfStatusFunction(PackageService packageService) {
		this.packageService = packageService;
		this.setKeywords(KEYWORDS);
	}

	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
		// The trace name is built from FN_NAME, giving "SetIcfStatus_dpkg_icf_setPkgIcfStatus".
		TracingHelper.traceRunnable("SetIcfStatus_" + FN_NAME, () -> setPkgIcfStatusFunction(value));
		return null;
	}

	private void setPkgIcfStatusFunction(Value[] value) {
		// check() is outside the try, so a wrong argument count is neither logged nor wrapped
		// here.
		check(value, KEYWORDS.length, KEYWORDS.length);
		try {
			String pkgUuid = (String) value[0].getValue();
			// The integer status is narrowed with byteValue(), which keeps only the low 8 bits: 3
			// stays 3, but 259 also becomes 3 before the PackageIcfStatus lookup.
			final PackageIcfStatus newIcfStatus = PackageIcfStatus.valueOf(((Integer) value[1].getValue()).byteValue());
			packageService.update(pkgUuid, p -> p.setIcfStatus(newIcfStatus));
		} catch (Exception e) {
			LOG.error("Unable to update the package ICF status", e);
			throw new AppianScriptException(e);
		}
	}
}
