// Stand-in for the i18n library's LocalizableMessageDescriptor: a key in a named ResourceBundle.
package org.braledex.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/** Names a message pattern: the key of a ResourceBundle that the owner class's loader finds. */
public abstract class LocalizableMessageDescriptor {
  private final Class<?> owner;
  private final String resourceName;
  private final String key;

  private LocalizableMessageDescriptor(
      Class<?> owner, String resourceName, String key, int ordinal) {
    this.owner = owner;
    this.resourceName = resourceName;
    this.key = key;
  }

  String pattern() {
    return ResourceBundle.getBundle(resourceName, Locale.getDefault(), owner.getClassLoader())
        .getString(key);
  }

  /** A message without arguments. */
  public static final class Arg0 extends LocalizableMessageDescriptor {
    public Arg0(Class<?> owner, String resourceName, String key, int ordinal) {
      super(owner, resourceName, key, ordinal);
    }

    public LocalizableMessage get() {
      return new LocalizableMessage(this);
    }
  }

  /** A message with one argument. */
  public static final class Arg1<T1> extends LocalizableMessageDescriptor {
    public Arg1(Class<?> owner, String resourceName, String key, int ordinal) {
      super(owner, resourceName, key, ordinal);
    }

    public LocalizableMessage get(T1 a1) {
      return new LocalizableMessage(this, a1);
    }
  }

  /** A message with two arguments. */
  public static final class Arg2<T1, T2> extends LocalizableMessageDescriptor {
    public Arg2(Class<?> owner, String resourceName, String key, int ordinal) {
      super(owner, resourceName, key, ordinal);
    }

    public LocalizableMessage get(T1 a1, T2 a2) {
      return new LocalizableMessage(this, a1, a2);
    }
  }
}
