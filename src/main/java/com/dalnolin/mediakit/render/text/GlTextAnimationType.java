/*
 * Lists the entry animations a text layer can take, as bare constants without fields or methods;
 * their declared order sets each constant's ordinal and values() order.
 */
package com.dalnolin.mediakit.render.text;

/**
 * Entry animations of a text layer.
 */
public enum GlTextAnimationType {
    NONE,
    FADE_IN_I,
    FADE_IN_II,
    WIPE_LEFT_IN,
    WIPE_RIGHT_IN,
    WIPE_UP_IN,
    WIPE_DOWN_IN,
    TYPER_I,
    TYPER_II,
    SLIDE_LEFT_IN,
    SLIDE_RIGHT_IN,
    SLIDE_UP_IN,
    SLIDE_DOWN_IN,
    SPIRAL_IN,
    ENLARGE_IN,
    SHRINK_IN,
    OPEN_IN,
    CHARACTER_SPIRAL_IN,
    ROTATE,
    TWINKLE,
    CHARACTER_SHAKING,
    CIRCLE_SCAN_IN,
    FAULT_TWINKLE,
    SPIN_FLY_IN
}
