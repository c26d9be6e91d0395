package com.braledex.opendj.cli;

/**
 * What a menu option does when it is chosen.
 *
 * @param <T>
 *            The type of the menu results.
 */
public interface MenuCallback<T> {
    /**
     * Runs the option's action.
     *
     * @param tool
     *            The tool that shows the menu.
     * @return The menu result.
     * @throws ClientException
     *             If the action fails.
     */
    MenuResult<T> invoke(Tool tool) throws ClientException;
}
