/*
 * Four visibility levels, listed from PUBLIC to PRIVATE in declaration order.
 */
package com.dalnolin.mediakit.reflect

@SinceKotlin("1.1")
public enum class Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE
}
