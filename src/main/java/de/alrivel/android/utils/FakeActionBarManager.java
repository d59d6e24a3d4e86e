/*
 * Keeps one shared height for a custom action bar view, clamped between a fixed minimum and an
 * adjustable maximum. Each change goes to the view and to the registered resize listeners. Height
 * changes flow through setCurrentHeight, which clamps the value, locks scroll-driven resizing once
 * the minimum is reached, notifies listeners and refreshes the bar's buttons. The lock stays until
 * resizeOnTop or animateToMaximizedState clears it, and both then report the new top space. Button
 * visibility follows StartActivity's current fragment, the login state and the screen width, and
 * the stored hint text is reapplied to a newly attached bar.
 */
package de.alrivel.android.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.app.Fragment;

import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.fragments.DeliveryAreaFragment;
import de.alrivel.android.fragments.ForgotPasswordFragment;
import de.alrivel.android.fragments.LoginFragment;
import de.alrivel.android.fragments.RegisterFragment;
import de.alrivel.android.views.FakeActionBar;
import de.alrivel.entity.Profile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Used for managing the 'virtual ActionBar': its height, its buttons and the listeners interested
 * in its height.
 */
public class FakeActionBarManager {

  /**
   * Created lazily by getInstance; the constructor is public, so instances separate from this
   * shared one can also be made.
   */
  private static FakeActionBarManager instance = null;
  private FakeActionBar fakeActionBar;
  /**
   * Starts at 0 and is assigned only in setCurrentHeight, which needs an attached bar, so it stays
   * 0 until a bar is set and a height applied.
   */
  private int currentHeight;
  private int minHeight = Utils.dp(54);
  /**
   * Can be raised or lowered by setMaxHeight; minHeight has no setter.
   */
  private int maxHeight = Utils.dp(160);
  private int pagerIndicatorHeight;
  /**
   * Set when a height at or below minHeight is applied. While set, resizeIfPossible does nothing,
   * getMaxHeight reports minHeight and getExtraHeightRange reports 0. Only resizeOnTop and
   * animateToMaximizedState clear it.
   */
  private boolean resizingLocked;

  /** Listeners to notify about height change of the 'fake action bar'. */
  private Set<FakeActionBarResizeListener> listeners;

  private boolean forceMinimized;
  private String searchPseudoHintText;

  /**
   * Creates the shared instance on the first call; later calls return that same object.
   */
  public static FakeActionBarManager getInstance() {
    if (instance == null) {
      instance = new FakeActionBarManager();
    }
    return instance;
  }

  @SuppressLint("NewApi")
  public FakeActionBarManager() {
    // API 9 contains the 'Collections.newSetFromMap()' call used below,
    // therefore using a plain HashSet for lower API levels.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      // On API 9 and up the set is backed by a WeakHashMap, so listeners are held weakly and drop
      // out once nothing else references them. The HashSet fallback holds them strongly, so
      // removeListener is needed there.
      listeners = Collections.newSetFromMap(new WeakHashMap<FakeActionBarResizeListener, Boolean>());
    } else {
      listeners = new HashSet<FakeActionBarResizeListener>();
    }
  }

  /**
   * Adds the listener to notify, if callbackOnAdd is set to true it will be
   * notified immediately of the current height.
   */
  public void addListener(FakeActionBarResizeListener listenerToAdd, boolean callbackOnAdd) {
    // Adding the same listener twice keeps one entry, as both set kinds ignore duplicates.
    listeners.add(listenerToAdd);
    if (callbackOnAdd) {
      // Reports currentHeight even with no bar attached, in which case it is still 0 or the last
      // applied height.
      listenerToAdd.onFakeActionBarChangedHeight(currentHeight);
    }
  }

  public void removeListener(FakeActionBarResizeListener listenerToRemove) {
    listeners.remove(listenerToRemove);
  }

  /**
   * Ignored while resizingLocked. Example with min 100 and max 300: current 150 with deltaPx -80
   * gives 70, which is clamped to 100 and locks, so a following resizeIfPossible(+50) does
   * nothing.
   */
  public void resizeIfPossible(int deltaPx) {
    if (!resizingLocked) {
      setCurrentHeight(currentHeight + deltaPx);
    }
  }

  /**
   * Unlocks resizing and resizes the ActionBar. Will not let its height fall under its min height.
   * Notifies the listeners about the new top space.
   */
  public void resizeOnTop(int deltaPx) {
    // The lock is cleared before resizing so the full range can be reported. If the new height is
    // still at or below minHeight, setCurrentHeight locks again and the listeners receive only the
    // pager indicator height.
    resizingLocked = false;
    setCurrentHeight(currentHeight + deltaPx);
    for (FakeActionBarResizeListener listener : listeners) {
      listener.changedTopSpace(getExtraHeightRange() + getPagerIndicatorHeight());
    }
  }

  public FakeActionBar getFakeActionBar() {
    return fakeActionBar;
  }

  /**
   * Attaching a bar refreshes its buttons and reapplies the stored hint; its height is not pushed
   * here, which forceDisplay or setCurrentHeight do.
   */
  public void setFakeActionBar(FakeActionBar fakeActionBar) {
    this.fakeActionBar = fakeActionBar;
    if (fakeActionBar != null) {
      updateButtonModes();
      fakeActionBar.setSearchPseudoHint(searchPseudoHintText);
    }
  }

  public boolean isForceMinimized() {
    return forceMinimized;
  }

  public void setForceMinimized(boolean forceMinimized) {
    this.forceMinimized = forceMinimized;
  }

  public int getCurrentHeight() {
    return currentHeight;
  }

  /**
   * Shrinks the current height only when it exceeds the new maximum; raising the maximum leaves
   * the height unchanged.
   */
  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
    if (maxHeight < currentHeight) {
      setCurrentHeight(maxHeight);
    }
  }

  /**
   * Does nothing without an attached bar, so heights requested before setFakeActionBar are
   * dropped, not queued.
   */
  public void setCurrentHeight(int newHeight) {
    if (fakeActionBar != null) {
      synchronized (listeners) {

        // Example with min 100 and max 300: 320 becomes 300; 100 stays 100 and locks; 150 passes
        // unchanged and leaves the lock as it was.
        if (newHeight > maxHeight) {
          newHeight = maxHeight;
        } else if (newHeight <= minHeight) {
          newHeight = minHeight;
          resizingLocked = true;
        }
        // The view and listeners are touched only when the clamped value differs, so repeated
        // calls with the same height send no callbacks; button modes are refreshed either way.
        if (currentHeight != newHeight) {
          currentHeight = newHeight;
          fakeActionBar.setHeight(newHeight);
          for (FakeActionBarResizeListener listener : listeners) {
            listener.onFakeActionBarChangedHeight(newHeight);
          }
        }
        updateButtonModes();
      }
    }
  }

  public void animateToMinimizedState() {
    // Sets the height at once rather than stepping; reaching minHeight also locks scroll resizing.
    setCurrentHeight(minHeight);

  }

  public void animateToMaximizedState() {
    // Unlocks before resizing so the full range is used and reported; as in resizeOnTop, the
    // listener loop runs even when no bar is attached.
    resizingLocked = false;
    setCurrentHeight(maxHeight);
    for (FakeActionBarResizeListener listener : listeners) {
      listener.changedTopSpace(getExtraHeightRange() + getPagerIndicatorHeight());
    }
  }

  public void animateToStateMatchingDrawerStatus() {
    // Does nothing while no StartActivity instance exists.
    if (StartActivity.getInstance() != null) {
      if (StartActivity.getInstance().isAnyDrawerOpen()) {
        animateToMinimizedState();
      } else {
        animateToMaximizedState();
      }
    }
  }

  public int getPagerIndicatorHeight() {
    return pagerIndicatorHeight;
  }

  public int getMaxHeight() {
    // While locked the effective maximum is minHeight, so getExtraHeightCurrent measures against
    // minHeight too.
    return resizingLocked ? minHeight : maxHeight;
  }

  public int getMinHeight() {
    return minHeight;
  }

  public int getExtraHeightRange() {
    // Example with min 100 and max 300: unlocked gives 200, locked gives 0.
    return resizingLocked ? 0 : getMaxHeight() - getMinHeight();
  }

  public int getExtraHeightCurrent() {
    // With min 100, max 300 and current 250 unlocked, the result is 50.
    return getMaxHeight() - currentHeight;
  }

  public void setPagerIndicatorHeight(int indicatorHeight) {
    pagerIndicatorHeight = indicatorHeight;
  }

  public void forceDisplay() {
    if (fakeActionBar != null) {
      // Reapplies the stored height to the view without clamping or notifying listeners.
      fakeActionBar.setHeight(currentHeight);
    }
  }

  public void updateDrawerPosision(float out, boolean changeHeight, boolean changeDrawerIndicator) {
    if (fakeActionBar != null) {
      if (changeHeight) {
        int current = getCurrentHeight();
        // Caps the height at a limit that falls linearly with out. With min 100 and range 200 it
        // is 300 at out 0, 200 at out 0.25 and 100 at out 0.5; beyond that it drops below 100,
        // which setCurrentHeight clamps to minHeight and locks. The height is only lowered here,
        // never raised.
        int max = (int) (getMinHeight() + getExtraHeightRange() * (1 - 2 * out));
        if (current > max) {
          setCurrentHeight(max);
        }
      }
      if (changeDrawerIndicator) {
        // Shifts the indicator by a negative offset that grows with out.
        fakeActionBar.setIndicatorPosition(-Utils.dp(5 * out));
      }
    }
  }

  public void setSearchPseudoHint(String text) {
    if (fakeActionBar != null) {
      // Stored only while a bar is attached, so text set with no bar is not reapplied by a later
      // setFakeActionBar.
      searchPseudoHintText = text;
      fakeActionBar.setSearchPseudoHint(text);
    }
  }

  public void updateButtonModes() {
    StartActivity startActivity = StartActivity.getInstance();
    if (fakeActionBar != null && startActivity != null) {
      Fragment fragment = startActivity.getCurrentFragment();

      // Button modes: 0 = search, 1 = compact search, 2 = sort, 3 = login
      if (fragment != null && fragment instanceof DeliveryAreaFragment) {
        DeliveryAreaFragment daf = (DeliveryAreaFragment)fragment;
        DeliveryAreaFragment.UiSection section = daf.getActiveSection();
        // Sort shows on the shop list section or when no section is active, and the sort drawer is
        // enabled to match.
        boolean showSort = (section == DeliveryAreaFragment.UiSection.SHOP_LIST || section == null);
        // The full search button needs a screen width under 900 and a bar too narrow for its
        // search bar; the compact variant also needs a width over 320.
        boolean showSearch = (Utils.getScreenWidthInDp() < 900) && fakeActionBar.isTooNarrowForSearchBar();
        final boolean showSearchCompact = showSearch && (Utils.getScreenWidthInDp() > 320);
        startActivity.enableSortDrawer(showSort);
        fakeActionBar.setButtonMode(2, showSort, false);
        fakeActionBar.setButtonMode(0, showSearch, false);
        fakeActionBar.setButtonMode(1, showSearchCompact, false);
        fakeActionBar.setSearchAvailbility(true);

      } else {
        // Any other fragment, or none, hides sort and both search buttons and turns search off.
        startActivity.enableSortDrawer(false);
        fakeActionBar.setButtonMode(2, false, false);
        fakeActionBar.setButtonMode(0, false, false);
        fakeActionBar.setButtonMode(1, false, false);
        fakeActionBar.setSearchAvailbility(false);
      }
      // Login shows until the profile state is LOGIN_COMPLETED, except on the login, register and
      // forgot-password screens. The third setButtonMode argument is true only here, for widths
      // over 590.
      boolean loginVisible = Profile.getState() != Profile.ProfileState.LOGIN_COMPLETED && //
          !(fragment instanceof LoginFragment) && !(fragment instanceof RegisterFragment)
          && !(fragment instanceof ForgotPasswordFragment);
      fakeActionBar.setButtonMode(3, loginVisible, Utils.getScreenWidthInDp() > 590);
      fakeActionBar.setClaimVisibility(loginVisible);

    }
  }

  /**
   * Interface for a listener who wants to know about the height status of the 'fake' ActionBar.
   */
  public interface FakeActionBarResizeListener {

    /**
     * Notifies about a change in the ActionBar's height.
     *
     * @param newHeight
     */
    public void onFakeActionBarChangedHeight(int newHeight);

    /**
     * @param totalExtraSpace The total extra space at the top: the ActionBar's extra height range
     *                        plus the pager indicator height.
     */
    public void changedTopSpace(int totalExtraSpace);
  }
}
