package com.braledex.opendj.cli;

import static java.util.Objects.requireNonNull;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * An interactive text menu presented by a {@link Tool}.
 * <p>
 * Menus are built from numeric or alphabetical options, as follows:
 *
 * <pre>
 * [1] Pigeon
 * [2] Duck
 * [3] Partridge
 *
 * [a] Back
 * [q] Quit
 * </pre>
 * <p>
 * A menu can have an optional {@link #title(LocalizableMessage)} and a {@link #headerMessage(LocalizableMessage)},
 * which show up above the list of options. Additionally a deprecation message (intended to reveal that a menu is deprecated) is showed before the list of numerical options.
 * <p>
 * An appropriate menu prompt is displayed after the options according to whether the menu is {@link #allowMultiSelect
 * multi-select} (more than one option can be picked in a response) and {@link #defaultOption(Option) has a default option}.
 * This displays one of the following:
 *
 * <pre>
 *  Enter your choices separated by commas
 * </pre>
 * <p>
 * ...or:
 *
 * <pre>
 *  Enter your choices separated by commas [default: 1]
 * </pre>
 * <p>
 * ...or:
 *
 * <pre>
 *  Enter your choice [default: 1]
 * </pre>
 *
 * <p>
 * The menu prompt can be customised via {@link #promptMessages(LocalizableMessage, Function)}.
 *
 * <p>
 * The menu will not return until a selected option's {@link Option#callback(MenuCallback) callback} returns a result
 * that is <em>not</em> {@link MenuResult#isAgain() again}.
 *
 * The result of {@link #run()} is obtained by evaluating the callback for each selected option.
 *
 * Note that menu callbacks are only invoked after the user's response has been validated.
 * <p>
 * A menu's options can be plain (no additional fields) or decorated with extra fields. The fields can be headers or
 * values. Field headers show up above the options. Field values show up alongside the option labels.
 * <p>
 * The following shows a menu formatted to have an additional header field (Species) and an additional value field (Can
 * fly):
 *
 * <pre>
 *                Species   Can fly
 *               --------- ---------
 *           [1] Pigeon    Yes
 *           [2] Duck      Yes
 *           [3] Eagle    &nbsp;Yes
 *           [4] Chicken   No
 *           [5] Penguin   No
 *
 *           [a] Back
 *           [q] Quit
 * </pre>
 *
 * Menus can be {@link #formatWith(MenuFormat) formatted} in different ways. Common menu formats can be created via the
 * {@link #defaultFormat()}, {@link #sideBySideOptions()} and {@link #additionalFieldOptions(Column...)} methods.
 *
 * @param <T>
 *            The type of the menu results. If several options are selected the results are concatenated using a {@link List}.
 */
public final class Menu<T> {

    /**
     * Creates a numeric option with the provided label and value.
     *
     * @param label
     *          The label for the option
     * @param value
     *          The value for the option
     * @param <V>
     *          The type of value for the option
     *
     * @return the option with the defined value
     */
    public static <V> Option<V> option(final LocalizableMessage label, final V value) {
        return createOption(null, label, value);
    }

    /**
     * Creates a numeric option with the provided label and result.
     *
     * @param label
     *          The label for the option
     * @param result
     *          The result for the option
     * @param <V>
     *          The type of value for the option
     *
     * @return the option with the defined result
     */
    public static <V> Option<V> option(final LocalizableMessage label, final MenuResult<V> result) {
        return createOption(null, label, result);
    }

    /**
     * Creates a numeric option with the provided label and callback.
     *
     * @param label
     *          The label for the option
     * @param callback
     *          A menu callback (@see MenuCallback)
     *
     * @return the option with the defined callback
     */
    public static <V> Option<V> option(final LocalizableMessage label, MenuCallback<V> callback) {
        return createOption(null, label, callback);
    }

    /**
     * Creates an option with the provided id and label, and using the provided value.
     *
     * @param optionId
     *            The identifier for the option
     * @param label
     *            The label for the option
     * @param value
     *            The value for the option (if not a menu nor a callback)
     * @param <V>
     *            The type of value for the option
     * @return the option with the defined optionId, label and value
     */
    public static <V> Option<V> option(final LocalizableMessage optionId, final LocalizableMessage label, final V value) {
        return createOption(Option.validateOptionId(optionId), label, value);
    }

    /**
     * Creates an option with the provided id and label, and using the provided result.
     *
     * @param optionId
     *            The identifier for the option
     * @param label
     *            The label for the option
     * @param result
     *            The result for the option
     * @param <V>
     *            The type of value for the option
     *
     * @return the option with the defined optionId, label and result
     */
    public static <V> Option<V> option(final LocalizableMessage optionId, final LocalizableMessage label,
                                       final MenuResult<V> result) {
        return createOption(Option.validateOptionId(optionId), label, result);
    }

    /**
     * Creates an option with the provided id and label, and using the provided callback.
     *
     * @param optionId
     *            The identifier for the option
     * @param label
     *            The label for the option
     * @param callback
     *            The callback for the option (not a menu)
     * @param <V>
     *            The type of value for the option
     *
     * @return the option with the defined optionId, label and callback
     */
    public static <V> Option<V> option(LocalizableMessage optionId, final LocalizableMessage label,
                                                final MenuCallback<V> callback) {
        return createOption(Option.validateOptionId(optionId), label, callback);
    }

    /**
     * Creates a "back" option which terminates a menu and returns {@link MenuResult#cancel()}.
     *
     * @return created option
     */
    public static <V> Option<V> backOption() {
        // Back and cancel both end the menu with the same cancel result and differ only in their
        // key and label.
        return option(CliMessages.INFO_MENU_OPTION_BACK_KEY.get(),
                CliMessages.INFO_MENU_OPTION_BACK.get(),
                MenuResult.cancel());
    }

    /**
     * Creates a "cancel" option which terminates a menu and returns {@link MenuResult#cancel()}.
     *
     * @return created option
     */
    public static <V> Option<V> cancelOption() {
        return option(CliMessages.INFO_MENU_OPTION_CANCEL_KEY.get(),
                CliMessages.INFO_MENU_OPTION_CANCEL.get(),
                MenuResult.cancel());
    }

    /**
     * Creates a "help" option which displays some help message and then triggers {@link MenuResult#again()}.
     *
     * @param helpCallback
     *          the callback that displays the help message.
     * @return created option
     *
     * @see HelpCallback
     */
    public static <V> Option<V> helpOption(final HelpCallback helpCallback) {
        Reject.ifNull(helpCallback, "Help callback cannot be null");

        return option(CliMessages.INFO_MENU_OPTION_HELP_KEY.get(),
                CliMessages.INFO_MENU_OPTION_HELP.get(),
                tool -> {
                    // Prints a blank line before the help text. Returning "again" afterwards makes
                    // the menu print again instead of ending.
                    tool.println();
                    helpCallback.display(tool);
                    return MenuResult.again();
                });
    }

    /**
     * Creates a "quit" option which terminates a menu and returns {@link MenuResult#quit()}.
     *
     * @return created option
     */
    public static <V> Option<V> quitOption() {
        return option(CliMessages.INFO_MENU_OPTION_QUIT_KEY.get(),
                CliMessages.INFO_MENU_OPTION_QUIT.get(),
                MenuResult.quit());
    }

    private static <V> Option<V> createOption(final Character identifier, final LocalizableMessage label,
        final V value) {
        // A null value is rejected here, when the option is built, not when it is chosen. The
        // value is wrapped in a fixed success result.
        return createOption(identifier,
                label,
                new ResultCallback<>(MenuResult.success(requireNonNull(value, "Option value cannot be null"))));
    }

    private static <V> Option<V> createOption(final Character identifier, final LocalizableMessage label,
            final MenuResult<V> result) {
        // A null result is rejected when the option is built.
        return createOption(identifier,
                label,
                new ResultCallback<>(requireNonNull(result, "Option menu result cannot be null")));
    }

    private static <V> Option<V> createOption(final Character identifier, final LocalizableMessage label,
            MenuCallback<V> callback) {
        // Options without an identifier are numeric: their number is assigned at display time from
        // their position among the visible options.
        return new Option<V>(identifier).label(label).callback(callback);
    }

    /**
     * An individual menu option.
     *
     * @param <U>
     *            The return type of the enclosing menu.
     * @see #option(LocalizableMessage, Object)
     * @see #option(LocalizableMessage, MenuResult)
     * @see #option(LocalizableMessage, MenuCallback)
     */
    public static final class Option<U> {

        private static Character validateOptionId(LocalizableMessage optionId) {
            // The identifier is the message's text. Blank text is rejected, and only the first
            // character is kept, so an identifier "ab" becomes 'a'.
            String optionIdStr = requireNonNull(optionId, "Option identifier cannot be null").toString();
            // Should be single-character identifier
            return Reject.checkNotBlank(optionIdStr, "Option identifier cannot be blank").charAt(0);
        }

        /* null if numeric option, or set to a single character if a custom character option. */
        private final Character identifier;

        /* Default is blank label. */
        private Supplier<LocalizableMessage> labelSupplier = () -> LocalizableMessage.EMPTY;

        /* No default callback. This must be supplied later via a setter. */
        private MenuCallback<U> callback;

        /* Dynamic option visibility. */
        private BooleanSupplier visible = () -> true;

        /* Collects the option's extra field values. */
        private final List<LocalizableMessage> extraFields = new ArrayList<>();

        /**
         * Creates an option without a callback. This must be set via {@link #callback(MenuCallback)}.
         */
        private Option(final Character identifier) {
            this.identifier = identifier;
        }

        /**
         * Sets the option's label (required).
         *
         * @param label
         *            the option label
         * @return the option
         */
        public Option<U> label(final LocalizableMessage label) {
            Reject.ifNull(label, "Option label cannot be null");
            // The fixed label is wrapped in a supplier so that fixed and dynamic labels are read
            // the same way.
            this.labelSupplier = () -> label;
            return this;
        }

        /**
         * Dynamically sets the option's label (required). This allows the label to be dynamic. This will be invoked and
         * the result inserted in the option's label position just before the menu is shown to the end user.
         *
         * @param labelSupplier
         *            the option label supplier
         * @return the option
         */
        public Option<U> label(final Supplier<LocalizableMessage> labelSupplier) {
            // The supplier is called each time the menu is printed and each time toString is
            // called.
            this.labelSupplier = requireNonNull(labelSupplier, "Option label supplier cannot be null");
            return this;
        }

        /**
         * Sets the option's callback (required).
         *
         * @param callback
         *            the option callback
         * @return the option
         */
        public Option<U> callback(final MenuCallback<U> callback) {
            this.callback = requireNonNull(callback, "Option callback cannot be null");
            return this;
        }

        /**
         * Dynamically sets whether or not the option is visible (optional). This allows the visible to be dynamic. This
         * is checked when constructing the menu, however unlike {@link #label(Supplier)} it is not displayed to the user.
         * This allows a tool to filter menu options based on its internal state.
         *
         * @param visible
         *            the dynamic visible of the option
         * @return the option
         */
        public Option<U> visible(final BooleanSupplier visible) {
            this.visible = visible;
            return this;
        }

        /**
         * Sets the option's additional fields (optional).
         *
         * @param extraFields
         *            the option's additional fields
         * @return the option
         */
        public Option<U> additionalFields(final LocalizableMessage... extraFields) {
            Reject.ifNull(extraFields, "Option additional fields cannot be null");

            this.extraFields.clear();
            // Earlier fields are replaced, not added to. Null entries become empty messages so
            // that later fields keep their column positions.
            this.extraFields.addAll(Arrays.stream(extraFields)
                    .map(msg -> msg != null ? msg : LocalizableMessage.EMPTY)
                    .collect(Collectors.toList()));
            return this;
        }

        private List<LocalizableMessage> getExtraFields() {
            return extraFields;
        }

        private LocalizableMessage getLabel() {
            return labelSupplier.get();
        }

        /**
         * Returns true if this option is visible. Visibility is controlled via a supplier.
         *
         * @return this option's visibility flag.
         */
        public boolean isVisible() {
            // Evaluated again on every pass of run, both when numbering options and when checking
            // the default option.
            return visible.getAsBoolean();
        }

        /**
         * Gets the menu option callback.
         *
         * @return the callback (or null)
         */
        public MenuCallback<U> getCallback() {
            return callback;
        }

        private boolean isNumeric() {
            return identifier == null;
        }

        private char getAlphabeticalIdentifier() {
            if (isNumeric()) {
                // Only options created with an identifier have an alphabetical key.
                throw new IllegalStateException("getAlphabeticalIdentifier() cannot be called on numeric option '" + this + "'");
            }
            return identifier;
        }

        @Override
        public String toString() {
            // Calls the label supplier, so a dynamic label shows its current value.
            return labelSupplier.get().toString();
        }
    }

    /**
     * Expected width of a column.
     */
    public enum ColumnWidth {
        /**
         * The default width as computed and applied by the {@link TextTablePrinter}.
         */
        DEFAULT_WIDTH(null),
        /**
         * A width that is dynamically calculated.
         */
        EXPANDABLE(0);

        private final Integer textTablePrinterAssociatedValue;

        /**
         * DEFAULT_WIDTH carries null and EXPANDABLE carries 0; these are the values handed to
         * TextTablePrinter.columnWidth.
         */
        ColumnWidth(final Integer intValue) {
            this.textTablePrinterAssociatedValue = intValue;
        }

        Integer getIntValueForPrinter() {
            return textTablePrinterAssociatedValue;
        }
    }

    /**
     * Creates a new menu column.
     *
     * @param header
     *          the column header
     *
     * @param width
     *          the expected width of the column.
     *
     * @return the column
     */
    public static Column column(final LocalizableMessage header, final ColumnWidth width) {
        return new Column(header, width);
    }

    /**
     * A menu column containing option header information.
     */
    public static final class Column {
        private final LocalizableMessage header;
        private final ColumnWidth width;

        private Column(final LocalizableMessage header, final ColumnWidth width) {
            this.header = requireNonNull(header, "Column header cannot be null");
            this.width = requireNonNull(width, "Column width cannot be null");
        }

        private LocalizableMessage getHeader() {
            return header;
        }

        private ColumnWidth getWidth() {
            return width;
        }
    }

    /**
     * Formatting rules which define how a menu should be displayed.
     *
     * @see #defaultFormat()
     * @see #sideBySideOptions()
     * @see #additionalFieldOptions(Column...)
     */
    public static sealed class MenuFormat permits SideBySideOptionMenuFormat, AdditionalFieldsOptionMenuFormat {
        /**
         * The private constructor and the sealed permits list restrict menu formats to this class
         * and its two subclasses.
         */
        private MenuFormat() {
        }

        /**
         * Prints the provided menu options with this format.
         *
         * @param out
         *            The output stream.
         * @param options
         *            The options to display.
         */
        final void printOptions(final PrintStream out, final List<Option<?>> options) {
            final TableBuilder builder = new TableBuilder();
            appendColumnHeadings(builder);
            appendOptions(builder, options);
            // Headings are appended before any option rows, then the subclass decides whether they
            // are printed and how wide each column is.
            builder.print(getNumericOptionPrinter(out));
        }

        void appendColumnHeadings(final TableBuilder builder) {
            // Default: do nothing.
        }

        void appendOptions(final TableBuilder builder, final List<Option<?>> options) {
            int optionIndex = 1;
            for (Option<?> option : options) {
                builder.startRow();
                appendOption(builder, optionIndex++, option);
            }
        }

        void appendOption(final TableBuilder builder, final int optionNb, final Option<?> option) {
            builder.appendCell(CliMessages.INFO_MENU_NUMERIC_OPTION.get(optionNb))
                    .appendCell(option.getLabel());
        }

        private TablePrinter getAlphabeticalOptionPrinter(final PrintStream out, final int firstColumnWidth) {
            // Headings are never shown for alphabetical options. Column 1 gets the expandable
            // width.
            return new TextTablePrinter(out)
                .displayHeadings(false)
                .indentWidth(4)
                .columnWidth(0, firstColumnWidth)
                .columnWidth(1, ColumnWidth.EXPANDABLE.getIntValueForPrinter());
        }

        private TablePrinter getNumericOptionPrinter(final PrintStream out) {
            TextTablePrinter printer = new TextTablePrinter(out);
            printer.indentWidth(4);
            configurePrinterHeader(printer);
            configurePrinter(printer);
            return printer;
        }

        void configurePrinterHeader(final TextTablePrinter printer) {
            // This is the default option, thus the presence of columns headers is not required.
            printer.displayHeadings(false);
        }

        void configurePrinter(final TextTablePrinter printer) {
            // Column 1 holds the labels.
            printer.columnWidth(1, ColumnWidth.EXPANDABLE.getIntValueForPrinter());
        }

        /**
         * The default format accepts any number of options.
         */
        boolean isEnabled(final int nbOption) {
            return true;
        }
    }

    private static final class SideBySideOptionMenuFormat extends MenuFormat {
        private final int numberOfOptionThreshold;

        private SideBySideOptionMenuFormat(final int numberOfOptionThreshold) {
            // A threshold of zero or less is rejected.
            Reject.ifTrue(0 >= numberOfOptionThreshold, "The number of column must be a number greater than zero");

            this.numberOfOptionThreshold = numberOfOptionThreshold;
        }

        @Override
        void appendOptions(final TableBuilder builder, final List<Option<?>> options) {
            int nbOptions = options.size();
            // Rows needed for two columns, rounded up: with 5 options this is 5 / 2 + 5 % 2 = 3
            // rows, printed as (1, 4), (2, 5), (3). Numbering runs down the first column and then
            // down the second.
            final int nbRows = nbOptions / 2 + nbOptions % 2;

            for (int firstCol = 0, secondCol = nbRows; firstCol < nbRows; firstCol++, secondCol++) {
                final Option<?> firstOption = options.get(firstCol);
                builder.startRow();

                appendOption(builder, firstCol + 1, firstOption);

                // With an odd count the last row has no second option, so its right-hand cells
                // stay empty.
                if (secondCol < nbOptions) {
                    final Option<?> secondOption = options.get(secondCol);
                    appendOption(builder, secondCol + 1, secondOption);
                }
            }
        }

        @Override
        void configurePrinter(final TextTablePrinter printer) {
            super.configurePrinter(printer);
            // In side-by-side mode each row holds four cells: number, label, number, label. Both
            // label columns (1 and 3) are made expandable.
            printer.columnWidth(3, ColumnWidth.EXPANDABLE.getIntValueForPrinter());
        }

        @Override
        boolean isEnabled(final int nbOption) {
            // An option count below the threshold disables this format, and the menu is then
            // printed with the default format.
            return nbOption >= numberOfOptionThreshold;
        }
    }

    private static final class AdditionalFieldsOptionMenuFormat extends MenuFormat {
        private final List<Column> columns = new ArrayList<>();

        private AdditionalFieldsOptionMenuFormat(final Column... columns) {
            Reject.ifNull(columns, "Option field columns cannot be null");
            // At least one column is required, because the first column carries the option label
            // heading.
            Reject.ifTrue(columns.length == 0, "Option field columns must contain option label information");

            Collections.addAll(this.columns, columns);
        }

        @Override
        void appendColumnHeadings(final TableBuilder builder) {
            // The heading row gets an empty heading for the "[n]" column, followed by one heading
            // per configured column.
            final LocalizableMessage[] headers = columns.stream()
                .map(Column::getHeader)
                .toArray(LocalizableMessage[]::new);
            builder.appendHeadings(LocalizableMessage.EMPTY).appendHeadings(headers);
        }

        @Override
        void appendOption(final TableBuilder builder, final int optionNb, final Option<?> option) {
            super.appendOption(builder, optionNb, option);
            // Extra fields are appended in order after the label. An option with fewer fields than
            // there are columns leaves the remaining cells empty.
            option.getExtraFields().forEach(builder::appendCell);
        }

        @Override
        void configurePrinterHeader(final TextTablePrinter printer) {
            printer.displayHeadings(true);
            // Starting the separator at column 1 leaves the "[n]" column without dashes under it.
            printer.headingSeparatorStartColumn(1);
        }

        @Override
        void configurePrinter(final TextTablePrinter printer) {
            // Configured column i is printer column i + 1, because printer column 0 holds the
            // "[n]" cell. Only non-default columns are forced to the expandable width.
            for (int i = 0; i < columns.size(); i++) {
                final Column column = columns.get(i);
                if (ColumnWidth.DEFAULT_WIDTH != column.getWidth()) {
                    printer.columnWidth(i + 1, ColumnWidth.EXPANDABLE.getIntValueForPrinter());
                }
            }
        }
    }

    /**
     * Gets a simple menu format.
     */
    public static MenuFormat defaultFormat() {
        return new MenuFormat();
    }

    /**
     * Gets a menu format which prints options side-by-side if there is at least one option, e.g.
     *
     * <pre>
     *  [1] 10K   [2] 20K
     *
     *  [b] Back
     *  [q] Quit
     * </pre>
     */
    public static MenuFormat sideBySideOptions() {
        return sideBySideIfAtLeast(1);
    }

    /**
     * Gets a menu format which prints options side-by-side if there is at least eight options,
     * e.g.
     *
     * <pre>
     *  [1] 10K    [5] 50K
     *  [2] 20K    [6] 60K
     *  [3] 30K    [7] 70K
     *  [4] 40K    [8] 80K
     *
     *  [b] Back
     *  [q] Quit
     * </pre>
     */
    public static MenuFormat sideBySideIfAtLeastEightOptions() {
        return sideBySideIfAtLeast(8);
    }

    /**
     * Gets the side-by-side option menu format if the number of side-by-side menu options is reached.
     *
     * @param numberOfOptionThreshold
     *          The number of menu that needs to be present in order to configure side-by-side display.
     */
    @VisibleForTesting
    static MenuFormat sideBySideIfAtLeast(final int numberOfOptionThreshold) {
        return new SideBySideOptionMenuFormat(numberOfOptionThreshold);
    }

    /**
     * Creates a menu with additional fields (per option). The first field corresponds to the option label header and
     * must be passed to the provided <code>fieldColumns</code>. It will be used as default placeholder of the option
     * label (empty string, for example).
     * <p>
     * The following shows a menu formatted to have an additional header field (Species) and an additional value field (Can
     * fly):
     *
     * <pre>
     *                Species   Can fly
     *               --------- ---------
     *           [1] Pigeon    Yes
     *           [2] Duck      Yes
     *           [3] Eagle    &nbsp;Yes
     *           [4] Chicken   No
     *           [5] Penguin   No
     *
     *           [a] Back
     *           [q] Quit
     * </pre>
     *
     * Using the following template:
     * <pre>
     * .formatWith(additionalFieldOptions(column(INFO_MENU_OPTION_EMPTY.get(),
     *                                           ColumnWidth.DEFAULT_WIDTH),
     *                                    column(MSG_HEADER.get(),
     *                                           ColumnWidth.EXPANDABLE)))
     * </pre>
     *
     * @param fieldColumns
     *          The columns provided to describe each providing additional fields.
     */
    public static MenuFormat additionalFieldOptions(final Column... fieldColumns) {
        return new AdditionalFieldsOptionMenuFormat(fieldColumns);
    }

    private static final class CompositeCallback<T> implements MenuCallback<T> {
        private final Collection<MenuCallback<T>> callbacks;

        CompositeCallback(final Collection<MenuCallback<T>> callbacks) {
            // The collection is kept as passed and iterated on every invocation.
            this.callbacks = callbacks;
        }

        @Override
        public MenuResult<T> invoke(final Tool tool) throws ClientException {
            final List<T> values = new ArrayList<>();
            // Callbacks run in order, and the first result that is not a success is returned as
            // is. Callbacks before it have already run, and the values they produced are
            // discarded.
            for (final MenuCallback<T> callback : callbacks) {
                final MenuResult<T> result = callback.invoke(tool);
                if (!result.isSuccess()) {
                    return result;
                }
                values.addAll(result.getValues());
            }
            // On success the values of every selected option are concatenated into one result, in
            // selection order.
            return MenuResult.success(values);
        }
    }

    private static final class ResultCallback<T> implements MenuCallback<T> {
        private final MenuResult<T> result;

        private ResultCallback(final MenuResult<T> result) {
            this.result = result;
        }

        @Override
        public MenuResult<T> invoke(final Tool tool) {
            // The same result instance is returned on every invocation.
            return result;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "(result=" + result + ")";
        }
    }

    private final List<Option<T>> options = new ArrayList<>();
    private Option<T> defaultOption;
    private Option<T> selectedOption;
    private MenuFormat configuredFormat = defaultFormat();
    private MenuFormat format = configuredFormat;

    /* These messages may be null, to distinguish empty strings from null (meaning not set). */
    private LocalizableMessage title;
    private LocalizableMessage headerMsg;
    private LocalizableMessage deprecationMsg;
    private LocalizableMessage promptMsg;
    private Function<Object, LocalizableMessage> promptMsgWithDefault;

    private final Tool tool;
    private boolean allowMultiSelect;
    private boolean allowEmptyResponse;

    /**
     * Creates a new menu which uses the provided {@link Tool} to read user information.
     *
     * @param tool
     *            The tool requesting the user's input.
     */
    public Menu(final Tool tool) {
        this.tool = requireNonNull(tool, "Menu tool cannot be null");
    }

    /**
     * Set the menu title. Defaults to null.
     *
     * @param title
     *            The menu title.
     * @return The menu builder.
     */
    public Menu<T> title(final LocalizableMessage title) {
        // Null is rejected so that null continues to mean "not set".
        this.title = requireNonNull(title, "Menu title cannot be null");
        return this;
    }

    /**
     * Set the menu header message. Defaults to null.
     *
     * @param headerMsg
     *            The menu header message.
     * @return The menu builder.
     */
    public Menu<T> headerMessage(final LocalizableMessage headerMsg) {
        this.headerMsg = requireNonNull(headerMsg, "Menu header message cannot be null");
        return this;
    }

    /**
     * Sets the deprecation message for this menu. If not null, this deprecation message is displayed before the menu.
     *
     * @param deprecationMsg
     *            Any useful message to help the user understand this menu is deprecated.
     */
    public Menu<T> deprecationMessage(final LocalizableMessage deprecationMsg) {
        this.deprecationMsg = requireNonNull(deprecationMsg, "Menu deprecation message cannot be null");
        return this;
    }

    /**
     * Sets the menu prompt messages. If not called, the menu prompt will be generated based on whether the menu is
     * single- or multi-select and whether or not a default option is selected. For example:
     *
     * <pre>
     * Enter your choices separated by commas [default: 1]
     * </pre>
     *
     * @param promptMsg
     *            The basic menu prompt, e.g. "Enter your choice".
     * @param promptMsgWithDefault
     *            A function that accepts the menu option number of the default option and returns a menu prompt.
     * @return The menu builder.
     */
    public Menu<T> promptMessages(final LocalizableMessage promptMsg,
                                  final Function<Object, LocalizableMessage> promptMsgWithDefault) {
        // Both prompts are set together: getPromptMessage chooses between them once a custom
        // prompt exists, so one can never be missing when the other is used.
        this.promptMsg = requireNonNull(promptMsg, "Menu prompt message cannot be null");
        this.promptMsgWithDefault = requireNonNull(promptMsgWithDefault, "Menu prompt message with default cannot be null");
        return this;
    }

    /**
     * Adds a basic menu option at the bottom of the current list of options with the specified label and value.
     *
     * @param label
     *          The option's label.
     * @param value
     *          The value for the option.
     *
     * @return This menu.
     */
    public Menu<T> addOption(final LocalizableMessage label, final T value) {
        return addOption(option(label, value));
    }

    /**
     * Adds a basic menu option at the bottom of the current list of options with the specified label and menu result.
     *
     * @param label
     *          The option's label.
     * @param menuResult
     *          The menu result for the option.
     *
     * @return This menu.
     */
    public Menu<T> addOption(final LocalizableMessage label, final MenuResult<T> menuResult) {
        return addOption(option(label, menuResult));
    }

    /**
     * Adds a basic menu option at the bottom of the current list of options with the specified label and callback.
     *
     * @param label
     *          The option's label.
     * @param callback
     *          The callback for the option.
     *
     * @return This menu.
     */
    public Menu<T> addOption(final LocalizableMessage label, final MenuCallback<T> callback) {
        return addOption(option(label, callback));
    }

    /**
     * Adds a basic menu option at the bottom of the current list of options with the provided id, label, and value.
     *
     * @param optionId
     *          The option's id
     * @param label
     *          The option's label.
     * @param value
     *          The value for the option.
     *
     * @return This menu.
     */
    public Menu<T> addOption(final LocalizableMessage optionId, final LocalizableMessage label, final T value) {
        return addOption(option(optionId, label, value));
    }

    /**
     * Adds a basic menu option at the bottom of the current list of options with the provided id, label, and result.
     *
     * @param optionId
     *          The option's id
     * @param label
     *          The option's label.
     * @param menuResult
     *          The menu result for the option.
     *
     * @return This menu.
     */
    public Menu<T> addOption(final LocalizableMessage optionId, final LocalizableMessage label,
                             final MenuResult<T> menuResult) {
        return addOption(option(optionId, label, menuResult));
    }

    /**
     * Adds a basic menu option at the bottom of the current list of options with the provided id, label, and callback.
     *
     * @param optionId
     *          The option's id
     * @param label
     *          The option's label.
     * @param callback
     *          The callback for the option.
     *
     * @return This menu.
     */
    public Menu<T> addOption(final LocalizableMessage optionId, final LocalizableMessage label,
                             final MenuCallback<T> callback) {
        return addOption(option(optionId, label, callback));
    }

    /**
     * Adds a pre-configured option at the bottom of the current list of options.
     *
     * @param option
     *            The menu option.
     * @return This menu.
     * @see #option(LocalizableMessage, Object)
     */
    public Menu<T> addOption(final Option<T> option) {
        options.add(requireNonNull(option, "Option cannot be null"));
        return this;
    }

    /**
     * Adds a pre-configured option to the menu, and set it as the default.
     *
     * @param option
     *            The menu option.
     * @return This menu.
     */
    public Menu<T> addDefaultOption(final Option<T> option) {
        return addOptionAndUseAsDefaultIf(option, true);
    }

    /**
     * Adds a pre-configured option to the menu, and optionally set it as default.
     * <p>
     * When the default option is selected, it will delegate to the option's callback for its return value.
     *
     * @param option
     *            The menu option.
     * @param isDefaultOption
     *            Boolean flag. Use this option as default if it is the default one in the list of options.
     * @return This menu.
     */
    public Menu<T> addOptionAndUseAsDefaultIf(final Option<T> option, final boolean isDefaultOption) {
        // The option is added before being made the default, so the membership check in
        // defaultOption passes.
        addOption(option);
        if (isDefaultOption) {
            defaultOption(option);
        }
        return this;
    }

    /**
     * Allows the user to select several options in a single response, separated by commas.
     * <p>
     * The menu result will contain the values of all the selected options.
     *
     * @return This menu.
     */
    public Menu<T> allowMultiSelect() {
        this.allowMultiSelect = true;
        return this;
    }

    /**
     * Allows empty menu responses i.e. allows the user to press enter without choosing an option.
     *
     * @return This menu.
     */
    public Menu<T> allowEmptyResponse() {
        this.allowEmptyResponse = true;
        return this;
    }

    /**
     * Sets the format for this menu - defaults to {@link #defaultFormat()}.
     *
     * @param format
     *            The new menu format
     * @return This menu.
     */
    public Menu<T> formatWith(final MenuFormat format) {
        // Note that printAndGetMenuOptions prints with the default format instead on a pass where
        // the option count is below a side-by-side threshold.
        this.configuredFormat = requireNonNull(format, "Menu format cannot be null");
        return this;
    }

    /**
     * Returns the option that has been selected.
     * @return the selected option, or <code>null</code> if no option has been selected.
     */
    public Option<T> getSelectedOption() {
        // For multi-select responses this is the last option listed. It is not reset between runs.
        return selectedOption;
    }

    /**
     * Sets the menu option to use when the response is empty (i.e. user pressed "enter" without entering a choice).
     * The option's menu result will be returned.
     *
     * @param option
     *            The menu option.
     * @return This menu.
     */
    public Menu<T> defaultOption(final Option<T> option) {
        // The option must already have been added. contains relies on equals, and Option does not
        // override it, so this is an identity check.
        if (!options.contains(option)) {
            throw new IllegalArgumentException("The default option is not part of this menu");
        }
        defaultOption = option;
        return this;
    }

    /**
     * Displays the menu and waits for a valid option to be selected.
     * <p>
     * Does not return until either an option is chosen by the user, or the user selects the default option.
     *
     * @throws ClientException
     *             If there was a problem processing the selected option's callback.
     */
    public MenuResult<T> run() throws ClientException {
        while (true) {
            // Options, labels, visibility and numbering are recomputed on every pass, so the
            // choices made by an "again" callback are reflected when the menu is reprinted.
            final Map<String, Option<T>> options = printAndGetMenuOptions();

            final ValidationCallback<MenuCallback<T>> validationCallback =
                userInputValidator(options);

            MenuCallback<T> choice = tool.readValidatedInput(getPromptMessage(options), validationCallback);
            MenuResult<T> result = choice.invoke(tool);
            // Only an "again" result, for example from the help option, loops. Success, cancel and
            // quit all end the menu.
            if (!result.isAgain()) {
                return result;
            }
            // Two blank lines separate the callback's output from the reprinted menu.
            tool.println();
            tool.println();
        }
    }

    /**
     * Prints the menu options and returns a map of all visible options.
     *
     * @return the map of all visible options
     */
    private Map<String, Option<T>> printAndGetMenuOptions() {
        final Map<String, Option<T>> numericOptions = getVisibleNumericOptions();

        final int nbVisibleNumericOptions = numericOptions.size();
        final Map<String, Option<T>> alphabeticalOptions = getAlphabeticalOptions();
        // Informs the output if a format should be displayed according to the current environment.
        // (based on the number of options for example)
        format = configuredFormat.isEnabled(nbVisibleNumericOptions) ? configuredFormat : defaultFormat();

        // The print order is title, header, deprecation message, numeric options, then
        // alphabetical options.
        printWithBlankLineIfNotNull(title);
        printWithBlankLineIfNotNull(headerMsg);
        printWithBlankLineIfNotNull(deprecationMsg);
        printNumericOptions(numericOptions.values());
        printAlphabeticalOptions(alphabeticalOptions.values(), nbVisibleNumericOptions);

        // Merge the numeric and non-numeric options into a single map. Numeric options will be first, in order.
        final Map<String, Option<T>> menuOptions = new LinkedHashMap<>();
        menuOptions.putAll(numericOptions);
        // Alphabetical entries go in after the numeric ones. An alphabetical option whose
        // identifier is a digit such as '1' replaces the numeric option under that key, while
        // keeping the numeric entry's position.
        menuOptions.putAll(alphabeticalOptions);
        return menuOptions;
    }

    /**
     * Get an ordered map containing all visible numeric menu options.
     *
     * @return The map, keys are consecutive integers starting from 1
     *      and corresponding values are the visible numeric options in their definition order.
     */
    private Map<String, Option<T>> getVisibleNumericOptions() {
        final Map<String, Option<T>> numericOptions = new LinkedHashMap<>();

        int choiceNb = 1;
        for (Option<T> option : options) {
            if (option.isVisible() && option.isNumeric()) {
                // Numbers are assigned only to options that are visible right now. Hiding an
                // option renumbers every visible option after it.
                numericOptions.put(Integer.toString(choiceNb++), option);
            }
        }
        return numericOptions;
    }

    /**
     * Gets a map of all visible, alphabetical options.
     *
     * @return map of all visible, alphabetical options
     */
    private Map<String, Option<T>> getAlphabeticalOptions() {
        // Keyed by the single identifier character, so a later option with the same identifier
        // replaces an earlier one. The options keep the order in which they were added.
        final Map<String, Option<T>> alphabeticalOptions = new LinkedHashMap<>();
        options.stream()
                .filter(o -> !o.isNumeric() && o.isVisible())
                .forEach(option -> alphabeticalOptions.put(String.valueOf(option.getAlphabeticalIdentifier()), option));
        return alphabeticalOptions;
    }

    /**
     * Prints a message to the user, with a blank line after the message.
     *
     * @param message the message to print
     */
    private void printWithBlankLineIfNotNull(final LocalizableMessage message) {
        // A null message means the field was never set. The setters reject null, so an empty
        // message still prints a line.
        if (message != null) {
            tool.println(message);
            tool.println();
        }
    }

    private void printNumericOptions(final Collection<Option<T>> numericOptions) {
        // With no visible numeric options, nothing is printed here, including the trailing blank
        // line.
        if (!numericOptions.isEmpty()) {
            // Options are printed to the tool's error stream, the same stream used for the
            // alphabetical options.
            format.printOptions(tool.getErrorStream(), new ArrayList<>(numericOptions));
            tool.println();
        }
    }

    private void printAlphabeticalOptions(final Collection<Option<T>> alphabeticalOptions,
                                          final int nbVisibleNumericOptions) {
        final TableBuilder builder = new TableBuilder();

        for (Option<T> option : alphabeticalOptions) {
            builder.startRow()
                    .appendCell(CliMessages.INFO_MENU_CHAR_OPTION.get(option.getAlphabeticalIdentifier()))
                    .appendCell(option.getLabel());
        }

        // With no visible alphabetical options, nothing is printed, including the trailing blank
        // line.
        if (!alphabeticalOptions.isEmpty()) {
            // The first column is sized from the number of digits in the highest numeric choice,
            // plus one: with 12 numeric options this is "12".length() + 1 = 3. With no numeric
            // options the count is 0 and the width is 2.
            final int firstColumnWidth = String.valueOf(nbVisibleNumericOptions).length() + 1;
            builder.print(format.getAlphabeticalOptionPrinter(tool.getErrorStream(), firstColumnWidth));
            tool.println();
        }
    }

    /**
     * Validates the user input and saves the selected option. Checks the menu for an entry keyed on the menu
     * identifier. If found, the {@link #selectedOption} is set to found option. If the menu is multi-select, more than one option is
     * allowed to be selected (these are comma-separated).
     *
     * @param source
     *          The map of options to pick from
     *
     * @return The validator.
     */
    private ValidationCallback<MenuCallback<T>> userInputValidator(
            final Map<String, Option<T>> source) {
        return (tool, input) -> {
            // Surrounding whitespace is ignored, so a response of only spaces counts as empty.
            final String userInput = input.trim();

            if (userInput.isEmpty()) {
                // A default option applies only while it is visible. When it is hidden, an empty
                // response falls through to allowEmptyResponse or to the error.
                final MenuCallback<T> defaultCallback = hasVisibleDefaultOption() ? defaultOption.getCallback() : null;
                if (defaultCallback != null) {
                    setSelectedOption(defaultOption);
                    return defaultCallback;
                } else if (allowEmptyResponse) {
                    // An empty response with no usable default yields a success carrying no values
                    // and leaves selectedOption unchanged.
                    return t -> MenuResult.success();
                }

                tool.printlnSurroundedByBlankLines(allowMultiSelect ? CliMessages.ERR_MENU_BAD_CHOICE_MULTI.get()
                        : CliMessages.ERR_MENU_BAD_CHOICE_SINGLE.get());
                // Returning null makes readValidatedInput treat the input as invalid.
                return null;

            } else {
                if (allowMultiSelect) {
                    final Set<String> choices = new HashSet<>();
                    final List<MenuCallback<T>> callbacks = new ArrayList<>();

                    // String.split drops trailing empty strings, so "1,2," is accepted as "1,2".
                    // An empty element in the middle, as in "1,,2", is looked up as "" and
                    // rejected as an unknown choice.
                    for (final String value : userInput.split(",")) {
                        // do not allow duplicates
                        final String userInputValue = value.trim();
                        // Duplicates are detected after trimming, so "1, 1" is rejected even
                        // though the raw pieces differ. The error message shows the untrimmed
                        // piece.
                        if (choices.contains(userInputValue)) {
                            tool.printlnSurroundedByBlankLines(CliMessages.ERR_MENU_BAD_CHOICE_MULTI_DUPE.get(value));
                            return null;
                        }
                        // Each valid piece overwrites selectedOption, so after a multi-select
                        // response it holds the last option listed.
                        MenuCallback<T> callback = setSelectedOption(source, userInputValue,
                                        CliMessages.ERR_MENU_BAD_CHOICE_MULTI);
                        if (callback == null) {
                            // setSelectedOption will print an appropriate error message if it cannot be set.
                            return null;
                        }
                        callbacks.add(callback);
                        choices.add(userInputValue);
                    }

                    // The callbacks run only after the whole response has passed validation, in
                    // the order the user typed them.
                    return new CompositeCallback<>(callbacks);
                } else {
                    return setSelectedOption(source, userInput, CliMessages.ERR_MENU_BAD_CHOICE_SINGLE);
                }
            }
        };
    }

    private MenuCallback<T> setSelectedOption(final Map<String, Option<T>> options,
                                         final String id,
                                         final LocalizableMessageDescriptor.Arg0 noOptionFoundErrorMsg) {
        Option<T> option = options.get(id);
        if (option == null) {
            tool.printlnSurroundedByBlankLines(noOptionFoundErrorMsg.get());
            // This will cause the menu prompt to be presented again.
            return null;
        } else {
            // The option's callback is returned. Options built through the factory methods always
            // have one, because callback rejects null.
            return setSelectedOption(option);
        }
    }

    private MenuCallback<T> setSelectedOption(final Option<T> option) {
        // Records the choice for getSelectedOption before the callback is returned to the caller.
        selectedOption = option;
        return selectedOption.getCallback();
    }

    private LocalizableMessage getPromptMessage(final Map<String, Option<T>> options) {
        final String defaultId = getDefaultOptionId(options);
        // An empty id means there is no visible default, so the prompt variant without a default
        // is used.
        final boolean hasDefaultOption = !defaultId.isEmpty();
        if (promptMsg != null) {
            // The custom function receives the default's menu key, for example "1" or "q", not the
            // option itself.
            return hasDefaultOption ? promptMsgWithDefault.apply(defaultId) : promptMsg;
        } else if (allowMultiSelect) {
            return hasDefaultOption ? CliMessages.INFO_MENU_PROMPT_MULTI_DEFAULT.get(defaultId)
                : CliMessages.INFO_MENU_PROMPT_MULTI.get();
        } else {
            return hasDefaultOption ? CliMessages.INFO_MENU_PROMPT_SINGLE_DEFAULT.get(defaultId)
                : CliMessages.INFO_MENU_PROMPT_SINGLE.get();
        }
    }

    private String getDefaultOptionId(final Map<String, Option<T>> options) {
        if (!hasVisibleDefaultOption()) {
            // An empty string here is read by getPromptMessage as "no default".
            return "";
        }
        // The key is looked up in the current pass's map, so it matches the number the default
        // option is displayed under after hidden options are skipped.
        return options.entrySet().stream()
            .filter(entry -> defaultOption.equals(entry.getValue()))
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse("");
    }

    private boolean hasVisibleDefaultOption() {
        return defaultOption != null && defaultOption.isVisible();
    }
}
