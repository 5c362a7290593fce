package com.dalnolin.mediakit.reflect

import java.lang.annotation.Annotation

/**
 * Represents an entity which can be annotated with annotations.
 */
public interface Annotated {
    /**
     * Elements are java.lang.annotation.Annotation, not kotlin.Annotation.
     */
    public val annotations: List<Annotation>
}
