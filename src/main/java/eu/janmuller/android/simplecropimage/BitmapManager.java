package eu.janmuller.android.simplecropimage;

/**
 * The decoding control that the crop fragment calls: it cancels its {@link ThreadSet} of decoding
 * threads when it pauses. No thread is ever added to a set, so cancelling has nothing to stop and
 * nothing is kept.
 */
public class BitmapManager {

	/**
	 * A fragment's decoding threads; none are added.
	 */
	public static class ThreadSet {
	}

	private static BitmapManager sInstance;

	private BitmapManager() {
	}

	public static synchronized BitmapManager instance() {
		if (sInstance == null) {
			sInstance = new BitmapManager();
		}
		return sInstance;
	}

	/**
	 * Would mark the decoding of every thread in the set as cancelled; the set holds none.
	 */
	public synchronized void cancelThreadDecoding(ThreadSet threads) {
	}
}
