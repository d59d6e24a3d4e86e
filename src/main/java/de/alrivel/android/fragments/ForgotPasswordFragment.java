/*
 * Lets the user request a password reset for an email address. The submit button calls onClick,
 * which checks the trimmed address, locks the form and passes the address to
 * Profile.forgotPassword with this fragment as the listener. forgotPasswordFeedback then unlocks
 * the form and turns the status code into a dialog or a feedback text. The progress bar and the
 * submit button's enabled state are the shared state that marks a request in flight.
 */
package de.alrivel.android.fragments;

import android.content.DialogInterface;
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
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.entity.Profile;

public class ForgotPasswordFragment extends ArgumentFragment implements Profile.ForgotPasswordFeedbackListener, View.OnClickListener {
    private EditText email;
    private Button submit;
    private TextView feedback;
    private ProgressBar progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.forgot_password, container, false);

        this.email = (EditText) v.findViewById(R.id.forgotpw_email);
        this.submit = (Button) v.findViewById(R.id.forgotpw_submit);
        this.submit.setOnClickListener(this);
        this.feedback = (TextView) v.findViewById(R.id.forgotpw_feedback);
        this.progress = (ProgressBar) v.findViewById(R.id.forgotpw_progressbar);
        // Hidden at start; onClick shows it only while a request is out.
        this.progress.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void forgotPasswordFeedback(int status, String message) {
        // Undoes what onClick set up before branching, so every status leaves the button usable
        // again.
        this.progress.setVisibility(View.GONE);
        this.submit.setEnabled(true);

        switch (status) {
            case 0:
                // Status 0 shows the confirmation dialog for the trimmed address; the dialog
                // button's listener goes back to leave this screen.
                DialogBuilderFactory.showCustomDialog(DialogBuilderFactory.buildForgotPasswordDialog(this.getActivity(), this.email.getText().toString().trim(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ForgotPasswordFragment.this.getActivity().onBackPressed();
                    }
                }));
                Log.d("PROFILE", "Reset Password: " + this.email.getText().toString().trim());
                break;
            case -3:
                // A non-empty message from the request is shown as it is; an empty one falls back
                // to the internal-error text.
                if (message.length() > 0) {
                    this.feedback.setText(message);
                    break;
                }
                this.feedback.setText(R.string.profile_fb_internal);
                break;
            case -2:
                this.feedback.setText(R.string.profile_fb_network);
                break;
            default:
                this.feedback.setText(R.string.profile_fb_internal);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        String mail = this.email.getText().toString().trim();

        // A blank or whitespace-only entry stops here, before anything is locked or sent.
        if (mail.length() == 0) {
            this.feedback.setText(R.string.pw_fb_nomail);
            return;
        }

        this.submit.setEnabled(false);
        this.feedback.setText("");
        this.progress.setVisibility(View.VISIBLE);
        Profile.forgotPassword(getActivity(), mail, this);
    }

    @Override
    public void onNewArguments(Bundle newArguments) {
    }
}
