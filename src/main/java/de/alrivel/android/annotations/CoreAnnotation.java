package de.alrivel.android.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime annotation carrying core configuration values of the marked class
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CoreAnnotation {

    /**
     * All three elements lack defaults, so every use must supply them.
     */
    int orderOrigin();

    String additionalReferer();

    int debugMask();
}
