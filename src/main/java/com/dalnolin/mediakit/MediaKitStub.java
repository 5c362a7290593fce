/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalnolin.mediakit;

public class MediaKitStub {
}
