// Stand-in for the util library's VisibleForTesting annotation.
package org.braledex.util.annotations;

/** Marks a member whose visibility is wider than its use, so that tests can reach it. */
public @interface VisibleForTesting {}
