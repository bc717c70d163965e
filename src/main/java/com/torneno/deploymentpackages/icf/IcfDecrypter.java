package com.torneno.deploymentpackages.icf;

import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.IOException;

/** Gives the decrypted contents of a stored ICF document. */
public interface IcfDecrypter {
    /**
     * Reading the document can fail with IOException, and decryption can fail with
     * DecryptionException.
     */
    byte[] decryptFromDocument(Document document) throws IOException, DecryptionException;
}
