package com.bratalia.subtitlesadded;

/**
 * Holds array resource IDs, which are read through getStringArray or getIntArray.
 */
public final class R$array {

    private R$array() {
    }

    /**
     * Both IDs share the array type byte and stay unique.
     */
    public static final int exo_playback_speeds = 2130903040;
    public static final int exo_speed_multiplied_by_100 = 2130903041;

}
