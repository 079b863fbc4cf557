package net.sysaza.utilities.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the static method {@code Class<? extends T> m(Document)} of an abstract {@link NwDataEnabled} class that
 * names the subclass a document is read into.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NwDataImplementationClassSupplier {
}
