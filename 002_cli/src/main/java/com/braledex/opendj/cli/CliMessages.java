/*
 * Declares the message descriptors that the menus use for option labels, the keys typed to pick
 * options, prompts and invalid-choice errors. Each descriptor is bound to RESOURCE, a key and an
 * ordinal, and every key ends with an underscore and that same ordinal, from 1 to 17. Arg0
 * descriptors take no argument, while Arg1 descriptors take one value to insert, such as an option
 * number, a default key or a repeated choice. The class holds only constants.
 */
package com.braledex.opendj.cli;

import org.braledex.i18n.LocalizableMessageDescriptor;

/**
 * Message descriptors of the menus, resolved from the resource bundle. Each key and ordinal must match an entry in
 * that bundle.
 */
public final class CliMessages {
    /**
     * Private and empty, so the class is never instantiated and only its static descriptors are
     * used.
     */
    private CliMessages() {
        // Prevent instantiation.
    }

    /** Base name used to look up the bundle at runtime. */
    private static final String RESOURCE = "com.braledex.opendj.cli.cli";

    /**
     * The options come in pairs: a label descriptor followed by the descriptor of the key the user
     * types for it. This pattern holds for back, cancel, help and quit.
     */
    public static final LocalizableMessageDescriptor.Arg0 INFO_MENU_OPTION_BACK =
            new LocalizableMessageDescriptor.Arg0(CliMessages.class, RESOURCE, "INFO_MENU_OPTION_BACK_1", 1);

    /**
     * The key that selects the back option, read from the bundle like every other text here.
     */
    public static final LocalizableMessageDescriptor.Arg0 INFO_MENU_OPTION_BACK_KEY =
            new LocalizableMessageDescriptor.Arg0(CliMessages.class, RESOURCE, "INFO_MENU_OPTION_BACK_KEY_2", 2);

    public static final LocalizableMessageDescriptor.Arg0 INFO_MENU_OPTION_CANCEL =
            new LocalizableMessageDescriptor.Arg0(CliMessages.class, RESOURCE, "INFO_MENU_OPTION_CANCEL_3", 3);

    public static final LocalizableMessageDescriptor.Arg0 INFO_MENU_OPTION_CANCEL_KEY =
            new LocalizableMessageDescriptor.Arg0(CliMessages.class, RESOURCE, "INFO_MENU_OPTION_CANCEL_KEY_4", 4);

    public static final LocalizableMessageDescriptor.Arg0 INFO_MENU_OPTION_HELP =
            new LocalizableMessageDescriptor.Arg0(CliMessages.class, RESOURCE, "INFO_MENU_OPTION_HELP_5", 5);

    public static final LocalizableMessageDescriptor.Arg0 INFO_MENU_OPTION_HELP_KEY =
            new LocalizableMessageDescriptor.Arg0(CliMessages.class, RESOURCE, "INFO_MENU_OPTION_HELP_KEY_6", 6);

    public static final LocalizableMessageDescriptor.Arg0 INFO_MENU_OPTION_QUIT =
            new LocalizableMessageDescriptor.Arg0(CliMessages.class, RESOURCE, "INFO_MENU_OPTION_QUIT_7", 7);

    public static final LocalizableMessageDescriptor.Arg0 INFO_MENU_OPTION_QUIT_KEY =
            new LocalizableMessageDescriptor.Arg0(CliMessages.class, RESOURCE, "INFO_MENU_OPTION_QUIT_KEY_8", 8);

    /** The argument is the option's number. */
    public static final LocalizableMessageDescriptor.Arg1<Object> INFO_MENU_NUMERIC_OPTION =
            new LocalizableMessageDescriptor.Arg1<>(CliMessages.class, RESOURCE, "INFO_MENU_NUMERIC_OPTION_9", 9);

    /** The argument is the option's character. */
    public static final LocalizableMessageDescriptor.Arg1<Object> INFO_MENU_CHAR_OPTION =
            new LocalizableMessageDescriptor.Arg1<>(CliMessages.class, RESOURCE, "INFO_MENU_CHAR_OPTION_10", 10);

    /**
     * Prompt for a single choice when no option is the default; the variant with a default follows
     * and takes the default's key.
     */
    public static final LocalizableMessageDescriptor.Arg0 INFO_MENU_PROMPT_SINGLE =
            new LocalizableMessageDescriptor.Arg0(CliMessages.class, RESOURCE, "INFO_MENU_PROMPT_SINGLE_11", 11);

    /** The argument is the default option's key. */
    public static final LocalizableMessageDescriptor.Arg1<Object> INFO_MENU_PROMPT_SINGLE_DEFAULT =
            new LocalizableMessageDescriptor.Arg1<>(CliMessages.class, RESOURCE, "INFO_MENU_PROMPT_SINGLE_DEFAULT_12", 12);

    /**
     * Prompt for several choices at once when no option is the default; the variant with a default
     * follows.
     */
    public static final LocalizableMessageDescriptor.Arg0 INFO_MENU_PROMPT_MULTI =
            new LocalizableMessageDescriptor.Arg0(CliMessages.class, RESOURCE, "INFO_MENU_PROMPT_MULTI_13", 13);

    /** The argument is the default option's key. */
    public static final LocalizableMessageDescriptor.Arg1<Object> INFO_MENU_PROMPT_MULTI_DEFAULT =
            new LocalizableMessageDescriptor.Arg1<>(CliMessages.class, RESOURCE, "INFO_MENU_PROMPT_MULTI_DEFAULT_14", 14);

    /**
     * Shown when a single-choice answer matches no option.
     */
    public static final LocalizableMessageDescriptor.Arg0 ERR_MENU_BAD_CHOICE_SINGLE =
            new LocalizableMessageDescriptor.Arg0(CliMessages.class, RESOURCE, "ERR_MENU_BAD_CHOICE_SINGLE_15", 15);

    /**
     * Shown when a multi-choice answer holds a choice that matches no option; a repeated choice
     * has its own message below.
     */
    public static final LocalizableMessageDescriptor.Arg0 ERR_MENU_BAD_CHOICE_MULTI =
            new LocalizableMessageDescriptor.Arg0(CliMessages.class, RESOURCE, "ERR_MENU_BAD_CHOICE_MULTI_16", 16);

    /** The argument is the repeated choice. */
    public static final LocalizableMessageDescriptor.Arg1<Object> ERR_MENU_BAD_CHOICE_MULTI_DUPE =
            new LocalizableMessageDescriptor.Arg1<>(CliMessages.class, RESOURCE, "ERR_MENU_BAD_CHOICE_MULTI_DUPE_17", 17);
}
