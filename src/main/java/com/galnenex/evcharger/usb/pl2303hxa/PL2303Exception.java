package com.galnenex.evcharger.usb.pl2303hxa;

/**
 * Thrown when a PL2303 port cannot be opened; the message says why.
 */
public class PL2303Exception extends Exception {
    /**
     * Carries a message only. No cause is chained.
     */
    public PL2303Exception(String message) {
        super(message);
    }
}
