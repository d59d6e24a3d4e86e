/*
 * Extends IDataProvider with a setter for a Runnable callback.
 */
package de.alrivel.android.utils;

public interface IAsynchronousDataProvider<T> extends IDataProvider<T> {
  public void setOnDataBecomeAvailable(Runnable onDataBecomeAvailable);
}
