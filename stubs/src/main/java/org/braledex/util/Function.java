// Stand-in for the util library's Function, which may throw a checked exception.
package org.braledex.util;

/** A function from I to O that may throw E. */
@FunctionalInterface
public interface Function<I, O, E extends Exception> {
  O apply(I value) throws E;
}
