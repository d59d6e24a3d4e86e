package eu.janmuller.android.simplecropimage;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps track of which threads may go on decoding bitmaps. A fragment owns a {@link ThreadSet}
 * of its decoding threads and cancels them all when it pauses.
 */
public class BitmapManager {

	/**
	 * A set of threads, held weakly so finished threads can be collected.
	 */
	public static class ThreadSet implements Iterable<Thread> {
		private final WeakHashMap<Thread, Object> mThreads = new WeakHashMap<Thread, Object>();

		@Override
		public Iterator<Thread> iterator() {
			return mThreads.keySet().iterator();
		}
	}

	private static BitmapManager sInstance;

	/** Threads whose decoding was cancelled. */
	private final Map<Thread, Boolean> mCancelled = new WeakHashMap<Thread, Boolean>();

	private BitmapManager() {
	}

	public static synchronized BitmapManager instance() {
		if (sInstance == null) {
			sInstance = new BitmapManager();
		}
		return sInstance;
	}

	/**
	 * Marks the decoding of every thread in the set as cancelled.
	 */
	public synchronized void cancelThreadDecoding(ThreadSet threads) {
		for (Thread t : threads) {
			mCancelled.put(t, Boolean.TRUE);
		}
	}
}
