/*
 * Stand-in for the platform's encryption configuration: gives the key store supplier and the file
 * encryption service.
 */
package com.torneno.common.config;

import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.encryption.FileEncryptionService;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EncryptionSpringConfig {
    @Bean
    public Supplier<KeyStoreConfig> keyStoreConfigSupplier() {
        return Suppliers.ofInstance(new KeyStoreConfig());
    }

    @Bean
    public FileEncryptionService fileEncryptionService(Supplier<KeyStoreConfig> keyStoreConfigSupplier) {
        return new FileEncryptionService(keyStoreConfigSupplier);
    }
}
