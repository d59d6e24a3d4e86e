package de.alrivel;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test code: Android's own Filter (performFiltering on its "Filter" thread, results posted to the
 * main looper) in place of Robolectric's ShadowFilter, which filters on the calling thread. The
 * app's zip suggestions wait in performFiltering for a search that answers on the main looper, so
 * on the main thread they would wait for ever. Use with @Config(shadows = ShadowRealFilter.class).
 */
@Implements(Filter.class)
public class ShadowRealFilter {

	@RealObject
	private Filter filter;

	@Implementation
	protected void filter(CharSequence constraint, Filter.FilterListener listener) {
		reflector(FilterReflector.class, filter).filter(constraint, listener);
	}

	@ForType(Filter.class)
	interface FilterReflector {
		@Direct
		void filter(CharSequence constraint, Filter.FilterListener listener);
	}
}
