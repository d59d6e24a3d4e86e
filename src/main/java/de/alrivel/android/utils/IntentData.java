package de.alrivel.android.utils;

/**
 * Interface intended to mark all classes that can be used as intent extra.
 */
public interface IntentData {
}
