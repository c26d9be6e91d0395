package com.braledex.opendj.cli;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The result of a menu: a success with its values, a cancel, a quit, or a request to show the menu again.
 *
 * @param <T>
 *            The type of the values.
 */
public final class MenuResult<T> {
    private enum Type {
        SUCCESS, CANCEL, QUIT, AGAIN
    }

    private final Type type;
    private final List<T> values;

    private MenuResult(final Type type, final Collection<T> values) {
        this.type = type;
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    /** @return a success without values */
    public static <T> MenuResult<T> success() {
        return new MenuResult<>(Type.SUCCESS, Collections.emptyList());
    }

    /** @return a success with one value */
    public static <T> MenuResult<T> success(final T value) {
        return new MenuResult<>(Type.SUCCESS, Collections.singletonList(value));
    }

    /** @return a success with the values, in order */
    public static <T> MenuResult<T> success(final Collection<T> values) {
        return new MenuResult<>(Type.SUCCESS, values);
    }

    /** @return a result that ends the menu as cancelled */
    public static <T> MenuResult<T> cancel() {
        return new MenuResult<>(Type.CANCEL, Collections.emptyList());
    }

    /** @return a result that ends the menu and asks the tool to quit */
    public static <T> MenuResult<T> quit() {
        return new MenuResult<>(Type.QUIT, Collections.emptyList());
    }

    /** @return a result that shows the menu again */
    public static <T> MenuResult<T> again() {
        return new MenuResult<>(Type.AGAIN, Collections.emptyList());
    }

    /** @return whether this is a success */
    public boolean isSuccess() {
        return type == Type.SUCCESS;
    }

    /** @return whether the menu is shown again */
    public boolean isAgain() {
        return type == Type.AGAIN;
    }

    /** @return whether the user quit */
    public boolean isQuit() {
        return type == Type.QUIT;
    }

    /** @return the values of a success, empty otherwise */
    public List<T> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return type + (values.isEmpty() ? "" : values.toString());
    }
}
