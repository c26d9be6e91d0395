/*
 * Builds a multi-select menu of five birds on the console, with Pigeon as the default, a help
 * option and a quit option. It runs the menu and prints either "Quit" or the chosen names joined
 * by commas. Each option's value is the bird's name, and its one extra field is the "can fly"
 * answer. With any argument the options are laid out side by side; otherwise they are shown in two
 * headed columns.
 */
package com.braledex.opendj.cli;

import static org.braledex.i18n.LocalizableMessage.raw;

import org.braledex.i18n.LocalizableMessage;

/**
 * Runs the bird menu on the console and prints the chosen birds. Any argument prints the options side by side.
 */
public final class MenuExample {
    private MenuExample() {
    }

    public static void main(final String[] args) throws ClientException {
        final Tool tool = new Tool(System.in, System.out, System.err);
        final Menu<String> menu = new Menu<String>(tool)
                .title(raw("Birds"))
                .headerMessage(raw("Which birds did you see today?"))
                .allowMultiSelect();
        final String[][] birds = {
            { "Pigeon", "Yes" }, { "Duck", "Yes" }, { "Eagle", "Yes" }, { "Chicken", "No" }, { "Penguin", "No" } };
        for (final String[] bird : birds) {
            final LocalizableMessage name = raw(bird[0]);
            // Only Pigeon passes the equals test, so it is the single default option.
            menu.addOptionAndUseAsDefaultIf(Menu.option(name, bird[0]).additionalFields(raw(bird[1])),
                    bird[0].equals("Pigeon"));
        }
        menu.addOption(Menu.helpOption(t -> t.println(raw("Pick the birds by number, e.g. 1,3."))));
        menu.addOption(Menu.quitOption());
        menu.formatWith(args.length > 0 ? Menu.sideBySideOptions()
                : Menu.additionalFieldOptions(Menu.column(raw("Species"), Menu.ColumnWidth.DEFAULT_WIDTH),
                        Menu.column(raw("Can fly"), Menu.ColumnWidth.EXPANDABLE)));

        final MenuResult<String> result = menu.run();
        // The result goes to the output stream, while the tool prints the menu and prompts to the
        // error stream.
        tool.getOutputStream().println(result.isQuit() ? "Quit" : String.join(", ", result.getValues()));
    }
}
