package com.braledex.opendj.cli;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/**
 * A failure of a command-line tool, with a message for its user.
 */
public final class ClientException extends Exception implements LocalizableException {
    private final LocalizableMessage message;

    /**
     * Creates an exception with the provided message.
     *
     * @param message
     *            The message for the user.
     */
    public ClientException(final LocalizableMessage message) {
        super(message.toString());
        this.message = message;
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
