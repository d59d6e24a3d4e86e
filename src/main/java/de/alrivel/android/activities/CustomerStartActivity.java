/*
 * Customer start screen: a three-tab ViewPager for search, nearby and overview, plus a location
 * lookup through the shared GeoLocator. onCreate registers this activity as the locator's delegate
 * and, on a fresh start, begins a lookup and records when it started. onLocationChange or
 * setLocation clear that time and store the result, and the location survives recreation through
 * the saved-state bundle. A stored login is loaded from disk on every creation, and leaving with
 * the back key needs a second press within StartActivity.EXIT_INTERVAL.
 */
package de.alrivel.android.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.viewpagerindicator.TabPageIndicator;

import de.alrivel.R;
import de.alrivel.android.fragments.CustomerNearestFragment;
import de.alrivel.android.fragments.CustomerOverviewFragment;
import de.alrivel.android.fragments.CustomerSearchFragment;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.Profile;
import de.alrivel.locate.GeoLocator;
import de.alrivel.locate.LocationResultDelegate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomerStartActivity extends PizzaBaseActivity implements LocationResultDelegate {
  private static final String LAST_KNOWN_LOCATION = "de.alrivel.android.activities.CustomerStartActivity.Location";
  /**
   * Start time in ms of the running lookup, 0 when none runs; at 0, isLocatorReady is true,
   * because 0 + 19000 lies long before the current time.
   */
  private long locatorInProgressTs;
  private TabPageIndicator tabPageIndicator;
  private GeoLocator geoLocator;
  private Location location;
  private long backPressedTs;

  public enum CustomerSection {
    /**
     * These names are the tab titles; getPageTitle upper-cases them with German rules, e.g.
     * "Suchen" becomes "SUCHEN".
     */
    SEARCH("Suchen"), NEAREST("In der Nähe"), OVERVIEW("Überblick");
    String name;

    private CustomerSection(String name) {
      this.name = name;
    }
  } // endenum

  public CustomerStartActivity() {
    this.locatorInProgressTs = 0;
  }

  @Override
  protected void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);

    // crashlytics.
    Crashlytics.start(this);

    setTheme(R.style.Theme_PizzaDe);
    setContentView(R.layout.customer_start);

    ViewPager viewPager = (ViewPager) findViewById(R.id.start_viewpager);
    CustomerStatePagerAdapter adapter = new CustomerStatePagerAdapter(getSupportFragmentManager());
    // A limit of 2 keeps all three pages in memory from any position, so swiping never tears a tab
    // down.
    viewPager.setOffscreenPageLimit(2);
    viewPager.setAdapter(adapter);
    tabPageIndicator = (TabPageIndicator) findViewById(R.id.start_tabpageindicator);
    tabPageIndicator.setViewPager(viewPager);

    // some extras for the actionbar.
    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.customer_header)));
    getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.actionbar_icon));

    // get reference to location helper class.
    geoLocator = GeoLocator.getInstance();
    geoLocator.setLocationResultDelegate(this);

    // restore last known location.
    if (savedInstance != null) {
      // The restored location can be null if no location had been found before the state was
      // saved.
      location = (Location) savedInstance.getParcelable(LAST_KNOWN_LOCATION);
    } // endif
      // we are not restoring the last state, so let's retrigger a location lookup.
    else {
      geoLocator.startFindCurrentLocation(this);
      locatorInProgressTs = new Date().getTime();
    } // endelse

    // check status.
    fakeLogin();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(LAST_KNOWN_LOCATION, location);
  }

  @Override
  public void onBackPressed() {
    long now = System.currentTimeMillis();
    // A second press counts only if it comes within EXIT_INTERVAL ms of the press that showed the
    // toast; otherwise this press becomes the new reference time.
    if (backPressedTs + StartActivity.EXIT_INTERVAL > now) {
      super.onBackPressed();
    } // endif
    else {
      Toast.makeText(this, getResources().getString(R.string.exit_app_text), Toast.LENGTH_SHORT).show();
      backPressedTs = now;
    } // endelse
  }

  public Location getLocation() {
    return location;
  }

  public void setLocation(Location currentLocation) {
    // Clearing the start time marks the locator as ready again.
    locatorInProgressTs = 0;
    location = currentLocation;
  }

  public GeoLocator getGeoLocator() {
    return geoLocator;
  }

  /**
   * Example: a lookup started at time t keeps this false until t + 19000 ms; with the start time
   * at 0 it is true at once.
   */
  public boolean isLocatorReady() {
    // the locator counts as busy for 19 seconds after a lookup was started.
    return locatorInProgressTs + 19000L < new Date().getTime();
  }

  @Override
  public void onLocationChange(Location replyLocation) {
    locatorInProgressTs = 0;
    // A null reply still ends the lookup but keeps the previous location.
    if (replyLocation != null) {
      location = replyLocation;
    } // endif
  }

  /**
   * The feedback is discarded, so the screen opens whether or not a stored login exists.
   */
  private void fakeLogin() {
    Profile.loginFromDisk(this, new Profile.LoginFeedbackListener() {
      @Override
      public void loginFeedback(int result, String resultText) {
        // nix
      }
    });
  }

  private class CustomerStatePagerAdapter extends FragmentStatePagerAdapter {
    private List<CustomerSection> sections;
    /**
     * Built once in the constructor and returned by position; sections must match it in order and
     * size, because getPageTitle indexes sections with the positions counted from fragments.
     */
    private SparseArray<Fragment> fragments;

    public CustomerStatePagerAdapter(FragmentManager fm) {
      super(fm);

      sections = new ArrayList<CustomerSection>();
      sections.add(CustomerSection.SEARCH);
      sections.add(CustomerSection.NEAREST);
      sections.add(CustomerSection.OVERVIEW);

      fragments = new SparseArray<Fragment>();
      fragments.put(0, new CustomerSearchFragment());
      fragments.put(1, new CustomerNearestFragment());
      fragments.put(2, new CustomerOverviewFragment());
    } // endconstructor()

    @Override
    public Fragment getItem(int position) {
      return fragments.get(position);
    }

    @Override
    public int getCount() {
      return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return sections.get(position).name.toUpperCase(Locale.GERMANY);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
      super.finishUpdate(container);
      // Child 0 of the indicator is cast to the row of tab views; after every pager update each
      // tab is restyled, and the loop stops at sections.size() so extra children are never cast.
      LinearLayout ll = (LinearLayout) tabPageIndicator.getChildAt(0);
      for (int i = 0; i < ll.getChildCount(); i++) {
        if (i >= sections.size()) {
          break;
        }
        TextView tab = (TextView) ll.getChildAt(i);
        // Each tab gets a third of the screen width, e.g. 360 px on a 1080 px screen, so the three
        // tabs fill the row exactly.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.getScreenWidthInPx() / 3, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        tab.setLayoutParams(params);
        Drawable d = getResources().getDrawable(R.drawable.custom_tab_indicator);
        int color = getResources().getColor(R.color.customer_indicator);
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        tab.setBackgroundDrawable(d);
        tab.setPadding(Utils.dp(15), Utils.dp(18), Utils.dp(15), Utils.dp(18));
      } // endfor
    } // endfINishUpdate()
  } // endclass
} // endclass
