package com.braledex.opendj.cli;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Prints a table as indented text, in columns as wide as their widest cell and one space apart.
 */
public final class TextTablePrinter implements TablePrinter {
    private final PrintStream out;
    private boolean displayHeadings = true;
    private int indentWidth;
    private int headingSeparatorStartColumn;
    /** Minimum column widths; 0 (expandable) and null (default) let a column grow with its content. */
    private final Map<Integer, Integer> columnWidths = new HashMap<>();

    /**
     * Creates a printer that prints to the stream.
     *
     * @param out
     *            The output stream.
     */
    public TextTablePrinter(final PrintStream out) {
        this.out = out;
    }

    /**
     * Sets whether the headings, and the dashed line under them, are printed.
     *
     * @param displayHeadings
     *            Whether the headings are printed.
     * @return This printer.
     */
    public TextTablePrinter displayHeadings(final boolean displayHeadings) {
        this.displayHeadings = displayHeadings;
        return this;
    }

    /**
     * Sets how many spaces start each line.
     *
     * @param indentWidth
     *            The indent width.
     * @return This printer.
     */
    public TextTablePrinter indentWidth(final int indentWidth) {
        this.indentWidth = indentWidth;
        return this;
    }

    /**
     * Sets a column's width: a positive width is a minimum, 0 and null let the column grow with its content.
     *
     * @param column
     *            The column index, from 0.
     * @param width
     *            The width.
     * @return This printer.
     */
    public TextTablePrinter columnWidth(final int column, final Integer width) {
        columnWidths.put(column, width);
        return this;
    }

    /**
     * Sets the column from which the dashed line under the headings starts.
     *
     * @param column
     *            The column index, from 0.
     * @return This printer.
     */
    public TextTablePrinter headingSeparatorStartColumn(final int column) {
        this.headingSeparatorStartColumn = column;
        return this;
    }

    @Override
    public void printTable(final List<String> headings, final List<List<String>> rows) {
        int nbColumns = displayHeadings ? headings.size() : 0;
        for (List<String> row : rows) {
            nbColumns = Math.max(nbColumns, row.size());
        }
        final int[] widths = new int[nbColumns];
        for (int column = 0; column < nbColumns; column++) {
            final Integer width = columnWidths.get(column);
            widths[column] = width != null ? width : 0;
            if (displayHeadings && column < headings.size()) {
                widths[column] = Math.max(widths[column], headings.get(column).length());
            }
            for (List<String> row : rows) {
                if (column < row.size()) {
                    widths[column] = Math.max(widths[column], row.get(column).length());
                }
            }
        }
        if (displayHeadings) {
            printLine(headings, widths);
            final StringBuilder separator = new StringBuilder();
            for (int column = 0; column < nbColumns; column++) {
                final String fill = column < headingSeparatorStartColumn ? " " : "-";
                separator.append(fill.repeat(widths[column])).append(' ');
            }
            printLine(List.of(separator.toString()), new int[] { 0 });
        }
        for (List<String> row : rows) {
            printLine(row, widths);
        }
    }

    private void printLine(final List<String> cells, final int[] widths) {
        final StringBuilder line = new StringBuilder(" ".repeat(indentWidth));
        for (int column = 0; column < cells.size(); column++) {
            final String cell = cells.get(column);
            line.append(cell).append(" ".repeat(Math.max(0, widths[column] - cell.length()))).append(' ');
        }
        out.println(line.toString().stripTrailing());
    }
}
