/*
 * An empty marker interface; Declaration extends it alongside Annotated.
 */
package com.dalnolin.mediakit.reflect

public interface Named
