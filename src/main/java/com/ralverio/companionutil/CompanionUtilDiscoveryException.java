/*
 * Unchecked exception for discovery that adds nothing beyond a fixed serialization version.
 */
package com.ralverio.companionutil;

public class CompanionUtilDiscoveryException extends RuntimeException {
    public static final long serialVersionUID = 4222532350328211595L;
}
