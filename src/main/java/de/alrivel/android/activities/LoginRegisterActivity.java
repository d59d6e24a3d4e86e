/*
 * Overlay screen that switches between login, registration, password reset, address editing and a
 * terms page, each a fragment tagged with its state's name. The first state comes from the
 * KEY_STATE string extra and defaults to LOGIN; setState moves between screens, and close ends the
 * activity with RESULT_OK. After an address edit by a logged-in user, the profile is reloaded
 * before closing.
 */
package de.alrivel.android.activities;

import android.os.Bundle;

import de.alrivel.R;
import de.alrivel.android.fragments.AddressEditFragment;
import de.alrivel.android.fragments.ForgotPasswordFragment;
import de.alrivel.android.fragments.LoginFragment;
import de.alrivel.android.fragments.RegisterFragment;
import de.alrivel.android.fragments.StartHelpInfoMenuFragment;
import de.alrivel.android.fragments.StartHelpInfoWebviewFragment;
import de.alrivel.entity.Address;
import de.alrivel.entity.Profile;

public class LoginRegisterActivity extends PizzaOverlayActivity implements AddressEditFragment.AddressEditDoneListener {
  public static final String KEY_STATE = "KEY_STATE";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.layout.login_register);

    // Only on first creation; after a restore the fragment manager brings back the fragment that
    // was showing.
    if (savedInstanceState == null) {
      if (getIntent() != null && getIntent().getStringExtra(KEY_STATE) != null) {
        // valueOf needs the exact constant name, e.g. "REGISTER"; any other string throws
        // IllegalArgumentException.
        LoginRegisterActivityState state = LoginRegisterActivityState.valueOf(getIntent().getStringExtra(KEY_STATE));
        setState(state, false);
      }
      else {
        setState(LoginRegisterActivityState.LOGIN, false);
      }
    }
  }

  /**
   * Each state matches exactly one of these independent checks, and the state name becomes the
   * fragment tag, so a state's fragment can be found by that name.
   */
  public void setState(LoginRegisterActivityState state, boolean addToBackStack) {
    // login state.
    if (state == LoginRegisterActivityState.LOGIN) {
      switchToFragment(state.toString(), LoginFragment.class, null, addToBackStack);
    } // endif

    // register state.
    if (state == LoginRegisterActivityState.REGISTER) {
      switchToFragment(state.toString(), RegisterFragment.class, null, addToBackStack);
    } // endif

    // forgot password state.
    if (state == LoginRegisterActivityState.FORGOT_PASSWORD) {
      switchToFragment(state.toString(), ForgotPasswordFragment.class, null, addToBackStack);
    } // endif

    // edit address state.
    if (state == LoginRegisterActivityState.EDIT_ADDRESS) {
      switchToFragment(state.toString(), AddressEditFragment.class, null, addToBackStack);
    } // endif

    // AGB state.
    if (state == LoginRegisterActivityState.SHOW_AGB) {
      Bundle bundle = new Bundle();
      // The terms screen reuses the help webview fragment and picks the TERMS entry by its enum
      // name.
      bundle.putString("KEY_INFO_SECTION_ITEM", StartHelpInfoMenuFragment.InfoSectionItem.TERMS.name());
      switchToFragment(state.toString(), StartHelpInfoWebviewFragment.class, bundle, addToBackStack);
    } // endif
  }

  public void close() {
    // With RESULT_OK, AddressActivity's onActivityResult reloads its list and login item when it
    // started this screen under the login request code.
    setResult(RESULT_OK);
    finish();
  }

  public enum LoginRegisterActivityState {
    LOGIN, REGISTER, FORGOT_PASSWORD, EDIT_ADDRESS, SHOW_AGB;
  } // endenum

  @Override
  public void onAddressEditDone(final Address address) {
    // reload the profile, then close.
    if (Profile.isLoggedIn()) {
      // close runs whatever result the reload reports; if no one is logged in, this method does
      // nothing and the screen stays open.
      Profile.get().reload(new Profile.LoginFeedbackListener() {
        @Override
        public void loginFeedback(int result, String resultText) {
          close();
        }
      });
    } // endif
  }
}
