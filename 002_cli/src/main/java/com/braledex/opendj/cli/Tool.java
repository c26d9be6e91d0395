package com.braledex.opendj.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.braledex.i18n.LocalizableMessage;

/**
 * A command-line tool's console: it reads the user's input and prints menus, messages and prompts to the error
 * stream, so that they read in order, while the output stream is for results.
 */
public class Tool {
    private final BufferedReader in;
    private final PrintStream out;
    private final PrintStream err;

    /**
     * Creates a tool on the provided streams.
     *
     * @param in
     *            The input stream.
     * @param out
     *            The output stream, for results.
     * @param err
     *            The error stream, for menus, messages and prompts.
     */
    public Tool(final InputStream in, final PrintStream out, final PrintStream err) {
        this.in = new BufferedReader(new InputStreamReader(in));
        this.out = out;
        this.err = err;
    }

    /** @return the output stream, for results */
    public PrintStream getOutputStream() {
        return out;
    }

    /** @return the error stream, for menus, messages and prompts */
    public PrintStream getErrorStream() {
        return err;
    }

    /** Prints a blank line. */
    public void println() {
        err.println();
    }

    /**
     * Prints a message on a line.
     *
     * @param message
     *            The message.
     */
    public void println(final LocalizableMessage message) {
        err.println(message);
    }

    /**
     * Prints a message with a blank line before and after it.
     *
     * @param message
     *            The message.
     */
    public void printlnSurroundedByBlankLines(final LocalizableMessage message) {
        err.println();
        err.println(message);
        err.println();
    }

    /**
     * Prints the prompt and reads a line, until the callback accepts it.
     *
     * @param prompt
     *            The prompt.
     * @param validationCallback
     *            Returns the validated value, or null to ask again.
     * @param <T>
     *            The type of the validated value.
     * @return The validated value.
     * @throws ClientException
     *             If the input ends or cannot be read.
     */
    public <T> T readValidatedInput(final LocalizableMessage prompt, final ValidationCallback<T> validationCallback)
            throws ClientException {
        while (true) {
            err.print(prompt + ": ");
            err.flush();
            final String input;
            try {
                input = in.readLine();
            } catch (IOException e) {
                throw new ClientException(LocalizableMessage.raw(e.getMessage()));
            }
            if (input == null) {
                throw new ClientException(LocalizableMessage.raw("The input ended before a valid answer"));
            }
            final T value = validationCallback.validate(this, input);
            if (value != null) {
                return value;
            }
        }
    }
}
