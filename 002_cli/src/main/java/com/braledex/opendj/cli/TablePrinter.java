package com.braledex.opendj.cli;

import java.util.List;

/**
 * Prints the table that a {@link TableBuilder} holds.
 */
public interface TablePrinter {
    /**
     * Prints a table.
     *
     * @param headings
     *            The column headings.
     * @param rows
     *            The rows, each a list of cells.
     */
    void printTable(List<String> headings, List<List<String>> rows);
}
