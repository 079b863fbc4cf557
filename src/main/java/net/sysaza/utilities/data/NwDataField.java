package net.sysaza.utilities.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field of an {@link NwDataEnabled} class to the document key {@link #key()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NwDataField {

    /** Document key of the field. */
    String key();

    /** Data type of the field, which tells how filters compare it. */
    NwDataFieldType type() default NwDataFieldType.TEXT;

    /** Whether the field may hold null. */
    boolean nullable() default false;

    /** Whether a document must carry a non-null value for the field. */
    boolean required() default false;
}
