/*
 * Stand-in for the platform's names of its encryption keys.
 */
package com.torneno.core.crypto;

public enum KeyAlias {
    ENCRYPTED_FILE
}
