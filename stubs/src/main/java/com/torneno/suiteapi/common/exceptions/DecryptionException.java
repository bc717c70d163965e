/*
 * Stand-in for the platform's error for content that cannot be decrypted.
 */
package com.torneno.suiteapi.common.exceptions;

public class DecryptionException extends AppianException {
    public DecryptionException(Throwable cause) {
        super(cause);
    }
}
