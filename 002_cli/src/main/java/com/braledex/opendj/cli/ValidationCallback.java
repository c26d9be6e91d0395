package com.braledex.opendj.cli;

/**
 * Validates a line that the user typed.
 *
 * @param <T>
 *            The type of the validated value.
 */
public interface ValidationCallback<T> {
    /**
     * Validates the input.
     *
     * @param tool
     *            The tool that reads the input.
     * @param input
     *            The line that the user typed.
     * @return The validated value, or null to ask again.
     */
    T validate(Tool tool, String input);
}
