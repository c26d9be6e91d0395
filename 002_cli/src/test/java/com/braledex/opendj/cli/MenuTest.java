/*
 * Drives Menu with scripted input and checks both the values it returns and the text it prints.
 * Each test builds the same bird menu through birds(). The input string becomes the tool's input,
 * and the output and error streams share one buffer, so menu lines, prompts and errors land in one
 * text in print order. The assertions fix the prompt wording, default handling, the order of
 * multi-select values, refusal of repeated or unknown choices, help and quit behavior, and three
 * layouts.
 */
package com.braledex.opendj.cli;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.braledex.i18n.LocalizableMessage.raw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MenuTest {
    /**
     * Both PrintStreams write into this buffer. JUnit creates a new test instance per method, so
     * each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** A menu of birds 1 to 5 (Pigeon the default when asked), help and quit, reading the input. */
    private Menu<String> birds(final String input, final boolean withDefault) {
        final Tool tool = new Tool(new ByteArrayInputStream(input.getBytes(UTF_8)), new PrintStream(printed, true),
                new PrintStream(printed, true));
        final Menu<String> menu = new Menu<>(tool);
        for (String bird : List.of("Pigeon", "Duck", "Eagle", "Chicken", "Penguin")) {
            // The extra field is the name's length as text, for example "6" for Pigeon, which
            // fieldColumnsPrintTheirHeadings expects under Letters.
            menu.addOptionAndUseAsDefaultIf(Menu.option(raw(bird), bird).additionalFields(raw(bird.length() + "")),
                    withDefault && bird.equals("Pigeon"));
        }
        menu.addOption(Menu.helpOption(helpTool -> helpTool.println(raw("Birds have feathers."))));
        return menu.addOption(Menu.quitOption());
    }

    private String printed() {
        return printed.toString(UTF_8);
    }

    /**
     * The split limit of -1 keeps trailing empty pieces, so an occurrence at the very end still
     * counts: "a:b:" split on ":" gives 3 pieces, which is a count of 2. Pattern.quote makes "["
     * or "." literal.
     */
    private static int count(final String text, final String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void singleChoice() throws Exception {
        assertEquals(List.of("Duck"), birds("2\n", false).run().getValues());
        assertTrue(printed().contains("    [2] Duck"), printed());
        assertTrue(printed().contains("Enter your choice: "), printed());
    }

    @Test
    void multiSelectReturnsTheValuesInTheOrderTyped() throws Exception {
        assertEquals(List.of("Eagle", "Pigeon"), birds("3, 1\n", false).allowMultiSelect().run().getValues());
    }

    @Test
    void aRepeatedChoiceIsRefusedAndAskedAgain() throws Exception {
        // The first line repeats 1 and is refused. The second line yields Pigeon and Duck in typed
        // order, so the prompt appears twice.
        assertEquals(List.of("Pigeon", "Duck"), birds("1,1\n1,2\n", false).allowMultiSelect().run().getValues());
        assertTrue(printed().contains("The option 1 was given more than once"), printed());
        assertEquals(2, count(printed(), "Enter your choices separated by commas: "));
    }

    @Test
    void anEmptyAnswerTakesTheDefault() throws Exception {
        assertEquals(List.of("Pigeon"), birds("\n", true).run().getValues());
        assertTrue(printed().contains("Enter your choice [default: 1]: "), printed());
    }

    @Test
    void unknownAndEmptyAnswersWithoutDefaultAreRefused() throws Exception {
        // 9 matches no option, and the empty line has no default, so both are refused before 5 is
        // accepted. That gives three prompts and two errors.
        assertEquals(List.of("Penguin"), birds("9\n\n5\n", false).run().getValues());
        assertEquals(2, count(printed(), "Invalid response. Please enter a valid menu option"));
        assertEquals(3, count(printed(), "Enter your choice: "));
    }

    @Test
    void helpPrintsItsTextAndTheMenuAgain() throws Exception {
        assertEquals(List.of("Chicken"), birds("?\n4\n", false).run().getValues());
        final String text = printed();
        final int help = text.indexOf("Birds have feathers.");
        // The help text must appear after the first listing and before a second one, which shows
        // that the menu is printed again after help.
        assertTrue(help > text.indexOf("[1] Pigeon") && text.indexOf("[1] Pigeon", help) > help, text);
    }

    @Test
    void quitEndsTheMenuWithTheQuitResult() throws Exception {
        final MenuResult<String> result = birds("q\n", false).run();
        assertTrue(result.isQuit() && !result.isSuccess());
    }

    @Test
    void sideBySideNumbersDownTheFirstColumnThenTheSecond() throws Exception {
        birds("1\n", false).formatWith(Menu.sideBySideOptions()).run();
        // Five options fill three rows: 1 to 3 go down the first column and 4 and 5 down the
        // second. "[2] Duck" is padded to the width of "[1] Pigeon".
        assertTrue(printed().contains("    [1] Pigeon [4] Chicken\n"
                + "    [2] Duck   [5] Penguin\n"
                + "    [3] Eagle\n"), printed());
    }

    @Test
    void sideBySideBelowItsThresholdPrintsTheDefaultList() throws Exception {
        // Five options are under the threshold that the name states, so the options print one per
        // line.
        birds("1\n", false).formatWith(Menu.sideBySideIfAtLeastEightOptions()).run();
        assertTrue(printed().contains("    [1] Pigeon\n    [2] Duck\n"), printed());
    }

    @Test
    void fieldColumnsPrintTheirHeadings() throws Exception {
        birds("1\n", false).formatWith(Menu.additionalFieldOptions(
                Menu.column(raw("Species"), Menu.ColumnWidth.DEFAULT_WIDTH),
                Menu.column(raw("Letters"), Menu.ColumnWidth.EXPANDABLE))).run();
        // The headings are indented past the "[n] " label so they line up with the names. The
        // Species column is 7 wide, its heading's length, which is why "Pigeon" is followed by two
        // spaces.
        assertTrue(printed().contains("        Species Letters\n"
                + "        ------- -------\n"
                + "    [1] Pigeon  6\n"), printed());
    }
}
