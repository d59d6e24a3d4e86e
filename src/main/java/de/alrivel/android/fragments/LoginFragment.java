/*
 * Signs a user in from a username and password form, and links to the password-reset and
 * registration screens. onClick tells its three clickable views apart by identity. The two links
 * switch the host LoginRegisterActivity's state, while the button validates the fields, locks the
 * form and starts Profile.loginWithHash with this fragment as the listener. loginFeedback unlocks
 * the form and either closes the host on status 0 or shows an error text. onAttach must run before
 * any click or feedback, since both use the host reference it stores.
 */
package de.alrivel.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.activities.LoginRegisterActivity;
import de.alrivel.android.utils.PasswordFontfaceWatcher;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.Profile;

public class LoginFragment extends ArgumentFragment implements View.OnClickListener, Profile.LoginFeedbackListener {
    private Button loginButton;
    private EditText usernameET, passwordET;
    private TextView feedbackTV, forgotPassword, noAccount;
    private ProgressBar loginProgress;

    /**
     * Set in onAttach by casting the host; a host of any other type throws ClassCastException
     * there.
     */
    private LoginRegisterActivity loginRegisterActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login, container, false);

        this.loginButton = (Button) v.findViewById(R.id.login_button);

        String upperCaseResourceString = Utils.getUpperCaseResourceString(R.string.profile_login);

        // Keeps the layout's own label when the helper returns null.
        if (upperCaseResourceString != null) {
            this.loginButton.setText(upperCaseResourceString);
        }

        this.loginButton.setOnClickListener(this);
        usernameET = (EditText) v.findViewById(R.id.login_username);
        passwordET = (EditText) v.findViewById(R.id.login_password);

        // The password field takes the username field's typeface before the watcher is registered
        // on it.
        passwordET.setTypeface(usernameET.getTypeface());
        PasswordFontfaceWatcher.register(passwordET);

        this.feedbackTV = (TextView) v.findViewById(R.id.login_feedback);
        this.loginProgress = (ProgressBar) v.findViewById(R.id.login_progressbar);
        this.loginProgress.setVisibility(View.GONE);

        forgotPassword = (TextView) v.findViewById(R.id.password_forgot);
        forgotPassword.setOnClickListener(this);

        noAccount = (TextView) v.findViewById(R.id.no_account);
        noAccount.setOnClickListener(this);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        this.loginRegisterActivity = (LoginRegisterActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        if (view == forgotPassword)
            loginRegisterActivity.setState(LoginRegisterActivity.LoginRegisterActivityState.FORGOT_PASSWORD, true);
        else if (view == noAccount)
            loginRegisterActivity.setState(LoginRegisterActivity.LoginRegisterActivityState.REGISTER, true);
        else {
            String username = this.usernameET.getText().toString().trim();
            // Both values are trimmed, so leading or trailing spaces in a password are never sent.
            String password = this.passwordET.getText().toString().trim();

            if (username.length() == 0 || password.length() == 0) {
                this.feedbackTV.setText(R.string.profile_fb_cred);
            }
            else {
                this.loginButton.setEnabled(false);
                this.feedbackTV.setText("");
                this.loginProgress.setVisibility(View.VISIBLE);
                // Only the hash from Profile.generatePasswordHash is passed on, not the typed
                // password.
                Profile.loginWithHash(this.getSherlockActivity(), username, Profile.generatePasswordHash(password), this, 0, true);
            }
        }
    }

    @Override
    public void loginFeedback(int status, String message) {
        this.loginProgress.setVisibility(View.GONE);
        this.loginButton.setEnabled(true);

        switch (status) {
            case 0:
                Log.d("PROFILE", "Login: " + Profile.get().getUsername());
                // On success the host is closed; on every other status the form stays open for
                // another try.
                loginRegisterActivity.close();
                break;

            case -3:
                // Status -3 shows the request's own message when it is non-empty, else the
                // internal-error text.
                if (message.length() > 0) {
                    this.feedbackTV.setText(message);
                    break;
                }
                this.feedbackTV.setText(R.string.profile_fb_internal);
                break;

            case -2:
                this.feedbackTV.setText(R.string.profile_fb_network);
                break;

            default:
                this.feedbackTV.setText(R.string.profile_fb_internal);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewArguments(Bundle newArguments) {
        // Prefills only when both keys exist and onCreateView has already created the fields;
        // otherwise the arguments are ignored. The two links are then made invisible, so only the
        // login button stays usable.
        if (newArguments != null && newArguments.containsKey("username") && newArguments.containsKey("password") && this.usernameET != null && this.passwordET != null) {
            usernameET.setText(newArguments.getCharSequence("username"));
            passwordET.setText(newArguments.getCharSequence("password"));

            this.noAccount.setVisibility(View.INVISIBLE);
            this.forgotPassword.setVisibility(View.INVISIBLE);
        }
    }
}
