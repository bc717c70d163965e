/*
 * Stand-in for the platform's error codes.
 */
package com.torneno.suiteapi.common.exceptions;

public enum ErrorCode {
    INSUFFICIENT_PRIVILEGES,
    KEYWORD_MIXED_WITH_NON_KEYWORD,
    GENERIC_ERROR
}
