package de.alrivel.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the tests: Robolectric's own Filter shadow filters on the calling (main) thread, but
 * the zip completion's filter waits there for a reply that the main thread delivers. This shadow
 * runs Android's own Filter code, which filters on a worker thread and publishes on the main one.
 */
@Implements(Filter.class)
public class ShadowThreadedFilter {

	@RealObject
	private Filter realFilter;

	@Implementation
	protected void filter(CharSequence constraint, Filter.FilterListener listener) {
		reflector(FilterReflector.class, realFilter).filter(constraint, listener);
	}

	@ForType(Filter.class)
	interface FilterReflector {
		@Direct
		void filter(CharSequence constraint, Filter.FilterListener listener);
	}
}
