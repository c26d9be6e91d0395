package com.braledex.opendj.cli;

import java.util.ArrayList;
import java.util.List;

import org.braledex.i18n.LocalizableMessage;

/**
 * Collects the headings and rows of a table, to be printed by a {@link TablePrinter}.
 */
public final class TableBuilder {
    private final List<String> headings = new ArrayList<>();
    private final List<List<String>> rows = new ArrayList<>();

    /**
     * Appends headings, one per column.
     *
     * @param headings
     *            The headings.
     * @return This table builder.
     */
    public TableBuilder appendHeadings(final LocalizableMessage... headings) {
        for (LocalizableMessage heading : headings) {
            this.headings.add(heading.toString());
        }
        return this;
    }

    /**
     * Starts a new row; the cells appended next go into it.
     *
     * @return This table builder.
     */
    public TableBuilder startRow() {
        rows.add(new ArrayList<>());
        return this;
    }

    /**
     * Appends a cell to the current row.
     *
     * @param cell
     *            The cell's content.
     * @return This table builder.
     */
    public TableBuilder appendCell(final Object cell) {
        rows.get(rows.size() - 1).add(String.valueOf(cell));
        return this;
    }

    /**
     * Prints the table.
     *
     * @param printer
     *            The printer.
     */
    public void print(final TablePrinter printer) {
        printer.printTable(headings, rows);
    }
}
