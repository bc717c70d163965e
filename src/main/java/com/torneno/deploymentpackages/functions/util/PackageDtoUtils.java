/*
 * Converts between package persistence entities and the DTO and CDT value types used by
 * expressions. Package data is turned into DTOs, identifiers, patches and document descriptors,
 * and a DTO can be turned back into an entity through PackageService's builder. The user service
 * supplies display names for DTOs. The legacy service provider's content service supplies document
 * metadata, fetched with one batched call per list.
 */
package com.torneno.deploymentpackages.functions.util;

import com.torneno.ag.ExtendedUserService;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PackageUpdateResultConstants;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageDbScript;
import com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.suiteapi.common.Identity;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.cdt.value.ApplicationPatch;
import com.torneno.type.cdt.value.PackageContent;
import com.torneno.type.cdt.value.PackageDocument;
import com.torneno.type.cdt.value.PackageDto;
import com.torneno.type.cdt.value.PackageIdentifier;
import com.torneno.type.cdt.value.PackageUpdateResult;
import com.torneno.type.refs.DocumentRefImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class PackageDtoUtils {
  private final ExtendedUserService extendedUserService;
  private final LegacyServiceProvider legacyServiceProvider;
  private final PackageService packageService;

  public PackageDtoUtils(
      ExtendedUserService extendedUserService,
      LegacyServiceProvider legacyServiceProvider,
      PackageService packageService) {
    this.extendedUserService = extendedUserService;
    this.legacyServiceProvider = legacyServiceProvider;
    this.packageService = packageService;
  }

  /**
   * Copies only the object UUID and type QName; no other PackageObject fields reach the content
   * value.
   */
  public PackageContent convertPackageObjectToPackageContent(PackageObject pkgObject) {
    PackageContent packageContent = new PackageContent();
    packageContent.setObjectUuid(pkgObject.getObjectUuid());
    packageContent.setTypeQName(pkgObject.getObjectType());
    return packageContent;
  }

  /**
   * Both user UUIDs go to a single lookup. Index 0 of the returned names becomes createdBy and
   * index 1 becomes lastModifiedBy. Epoch-millisecond times become Timestamps, and the ICF status
   * enum is stored as its index.
   */
  public PackageDto convertPackageToPackageDto(Package pkg) {
    String[] userUuids = new String[] {pkg.getCreatedByUserUuid(), pkg.getModifiedByUserUuid()};
    String[] displayNames = extendedUserService.getUserDisplayNamesByUuids(userUuids);
    PackageDto pkgDto = new PackageDto();
    pkgDto.setId(pkg.getId());
    pkgDto.setName(pkg.getName());
    pkgDto.setUuid(pkg.getUuid());
    pkgDto.setAppUuid(pkg.getAppUuid());
    pkgDto.setDescription(pkg.getDescription());
    pkgDto.setProjMgmtUrl(pkg.getProjMgmtUrl());
    pkgDto.setCreatedTs(new Timestamp(pkg.getCreatedTs()));
    pkgDto.setLastModifiedTs(new Timestamp(pkg.getModifiedTs()));
    pkgDto.setCreatedBy(displayNames[0]);
    pkgDto.setLastModifiedBy(displayNames[1]);
    pkgDto.setDataSourceUuid(pkg.getDataSourceUuid());
    pkgDto.setVersion(pkg.getVersion());
    pkgDto.setIncludeAppConfig(pkg.getIncludeAppConfig());
    pkgDto.setIcfDocumentId(pkg.getIcfDocumentId());
    pkgDto.setIcfStatus(pkg.getIcfStatus().getIndex());
    return pkgDto;
  }

  /**
   * Mirrors convertPackageToPackageDto: Timestamps go back to epoch milliseconds via getTime. The
   * ICF status index is narrowed to a byte before PackageIcfStatus.valueOf, and the ICF document
   * id passes through the integer-null check below.
   */
  public Package createPackageFromDto(PackageDto packageDto) {
    return packageService.packageBuilder()
        .setId(packageDto.getId())
        .setCreatedByUserUuid(packageDto.getCreatedBy())
        .setCreatedTs(packageDto.getCreatedTs().getTime())
        .setModifiedByUserUuid(packageDto.getLastModifiedBy())
        .setModifiedTs(packageDto.getLastModifiedTs().getTime())
        .setAppUuid(packageDto.getAppUuid())
        .setName(packageDto.getName())
        .setProjMgmtUrl(packageDto.getProjMgmtUrl())
        .setDescription(packageDto.getDescription())
        .setUuid(packageDto.getUuid())
        .setVersion(packageDto.getVersion())
        .setDataSourceUuid(packageDto.getDataSourceUuid())
        .setIncludeAppConfig(packageDto.isIncludeAppConfig())
        .setIcfDocumentId(getIcfDocumentIdAndCheckForIntegerNull(packageDto))
        .setIcfStatus(PackageIcfStatus.valueOf((byte) packageDto.getIcfStatus()))
        .build();
  }

  /**
   * Returns the DTO's IcfDocumentId, or null when its int value is Integer.MIN_VALUE (the integer null).
   */
  public static Long getIcfDocumentIdAndCheckForIntegerNull(PackageDto pkgDto) {
    // Only the low 32 bits are compared through intValue. -2147483648L becomes null, a null id
    // passes through as null, and any other value is returned unchanged.
    Long icfDocumentId = pkgDto.getIcfDocumentId();
    if(icfDocumentId != null && icfDocumentId.intValue() == Integer.MIN_VALUE) {
      return null;
    }

    return icfDocumentId;
  }

  /**
   * Carries only the name and UUID.
   */
  public PackageIdentifier convertPackageToPackageIdentifier(Package pkg) {
    PackageIdentifier pkgIdentifier = new PackageIdentifier();
    pkgIdentifier.setName(pkg.getName());
    pkgIdentifier.setUuid(pkg.getUuid());
    return pkgIdentifier;
  }

  /**
   * Builds the full package DTO, including the user display-name lookup, and one PackageContent
   * per object, in list order.
   */
  public ApplicationPatch createApplicationPatch(Package pkg, List<PackageObject> packageObjects) {
    ApplicationPatch appPatch = new ApplicationPatch();
    appPatch.setAppUuid(pkg.getAppUuid());
    appPatch.set_package(convertPackageToPackageDto(pkg));
    List<PackageContent> pkgContents = packageObjects.stream()
        .map(pkgObj -> convertPackageObjectToPackageContent(pkgObj))
        .collect(Collectors.toList());
    appPatch.setPatchContents(pkgContents);
    return appPatch;
  }

  /**
   * Loads metadata for every DDL document in one content-service call and pairs each script with
   * its Document by id. Scripts whose content is missing or is not a Document are skipped, so the
   * output can be shorter than the input.
   */
  public List<PackageDocument> convertDbScriptToPackageDocument(List<PackageDbScript> packageDbScripts) throws Exception {
    List<PackageDocument> packageDocuments = new ArrayList<>();
    // Returns early on an empty list, so the content service is never called with no ids.
    if(packageDbScripts.size() == 0) { return packageDocuments; }
    ExtendedContentService extendedContentService = legacyServiceProvider.getExtendedContentService();
    ResultList resultList = extendedContentService.getContentList(
      packageDbScripts.stream().map(PackageDbScript::getDdlDocId).toArray(Long[]::new), 1);
    Map<Long, Content> contentIdToContent = convertContentArrayToMap((Content[])resultList.getResults());
    for(PackageDbScript packageDbScript : packageDbScripts) {
      Content content = contentIdToContent.get(packageDbScript.getDdlDocId());
      if(!(content instanceof Document)) { continue; }
      Document document = (Document)content;
      PackageDocument packageDocument = new PackageDocument();
      // The creator is the username of the user who created the script, not the document's creator
      // field.
      packageDocument.setCreator(packageDbScript.getCreatedByUser().getUsername());
      packageDocument.setId(new DocumentRefImpl(packageDbScript.getDdlDocId()));
      packageDocument.setName(document.getName());
      String extension = document.getExtension();
      // A null extension is stored as an empty string.
      if(extension == null) { extension = ""; }
      packageDocument.setExtension(extension);
      packageDocument.setSizeAsFloat(content.getSize().doubleValue());
      packageDocument.setCreatedAt(new Timestamp(packageDbScript.getCreatedTs()));
      packageDocuments.add(packageDocument);
    }
    return packageDocuments;
  }

  /**
   * Unlike the DB-script conversion, the creator, size and creation time all come from the
   * document itself.
   */
  public PackageDocument convertIcfToPackageDocument(Document icfDocument) {
    PackageDocument packageDocument = new PackageDocument();
    packageDocument.setCreator(icfDocument.getCreator());
    packageDocument.setId(new DocumentRefImpl(icfDocument.getId()));
    packageDocument.setName(icfDocument.getName());
    String extension = icfDocument.getExtension();
    if(extension == null) { extension = ""; }
    packageDocument.setExtension(extension);
    packageDocument.setSizeAsFloat(icfDocument.getBytes().doubleValue());
    packageDocument.setCreatedAt(new Timestamp(icfDocument.getCreatedTimestamp().getTime()));
    return packageDocument;
  }

  /**
   * Fetches all given ids in one call and keeps those whose content creator equals ownerUsername.
   * A null owner matches nothing and returns an empty array. Output order follows the order of the
   * returned contents.
   */
  public Long[] getContentIdsOwnedByUser(Long[] contentIds, String ownerUsername) throws InvalidTypeMaskException {
    List<Long> listOfValidContentIds = new ArrayList<>();
    ExtendedContentService extendedContentService = legacyServiceProvider.getExtendedContentService();
    Content[] contents = (Content[])extendedContentService.getContentList(contentIds, 1).getResults();
    for(Content content : contents) {
      if(ownerUsername != null && ownerUsername.equals(content.getCreator())) {
        listOfValidContentIds.add(content.getId());
      }
    }
    return listOfValidContentIds.toArray(new Long[0]);
  }

  /**
   * Keys contents by id; Collectors.toMap throws IllegalStateException if two contents share an
   * id.
   */
  private Map<Long, Content> convertContentArrayToMap(Content[] contentObjects) {
    return Arrays.asList(contentObjects).stream().collect(Collectors.toMap(Identity::getId, Function.identity()));
  }

  /**
   * Builds a success flag and failure type and returns them as a value typed with the
   * PackageUpdateResult QName.
   */
  public Value getPackageUpdateResult(boolean success, String failureType) {
    PackageUpdateResult pur = new PackageUpdateResult();
    pur.setSuccess(success);
    pur.setFailureType(failureType);
    return Type.getType(PackageUpdateResultConstants.QNAME).valueOf(pur.toValue().getValue()); //need to cast to valid portable type
  }
}
