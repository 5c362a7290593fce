package com.dalnolin.mediakit;

/**
 * Video encoder choice of an export: AUTO lets the device pick, AVC forces H.264.
 */
public enum EncodeMode {
    AUTO(0),
    AVC(1);

    /**
     * Integer code of the mode: 0 for AUTO, 1 for AVC.
     */
    private final int value;

    EncodeMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
