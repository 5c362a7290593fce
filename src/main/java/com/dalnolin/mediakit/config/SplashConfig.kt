package com.dalnolin.mediakit.config

/**
 * A singleton object, so every caller sees the same option.
 */
object SplashConfig {
    /** Load option handed to the toutiao splash SDK: 0, its default. */
    fun toutiaoOption(): Int = 0
}
