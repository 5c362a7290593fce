/*
 * A marker interface that adds nothing beyond the annotations list of Annotated.
 */
package com.dalnolin.mediakit.reflect

public interface Annotatable : Annotated
