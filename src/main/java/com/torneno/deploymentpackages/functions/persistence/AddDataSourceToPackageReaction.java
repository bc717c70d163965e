/*
 * Sets the data source of a package and attaches database script documents to it, answering with a
 * result dictionary from PackageDtoUtils instead of throwing. It rebuilds the package entity from
 * the PackageDto in the first argument. It then passes the entity, the data source uuid and the
 * optional script ids to the service's concurrent update.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.util.ConcurrentPackageModificationException;
import com.torneno.type.cdt.value.PackageDto;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates data source of a package. Also attaches the database script to the package.
 */
public class AddDataSourceToPackageReaction implements ContextDependentReactionFunction {
  private static final Logger LOG = LoggerFactory.getLogger(AddDataSourceToPackageReaction.class);
  private static final String ADD_DATA_SOURCE_PACKAGE_REACTION_KEY = "dpkg_persistence_addDataSourceToPackage";

  private final PackageDtoUtils packageDtoUtils;
  private final PackageService packageService;

  public AddDataSourceToPackageReaction(PackageDtoUtils packageDtoUtils, PackageService packageService) {
    this.packageDtoUtils = packageDtoUtils;
    this.packageService = packageService;
  }

  @Override
  public String getKey() {
    return ADD_DATA_SOURCE_PACKAGE_REACTION_KEY;
  }

  /**
   * Updates a package data source with a package description dto and a package uuid
   *
   * @param args
   * 
   * @return appian script dictionary
   */
  @Override
  public Value activate(Value[] args, AppianScriptContext context) {
    // Accepts two or three arguments: the package dto, the data source uuid and an optional list
    // of script document ids.
    ParameterCountException.check(args, 2, 3);

    try {
      final PackageDto pkgDto = new PackageDto(args[0]);
      final String dataSourceUuid = args[1].toString();
      // A missing or null third argument gives a null list, not an empty one. Otherwise the
      // argument is cast to a list of integers with the session and widened to Long, e.g. [7, 9]
      // gives [7L, 9L].
      final List<Long> dbScriptDocIds = args.length > 2 && !args[2].isNull()
        ? Arrays.stream((Integer[]) Type.LIST_OF_INTEGER.cast(args[2], context.getSession()).getValue()).map(Integer::longValue).collect(Collectors.toList())
        : null;

      Package pkg = packageDtoUtils.createPackageFromDto(pkgDto);
      packageService.updateDataSourceForPackageConcurrent(pkg, dataSourceUuid, dbScriptDocIds);
    }
    catch (ConcurrentPackageModificationException e) {
      LOG.debug("Concurrency error while setting data source", e);
      return packageDtoUtils.getPackageUpdateResult(false, "concurrency");
    }
    catch (Exception e) {
      LOG.error("unable to set data source", e);
      return packageDtoUtils.getPackageUpdateResult(false, "notfound");
    }

    // Success carries an empty reason string.
    return packageDtoUtils.getPackageUpdateResult(true, "");
  }
}
