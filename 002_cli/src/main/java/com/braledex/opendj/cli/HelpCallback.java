package com.braledex.opendj.cli;

/**
 * Displays the help text of a menu.
 */
public interface HelpCallback {
    /**
     * Displays the help text.
     *
     * @param tool
     *            The tool that shows the menu.
     */
    void display(Tool tool);
}
