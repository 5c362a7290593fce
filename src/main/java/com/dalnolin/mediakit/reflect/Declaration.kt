/*
 * Combines Named and Annotated under a covariant type parameter and declares no members.
 */
package com.dalnolin.mediakit.reflect

public interface Declaration<out R> : Named, Annotated
