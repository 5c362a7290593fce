/*
 * An empty open base class that Ranges extends; it adds no members.
 */
package com.dalnolin.mediakit.ranges

internal open class RangesBase
