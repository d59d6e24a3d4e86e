package de.alrivel.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.viewpagerindicator.TabPageIndicator;

import de.alrivel.AppTest;
import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.fragments.DeliveryAreaFragment;
import de.alrivel.android.fragments.DeliveryAreaFragment.UiSection;
import de.alrivel.android.views.FixedListView;
import de.alrivel.stubs.ShadowEndedInterpolator;

/** Helpers of the start screen tests: areas from the server, the start screen on an area, its lists and tabs. */
@Config(shadows = { ShadowEndedInterpolator.class })
public abstract class StartScreenTest extends AppTest {

	/** The section adapters live on the enum constants; a fresh process starts without them. */
	@After
	public void dropSections() {
		for (UiSection s : UiSection.values()) {
			for (String f : new String[] { "adapter", "listView", "scrollView", "container" }) {
				ReflectionHelpers.setField(s, f, null);
			}
		}
		ReflectionHelpers.setStaticField(DeliveryAreaFragment.class, "storeListCache", null);
	}

	/** The server's zip search answer for the zip code, as JSON text of the area at index. */
	static String areaJson(String zip, int index) {
		try (InputStream in = new URL("http://api.example/api/2/zipsearch?zip=" + zip).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("delivery_areas")
					.getJSONObject(index).toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The start screen opened on an area the way a link opens it (VIEW with the area's JSON), its list loaded. */
	static ActivityController<StartActivity> startOn(String zip) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(areaJson(zip, 0)));
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, intent).setup();
		showWindow(c.get());
		waitUntil(() -> texts(c.get()).contains("Pizza- und Lieferdienste"));
		return c;
	}

	/** Lets the frames of a second pass: a drawer slides in, a list draws its rows. */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Robolectric leaves the window invisible and unfocused; an AutoCompleteTextView shows no suggestions then. */
	static void showWindow(Activity a) {
		a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		a.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into a completion field, taps the suggestion at index once the server's answer shows, and returns the suggestions' texts. */
	static List<String> pickSuggestion(AutoCompleteTextView field, String typed, int index) {
		field.requestFocus();
		field.setText(typed);
		waitUntil(field::isPopupShowing);
		ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
		List<String> shown = texts(popup.getListView());
		shadowOf(popup.getListView()).performItemClick(index);
		return shown;
	}

	/** The section's list on screen. */
	static FixedListView list(UiSection section) {
		return ReflectionHelpers.getField(section, "listView");
	}

	/** The tappable shop rows of the section's list, top down. */
	static List<View> shopRows(UiSection section) {
		List<View> rows = new ArrayList<>();
		FixedListView list = list(section);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i).findViewById(R.id.storeListClickableRow);
			if (row != null && list.getChildAt(i).getVisibility() == View.VISIBLE) rows.add(row);
		}
		rows.sort((a, b) -> Integer.compare(((View) a.getParent()).getTop(), ((View) b.getParent()).getTop()));
		return rows;
	}

	/** The section tabs over the store list. */
	static List<String> tabs(Activity a) {
		return texts(find(a.getWindow().getDecorView(), TabPageIndicator.class));
	}

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
