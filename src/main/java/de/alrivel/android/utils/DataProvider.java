package de.alrivel.android.utils;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Use this singleton class to create a {@link IDataProvider} or a {@link IAsynchronousDataProvider}.
 * IDataProvider is simple. Set data, then wait for it. See the IDataProvider interface.
 * 
 * Using the data provider, you can e.g. get asynchronous results synchronized.
 * Use setData on IDataProvider or IAsynchronousDataProvider in your callback,
 * then call getData to receive the result.
 *
 */
public class DataProvider {

	/**
	 * Extra key under which setCrossIntentData stores the origin's hash code; getCrossIntentData
	 * and removeCrossIntentData read the same key back.
	 */
	private static final String xIntentDataTagString = "__xIntent";

	private static DataProvider instance;

	/**
	 * Maps an origin Intent's hash code to its IntentData. Entries stay until
	 * removeCrossIntentData is called for that origin.
	 */
	private SparseArray<IntentData> xIntentData = new SparseArray<IntentData>();

	private DataProvider() {

	}

	/**
	 * Created lazily on the first call; every later call returns the same instance.
	 */
	public static DataProvider getInstance() {
		if (instance == null) {
			instance = new DataProvider();
		}
		return instance;
	}

	/**
	 * Creates a new {@link IDataProvider}.
	 * @return an IDataProvider instance.
	 */
	public <T> IDataProvider<T> createDataProvider() {
		// A timeout of 0 makes getData wait with no time limit.
		return new SimpleDataProvider<T>(0);
	}

	/**
	 * Creates a new {@link IDataProvider} with a timeout (in milliseconds).
	 * @param timeout in milliseconds
	 * @return an IDataProvider instance.
	 */
	public <T> IDataProvider<T> createDataProvider(int timeout) {
		return new SimpleDataProvider<T>(timeout);
	}

	/**
	 * Creates a new {@link IAsynchronousDataProvider}.
	 * @return an instance of IAsynchronousDataProvider.
	 */
	public <T> IAsynchronousDataProvider<T> createAsyncDataProvider() {
		return new AsyncDataProvider<T>();
	}

	/**
	 * Stores the {@link IntentData} that will be available on the next Activity started with a new Intent
	 * by using {@link DataProvider#getCrossIntentData(Intent)}.
	 * 
	 * You must use this method on the originated intent (used by startActivity) to preserve its state.
	 * 
	 * <pre>
	 * {@code
	 * Intent toStart = originated.clone();
	 * DataProvider.getInstance().setCrossIntentData(originated, data);
	 * startActivity(toStart);
	 * }
	 * </pre>
	 * 
	 * Always use the latest {@link Activity#getIntent} value to get an originated intent.
	 * 
	 * @param origin source intent which will resolve to an old state
	 * @param data {@link IntentData} that will replace an old state
	 */
	public void setCrossIntentData(Intent origin, IntentData data) {
		// The hash code is written into the origin as an extra and also used as the map key, so a
		// second call for the same origin replaces the stored data.
		origin.putExtra(xIntentDataTagString, origin.hashCode());
		xIntentData.put(origin.hashCode(), data);
	}

	/**
	 * Resolve stored {@link IntentData} by using this method and the originated {@link Intent} from
	 * {@link Activity#getIntent}.
	 * 
	 * You must use this method to resolve your data - this is the entry point.
	 * 
	 * An example:
	 * 
	 * <pre>
	 * {@code
	 * IntentData data = DataProvider.getInstance().getCrossIntentData(getIntent());
	 * }
	 * </pre>
	 * 
	 * @param origin source intent which might refer to something with an old state
	 * @return {@link IntentData} from the old activity or null
	 */
	public IntentData getCrossIntentData(Intent origin) {
		// A missing extra reads as 0, and a key with no entry returns null.
		int hashCode = origin.getIntExtra(xIntentDataTagString, 0);
		return xIntentData.get(hashCode);
	}

	/**
	 * frees a stored {@link IntentData} based on an originated Intent to save space
	 * 
	 * @param origin
	 */
	public void removeCrossIntentData(Intent origin) {
		int hashCode = origin.getIntExtra(xIntentDataTagString, 0);
		// Removing a key that has no entry does nothing.
		xIntentData.remove(hashCode);
	}

	/**
	 * Implementation of the asynchronous data provider. The callback is run on the thread calling setData.
	 *
	 * @param <T>
	 */
	private class AsyncDataProvider<T> implements IAsynchronousDataProvider<T> {

		/**
		 * True when data arrived before any callback was registered, so setOnDataBecomeAvailable
		 * can replay it later.
		 */
		private boolean pendingResultNotification = false;
		private Runnable resultAvailableCallback = null;

		private Exception noDataException = null;
		private T data = null;

		@Override
		public T getData() throws Exception {
			// A set exception takes precedence over any data, including data set earlier.
			if (noDataException != null) {
				throw noDataException;
			}

			return data;
		}

		@Override
		public synchronized void setData(T data) {
			this.data = data;

			// The callback runs on every setData call, not only the first, and runs synchronously
			// on the caller's thread.
			if (resultAvailableCallback != null) {
				resultAvailableCallback.run();
				pendingResultNotification = false;
			} else {
				pendingResultNotification = true;
			}
		}

		@Override
		public synchronized void setOnDataBecomeAvailable(Runnable callback) {
			this.resultAvailableCallback = callback;

			// Replays a delivery that happened before this callback existed, running the new
			// callback at once on this thread.
			if (pendingResultNotification) {
				setData(data);
			}
		}

		@Override
		public void setNoDataException(Exception ex) {
			this.noDataException = ex;

			// fire the result available callback, if it exists!
			setData(null);
		}
	}

	/**
	 * Implementation of the {@link IDataProvider} interface.
	 *
	 * @param <T>
	 */
	private class SimpleDataProvider<T> implements IDataProvider<T> {

		private Exception noDataException = null;
		private T data = null;
		private int timeout;

		public SimpleDataProvider(int timeout) {
			this.timeout = timeout;
		}

		@Override
		public T getData() throws Exception {
			// wait until data or an exception is here!
			synchronized (this) {
				// Waits only while neither data nor an exception is present; data already set
				// returns immediately.
				if (data == null && noDataException == null) {
					try {
						if (timeout > 0) {
							// After the timeout expires with nothing set, getData returns null
							// instead of throwing.
							wait(timeout);
						} else {
							wait();
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}

			if (noDataException != null) {
				throw noDataException;
			}

			return data;
		}

		@Override
		public void setData(T data) {
			// set data
			this.data = data;

			// wake up a waiting reader
			synchronized (this) {
				// Wakes at most one thread blocked in getData.
				notify();
			}
		}

		@Override
		public void setNoDataException(Exception ex) {
			// set exception
			this.noDataException = ex;

			// wake up a waiting reader
			setData(null);
		}
	}

}
