/*
 * Decrypts an ICF document's contents to bytes by handing the document straight to
 * FileEncryptionService; its IOException and DecryptionException pass through to the caller
 * unchanged, and no state is kept besides the injected service.
 */
package com.torneno.deploymentpackages.icf;

import com.torneno.encryption.FileEncryptionService;
import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.IOException;

/**
 * Implementation of IcfDecrypter that uses FileEncryptionService to do the actual work.
 */
public class IcfDecrypterImpl implements IcfDecrypter {
    FileEncryptionService fileEncryptionService;

    public IcfDecrypterImpl(FileEncryptionService fileEncryptionService) {
        this.fileEncryptionService = fileEncryptionService;
    }

    public byte[] decryptFromDocument(Document document) throws IOException, DecryptionException {
        return fileEncryptionService.decryptFromDocument(document);
    }
}
