/*
 * UNKNOWN starts every state; the web forms set only PA or NPA.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum ConsentType {
    UNKNOWN,
    NPA,
    PA,
    UA,
    NE
}
