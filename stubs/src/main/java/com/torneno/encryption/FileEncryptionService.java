/*
 * Stand-in for the platform's file encryption service: decrypts a document written as encrypted text
 * with the ENCRYPTED_FILE key.
 */
package com.torneno.encryption;

import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.core.crypto.KeyAlias;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;

public class FileEncryptionService {
    private final Supplier<KeyStoreConfig> keyStoreConfigSupplier;

    public FileEncryptionService(Supplier<KeyStoreConfig> keyStoreConfigSupplier) {
        this.keyStoreConfigSupplier = keyStoreConfigSupplier;
    }

    public byte[] decryptFromDocument(Document document) throws IOException, DecryptionException {
        try (InputStream in = document.getInputStream()) {
            String text = IOUtils.toString(in, StandardCharsets.UTF_8);
            return keyStoreConfigSupplier.get().getCryptographer(KeyAlias.ENCRYPTED_FILE).decrypt(text).getBytes(StandardCharsets.UTF_8);
        } catch (AppianStorageException | GeneralSecurityException | IllegalArgumentException e) {
            throw new DecryptionException(e);
        }
    }
}
