/*
 * Stand-in for the platform's key store: one random AES key per alias, made once per run of the host.
 */
package com.torneno.common.crypto;

import com.torneno.core.crypto.Cryptographer;
import com.torneno.core.crypto.KeyAlias;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class KeyStoreConfig {
    private static final Map<KeyAlias, SecretKey> KEYS = new ConcurrentHashMap<>();

    public Cryptographer getCryptographer(KeyAlias alias) {
        return new Cryptographer(KEYS.computeIfAbsent(alias, a -> {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                return generator.generateKey();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }));
    }
}
