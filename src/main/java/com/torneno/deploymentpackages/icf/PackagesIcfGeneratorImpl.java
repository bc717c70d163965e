/*
 * Builds and merges ICF parameter files for deployment packages. generateIcfTemplate makes two
 * selections. One holds package objects of the types that carry environment values, and the other
 * holds package objects matched by the remote design object selectors. It puts both id maps into
 * an export driver, runs the transport, and returns the driver's parameters output as bytes.
 * concatenateIcfs runs as admin to download stored ICF documents. It decrypts each one, removes
 * the localized instructions header from each body and joins the bodies under a single header. The
 * result is encrypted again and uploaded as a new properties document in the packages system
 * folder.
 */
package com.torneno.deploymentpackages.icf;

import static com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal.getInternationalizedValue;
import static com.torneno.suiteapi.content.ContentConstants.VERSION_CURRENT;
import static com.torneno.suiteapi.content.ContentConstants.VERSION_ORIGINAL;
import static com.torneno.type.util.TypedValues.tvBoolean;
import static com.torneno.type.util.TypedValues.tvInteger;
import static com.torneno.type.util.TypedValues.tvStrings;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral;
import com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp;
import com.torneno.core.crypto.Cryptographer;
import com.torneno.core.crypto.KeyAlias;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.LocalIdMap;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.AppianObjectService;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectUnion;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentUploadOutputStream;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Supplier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackagesIcfGeneratorImpl implements PackagesIcfGenerator {
    /**
     * Extension given to the merged document that concatenateIcfs uploads.
     */
    private static final String PARAMETERS_DOC_EXTENSION = "properties";
    private final ServiceContextProvider serviceContextProvider;
    private final LegacyServiceProvider legacyServiceProvider;
    private final AppianObjectService appianObjectService;
    private final ExportDriverProducer exportDriverProducer;
    private final SecurityEscalator securityEscalator;
    /**
     * The supplier is called at the start of each concatenateIcfs call, so the cryptographer comes
     * from whatever key store configuration is current at that moment.
     */
    private final Supplier<KeyStoreConfig> keyStoreConfigSupplier;
    /**
     * Called once per generateIcfTemplate call; the selects it returns are combined in a
     * SelectUnion to find remote design objects.
     */
    private final java.util.function.Supplier<List<Select>> rdoSelectsSupplier;

    private static final Logger LOG = LoggerFactory.getLogger(PackagesIcfGeneratorImpl.class);

    public PackagesIcfGeneratorImpl(
            ServiceContextProvider serviceContextProvider,
            LegacyServiceProvider legacyServiceProvider,
            AppianObjectService appianObjectService,
            ExportDriverProducer exportDriverProducer,
            SecurityEscalator securityEscalator,
            Supplier<KeyStoreConfig> keyStoreConfigSupplier,
            java.util.function.Supplier<List<Select>> rdoSelectsSupplier
    ) {
        this.serviceContextProvider = serviceContextProvider;
        this.legacyServiceProvider = legacyServiceProvider;
        this.appianObjectService = appianObjectService;
        this.exportDriverProducer = exportDriverProducer;
        this.securityEscalator = securityEscalator;
        this.keyStoreConfigSupplier = keyStoreConfigSupplier;
        this.rdoSelectsSupplier = rdoSelectsSupplier;
    }

    @Override
    public byte[] generateIcfTemplate(List<String> objectUuids) {
        // The first selection keeps only objects that are in the package and are of a type that
        // needs ICF parameters; getCriteria describes the filter.
        Criteria criteria = getCriteria(objectUuids);
        AppianObjectSelection selection = appianObjectService.select(criteria);
        LocalIdMap localIdMap = selection.getLocalIdMap();
        List<Select> rdoSelects = rdoSelectsSupplier.get();
        // The same UUID filter is used again here without the type filter, so any package object
        // matched by the remote selects is included whatever its type id is.
        Criteria isInPkg = FilterOpLiteral.in(
                ObjectPropertyName.UUID.getParameterName(),
                tvStrings(objectUuids.toArray(new String[objectUuids.size()]))
        );

        AppianObjectSelection remoteSelection = appianObjectService.select(isInPkg, new SelectUnion(rdoSelects));
        LocalIdMap remoteIdMap = remoteSelection.getLocalIdMap();
        try {
            ServiceContext serviceContext = serviceContextProvider.get();
            ExportDriver driver = exportDriverProducer.getExportDriver(serviceContext);
            // Both id maps must be in the driver's remaining set before runTransport;
            // outputParameters then writes parameters for what the run collected.
            driver.getRemaining().addAll(localIdMap);
            driver.getRemaining().addAll(remoteIdMap);
            driver.runTransport();
            Locale locale = serviceContext.getLocale();
            return createParametersData(locale, driver);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Criteria getCriteria(List<String> objectUuids) {
        // Builds UUID in objectUuids AND (environment-specific constant OR connected system OR
        // outbound integration). For example, a constant in the list with the environment-specific
        // flag false is excluded, and an integration whose UUID is not in the list is excluded as
        // well.
        Criteria isConstant = FilterOpLiteral.eq(
                ObjectPropertyName.TYPE_ID.getParameterName(),
                tvInteger(AppianTypeLong.CONTENT_CONSTANT)
        );

        Criteria isEnvSpecific = FilterOpLiteral.eq(
                ObjectPropertyName.IS_ENVIRONMENT_SPECIFIC.getParameterName(),
                tvBoolean(Boolean.TRUE));

        Criteria isEnvSpecificConstant = LogicalOp.and(isConstant, isEnvSpecific);

        Criteria isConnectedSystem = FilterOpLiteral.eq(
                ObjectPropertyName.TYPE_ID.getParameterName(),
                tvInteger(AppianTypeLong.CONNECTED_SYSTEM)
        );

        Criteria isIntegration = FilterOpLiteral.eq(
                ObjectPropertyName.TYPE_ID.getParameterName(),
                tvInteger(AppianTypeLong.OUTBOUND_INTEGRATION)
        );

        Criteria isInPkg = FilterOpLiteral.in(
                ObjectPropertyName.UUID.getParameterName(),
                tvStrings(objectUuids.toArray(new String[objectUuids.size()]))
        );

        Criteria objectTypeNeedsIcf = LogicalOp.or(isEnvSpecificConstant, isConnectedSystem, isIntegration);
        return LogicalOp.and(isInPkg, objectTypeNeedsIcf);
    }

    /**
     * Package-private so it can be called without going through the selection step; it writes to
     * an in-memory stream, and any failure is wrapped in IllegalStateException.
     */
    byte[] createParametersData(Locale locale, ExportDriver driver) {
        try (ByteArrayOutputStream parametersOs = new ByteArrayOutputStream()) {
            driver.outputParameters(locale, parametersOs, false);
            return parametersOs.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param icfIdsToConcatenate   list of ICF document ids to merge
     * @param targetPackageName     name of the package the merged ICF document is named after
     * @param appianScriptContext   script context providing the locale
     * @return a merged ICF document id
     */
    @Override
    public Long concatenateIcfs(Iterable<Long> icfIdsToConcatenate, String targetPackageName, AppianScriptContext appianScriptContext) throws Exception {
        // One cryptographer both decrypts every input and encrypts the output, so each input must
        // have been encrypted under the ENCRYPTED_FILE alias.
        Cryptographer cryptographer = keyStoreConfigSupplier.get().getCryptographer(KeyAlias.ENCRYPTED_FILE);
        Locale locale = appianScriptContext.getLocale();
        // This localized header starts the output and is stripped from each input. Only an exact
        // match in this locale is removed, so an input written in another locale keeps its own
        // header.
        String icfInstructions = getInternationalizedValue("text.java.com.torneno.ix.ExportDriver", "parameters.instructions", locale);
        StringBuilder concatenatedIcfContents  = new StringBuilder(icfInstructions);
        // Inputs are appended in iteration order and null ids are skipped. An empty iterable still
        // produces and uploads a document that contains only the header.
        for (Long icfDocumentId : icfIdsToConcatenate) {
            if (icfDocumentId == null) {
                continue;
            }
            // The download runs as admin and fetches the current version; only the first document
            // in the returned array is used.
            Document icfDocument = securityEscalator.runAsAdminWithException(() ->
                    legacyServiceProvider.getContentService().download(
                            icfDocumentId,
                            VERSION_CURRENT,
                            Boolean.TRUE
                    )[0]);
            String encryptedFileContents = getEncryptedFileContents(icfDocument);
            String decryptedFileContents = cryptographer.decrypt(encryptedFileContents);
            // exclude the localized icf instructions text --> they will be re-added into the concatenated file
            String contentsWithoutInstructions = decryptedFileContents.replace(icfInstructions, "");
            // A newline goes before each body. For inputs A and B the result is header + "\n" + A
            // + "\n" + B, with the header removed from A and B.
            concatenatedIcfContents.append("\n");
            concatenatedIcfContents.append(contentsWithoutInstructions);
        }
        String newIcfContents = concatenatedIcfContents.toString();
        String encryptedNewIcfContents = cryptographer.encrypt(newIcfContents);
        Optional<Document> createdIcfDoc = securityEscalator.runAsAdminWithException(() -> {
            // The name is targetPackageName + "_" + a localized suffix, placed in the folder whose
            // UUID is SYSTEM_FOLDER_PACKAGES.
            String fileNameAddition = getInternationalizedValue("com.torneno.deploymentpackages.functions.patch.CreatePatchWithObjectsOrAddObjectsReaction", "concatenatedIcfFileNameAddition", locale);
            Document parametersDoc = new Document(legacyServiceProvider.getExtendedContentService().getIdByUuid("SYSTEM_FOLDER_PACKAGES"), targetPackageName + "_" + fileNameAddition, PARAMETERS_DOC_EXTENSION);
            try (ContentUploadOutputStream parametersDocCos =
                         legacyServiceProvider.getContentService().uploadDocument(parametersDoc, Content.UNIQUE_NONE)) {
                // The encrypted text is written as UTF-8, which matches how
                // getEncryptedFileContents reads inputs back.
                parametersDocCos.write(encryptedNewIcfContents.getBytes(StandardCharsets.UTF_8));

                // The new document is looked up by the content id from the upload stream, at its
                // original version, before the try block closes that stream.
                return Optional.of((Document) legacyServiceProvider.getContentService().getVersion(parametersDocCos.getContentId(), VERSION_ORIGINAL));
            }
        });
        // Null is returned only if the escalated block gives an empty Optional; the block above
        // always returns a value or throws.
        return createdIcfDoc.isPresent() ? createdIcfDoc.get().getId() : null;
    }

    /**
     * Reads the whole document into one UTF-8 string and closes the input stream afterwards.
     */
    String getEncryptedFileContents(Document icfDocument) throws IOException, AppianStorageException {
            try (InputStream is = icfDocument.getInputStream()) {
                return IOUtils.toString(is, StandardCharsets.UTF_8);
            }
    }

}
