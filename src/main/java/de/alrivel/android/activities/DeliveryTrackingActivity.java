/*
 * Shows a tracking fragment for one delivery and shares its tracking link through the action-bar
 * share provider. onCreate adds the fragment once, passing it the intent's sdid or an empty
 * string. onCreateOptionsMenu then reads the fragment's sdid to build a plain-text ACTION_SEND
 * intent, and a chosen share target is started from this activity.
 */
package de.alrivel.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import de.alrivel.R;
import de.alrivel.android.fragments.TrackingFragment;

public class DeliveryTrackingActivity extends PizzaBaseFragmentActivity implements ShareActionProvider.OnShareTargetSelectedListener {
  public static final String ARG_SDID = "sdid";
  private static final String FRAGMENT_TRACKING = "DeliveryTrackingActivity.TrackingFragment";
  private TrackingFragment trackingFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tracking_activity);

    FragmentManager fm = getSupportFragmentManager();
    // After recreation the fragment manager already holds the fragment; finding it by tag avoids a
    // second copy and keeps the field pointing at the live one.
    trackingFragment = (TrackingFragment) fm.findFragmentByTag(FRAGMENT_TRACKING);
    if (trackingFragment == null) {
      FragmentTransaction ft = fm.beginTransaction();
      trackingFragment = new TrackingFragment();
      Bundle args = new Bundle();

      if (getIntent().hasExtra(ARG_SDID)) {
        args.putString(ARG_SDID, getIntent().getStringExtra(ARG_SDID));
      }
      else {
        // Without the extra the fragment still receives the key, set to an empty string.
        args.putString(ARG_SDID, "");
      }
      trackingFragment.setArguments(args);

      ft.add(R.id.tracking_fragmentcontainer, trackingFragment, FRAGMENT_TRACKING);
      ft.commit();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Stays false when there is no support action bar, which tells the system not to show the
    // menu.
    boolean retVal = false;
    MenuInflater inflater = getSupportMenuInflater();

    // create all menu entries.
    inflater.inflate(R.menu.tracking_menu, menu);
    MenuItem item = menu.findItem(R.id.action_tracking_share);
    ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
    provider.setShareHistoryFileName(null); // disable history.
    // Needs trackingFragment, which onCreate assigns before the menu is created; the intent is
    // built once, at menu creation.
    provider.setShareIntent(createShareIntent());
    provider.setOnShareTargetSelectedListener(this);

    // some extras for the actionbar.
    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.setDisplayShowTitleEnabled(false);
      supportActionBar.setDisplayHomeAsUpEnabled(true);
      supportActionBar.setDisplayShowHomeEnabled(true);
      supportActionBar.setDisplayUseLogoEnabled(true);
      supportActionBar.setLogo(R.drawable.pizza_de_logo);
      retVal = true;
    } // endif

    return retVal;
  }

  @Override
  public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
    startActivity(intent);
    return true;
  }

  private Intent createShareIntent() {
    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    String trackingSubject = "delivery.example LiveTracking";
    // The URL ends in the sdid; with an empty sdid it ends at the trailing slash.
    String trackingUrl = "http://delivery.example/tracking/" + trackingFragment.getSdid();
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, trackingSubject);
    sharingIntent.putExtra(Intent.EXTRA_TEXT, trackingUrl);
    return sharingIntent;
  }
}
