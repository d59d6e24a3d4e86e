package de.alrivel.stubs;

import android.graphics.Interpolator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the tests: android.graphics.Interpolator is native code that Robolectric does not
 * run, so its timeToValues never reports the end. A scroll bar that fades out after a scroll would
 * then ask for frames without end, and idling the main looper would never return. Here every
 * interpolation has ended: the scroll bar is gone at once.
 */
@Implements(Interpolator.class)
public class ShadowEndedInterpolator {

	@Implementation
	protected Interpolator.Result timeToValues(int msec, float[] values) {
		return Interpolator.Result.FREEZE_END;
	}
}
