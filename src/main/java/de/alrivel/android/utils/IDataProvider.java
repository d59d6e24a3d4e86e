package de.alrivel.android.utils;

/**
 * Holds one value of type T; getData may throw instead of returning it.
 */
public interface IDataProvider<T> {
  /**
   * @return The data that is provided by this.
   */
  public T getData() throws Exception;

  public void setData(T data);

  public void setNoDataException(Exception e);
}
