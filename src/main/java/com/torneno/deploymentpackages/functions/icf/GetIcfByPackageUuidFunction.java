/*
 * Expression function that takes one package UUID and returns the package's ICF as a typed
 * PackageDocument value. It looks the package up through PackageService, fetches the current
 * version of its document with admin rights through the escalator and the legacy content service,
 * and converts it with PackageDtoUtils. An empty UUID, a missing package or document, and any
 * failure while fetching or converting all yield the typed null of the PackageDocument type
 * instead of an exception.
 */
package com.torneno.deploymentpackages.functions.icf;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PackageDocumentConstants;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.cdt.value.PackageDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetIcfByPackageUuidFunction extends Function {
	private final PackageService packageService;
	private final LegacyServiceProvider legacyServiceProvider;
	public static final String FN_NAME = "dpkg_icf_getIcfByPkgUuid";
	public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
	/**
	 * The single keyword sets the arity: check() below requires exactly KEYWORDS.length arguments,
	 * here 1.
	 */
	private static final String[] KEYWORDS = { "pkgUuid" };
	private PackageDtoUtils packageDtoUtils;
	private SecurityEscalator securityEscalator;
	private static final Logger LOG = LoggerFactory.getLogger(GetIcfByPackageUuidFunction.class);

	public GetIcfByPackageUuidFunction(
		PackageService packageService,
		PackageDtoUtils packageDtoUtils,
		SecurityEscalator securityEscalator,
		LegacyServiceProvider legacyServiceProvider
	) {
		this.packageService = packageService;
		this.packageDtoUtils = packageDtoUtils;
		this.securityEscalator = securityEscalator;
		this.legacyServiceProvider = legacyServiceProvider;
		setKeywords(KEYWORDS);
	}

	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
		// check() and the cast on the next line sit outside the try, so a wrong argument count or
		// a non-string argument propagates instead of producing the typed null.
		check(value, KEYWORDS.length, KEYWORDS.length);

		String pkgUuid = (String) value[0].getValue();
		if (Strings.isNullOrEmpty(pkgUuid)) {
			return Type.getType(PackageDocumentConstants.QNAME).nullValue();
		}

		com.torneno.deploymentpackages.persistence.entities.Package pkg = packageService.getByUuid(pkgUuid);
		// A package without an attached ICF has a null document id; that is a normal state here,
		// so it returns the typed null without logging.
		if (pkg == null || pkg.getIcfDocumentId() == null) {
			return Type.getType(PackageDocumentConstants.QNAME).nullValue();
		}

		try {
			// The fetch runs as admin, so the caller's own content permissions do not limit which
			// document is read.
			Document icfDocument = securityEscalator.runAsAdminWithException(() -> 
				legacyServiceProvider.getExtendedContentService()
					.getVersion(pkg.getIcfDocumentId(), ContentConstants.VERSION_CURRENT));
			PackageDocument packageDocument = packageDtoUtils.convertIcfToPackageDocument(icfDocument);
			return Type.getType(PackageDocumentConstants.QNAME).valueOf(packageDocument.toValue().getValue());
		} catch (Exception e) {
			LOG.error("Unable to get icf by package uuid", e);
			return Type.getType(PackageDocumentConstants.QNAME).nullValue();
		}
	}
}
