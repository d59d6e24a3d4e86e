/*
 * Drives the registration form. onClick sends every tap to one handler: the check-box rows toggle
 * their boxes, the terms text switches the activity to its terms state, and the button validates
 * the fields. Validation stops at the first failing check, in this order: all fields filled,
 * passwords equal, terms accepted. On a pass it disables the button, shows progress and calls
 * Profile.register with this fragment as listener. registerFeedback restores the button and, for
 * status 0, shows a success dialog that clears the back stack and opens the login fragment with
 * the entered credentials. For status 0 and -3 it then reads the message as JSON and shows an
 * error dialog that marks the field matching the error code.
 */
package de.alrivel.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.alrivel.R;
import de.alrivel.android.activities.LoginRegisterActivity;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.PasswordFontfaceWatcher;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.Profile;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class RegisterFragment extends SherlockFragment implements View.OnClickListener, Profile.RegisterFeedbackListener {

	/**
	 * Set in onAttach by a cast, so hosting this fragment in any other activity throws
	 * ClassCastException.
	 */
	private LoginRegisterActivity loginRegisterActivity;
	
	private Button registerButton;
	private ProgressBar registerProgress;
	private EditText usernameET;
	private EditText emailET;
	private EditText passwordET;
	private EditText passwordConfirmET;
	private CheckBox agbCB;
	private CheckBox newsletterCB;
	private LinearLayout agbCBwrapper;
	private LinearLayout newsletterCBwrapper;
	private TextView feedbackTV;
	private TextView agbTV;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.register,container,false);

		registerButton=(Button)v.findViewById(R.id.register_button);
		registerButton.setOnClickListener(this);
		// The upper-case label is applied only when the helper returns non-null; otherwise the
		// layout's text stays.
		String upperCaseResourceString = Utils.getUpperCaseResourceString(R.string.profile_register);
		if (upperCaseResourceString != null) {
			registerButton.setText(upperCaseResourceString);
		}
		registerProgress=(ProgressBar)v.findViewById(R.id.register_progressbar);
		registerProgress.setVisibility(View.GONE);
		usernameET=(EditText)v.findViewById(R.id.register_username);
		emailET=(EditText)v.findViewById(R.id.register_email);
		passwordET=(EditText)v.findViewById(R.id.register_password);
		passwordET.setTypeface(usernameET.getTypeface());
		PasswordFontfaceWatcher.register(passwordET);
		passwordConfirmET=(EditText)v.findViewById(R.id.register_password_confirm);
		passwordConfirmET.setTypeface(usernameET.getTypeface());
		PasswordFontfaceWatcher.register(passwordConfirmET);
		
		agbCB=(CheckBox)v.findViewById(R.id.register_check_agb);
		agbCBwrapper=(LinearLayout)v.findViewById(R.id.register_check_wrapper_agb);
		// The wrapper rows take the clicks and toggle their boxes, so tapping the label also
		// toggles.
		agbCBwrapper.setOnClickListener(this);
		newsletterCB=(CheckBox)v.findViewById(R.id.register_check_newsletter);
		// The newsletter box starts checked; the terms box starts unchecked.
		newsletterCB.setChecked(true);
		newsletterCBwrapper=(LinearLayout)v.findViewById(R.id.register_check_wrapper_newsletter);
		newsletterCBwrapper.setOnClickListener(this);
		feedbackTV=(TextView)v.findViewById(R.id.register_feedback);
		agbTV=(TextView)v.findViewById(R.id.register_agb);
		agbTV.setOnClickListener(this);
		
		if (loginRegisterActivity != null) {
		}
		return v;
	}
	

	@Override
	public void onAttach(Activity activity) {
		// Stored before the superclass call, so the field is set for all later callbacks.
		loginRegisterActivity = (LoginRegisterActivity)activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onClick(View v) {
		// Separate ifs are enough, because a view matches at most one field.
		if (v==registerButton) performClickRegister();
		if (v==newsletterCBwrapper) newsletterCB.toggle();
		if (v==agbCBwrapper) agbCB.toggle();
		if (v==agbTV) performClickAGB();
	}

	private void performClickAGB() {
		Utils.hideSoftKeyboard(getActivity());
		loginRegisterActivity.setState(LoginRegisterActivity.LoginRegisterActivityState.SHOW_AGB, true);
	}

	private void performClickRegister() {
		String username=usernameET.getText().toString();
		String email=emailET.getText().toString();
		String password=passwordET.getText().toString();
		String passwordConfirm=passwordConfirmET.getText().toString();
		boolean newsletter=newsletterCB.isChecked(); 
		
		// Clears the message from any earlier attempt before validating again.
		feedbackTV.setText("");
		
		// Validate Fields
		if (username.trim().length()==0 || email.trim().length()==0 || password.trim().length()==0 || passwordConfirm.trim().length()==0) {
			// Fields are trimmed only for this emptiness test, so whitespace-only input counts as
			// empty. The equality check below compares the untrimmed text, so "abc " and "abc" do
			// not match.
			feedbackTV.setText(R.string.profile_fb_fillall);
		}
		else {
			// check if pass matches
			if (!password.equals(passwordConfirm)) {
				feedbackTV.setText(R.string.profile_fb_passmatch);
			}
			else {
				// check if agb checked
				if (!agbCB.isChecked()) {
					feedbackTV.setText(R.string.profile_fb_agb);
				}
				else {
					// Disabling the button blocks a second request until registerFeedback enables
					// it again.
					registerButton.setEnabled(false);
					feedbackTV.setText("");
					registerProgress.setVisibility(View.VISIBLE);
					
					// The result comes back through registerFeedback on this fragment.
					Profile.register(getSherlockActivity(), username, email, password, newsletter, this);
				}
			}
		}
	}

	@Override
	public void registerFeedback(int status,String message) {
		// The button and progress bar are restored for every status.
		registerButton.setEnabled(true);
		registerProgress.setVisibility(View.GONE);
		// Statuses other than 0 and -3 go to default, which does nothing beyond the restore above.
		switch(status){
		case 0:
			// registrierung erfolgreich
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setTitle("Registrierung erfolgreich");
			builder.setMessage(R.string.profile_waitforconfirmation);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// read out login data
					String username=usernameET.getText().toString();
					String password=passwordET.getText().toString();
					
					// store login data in bundle
					Bundle bundle= new Bundle();
					bundle.putString("username", username);
					bundle.putString("password", password);
					
					// clear backstack, otherwise user could be sent back to register page
					FragmentManager fm=loginRegisterActivity.getSupportFragmentManager();
					
					// popBackStack is asynchronous, so the count does not drop during the loop;
					// one pop is queued for each entry present at the start.
					for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
					    fm.popBackStack();
					}
					
					// present login fragment and pass bundle 
					loginRegisterActivity.switchToFragment(LoginRegisterActivity.LoginRegisterActivityState.LOGIN.toString(), LoginFragment.class, bundle, false);
				}
			});
			DialogBuilderFactory.showCustomDialog(builder);
			// falls through
		case -3:
			// Serverseitiger Fehler bei der Registrierung
			if (message!=null){
				try {
					JSONObject obj=new JSONObject(message);
					
					final String description=obj.optString("description");
					final int errorcode=obj.optInt("code");
					
					showErrorAlertDialog(description, errorcode);

					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			break;
		default:
			break;
		}
	}


	private void showErrorAlertDialog(final String description, final int errorcode) {
		AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setTitle("Fehler bei der Registrierung");
		b.setMessage(description);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// username errors
				if (errorcode>=100&&errorcode<104){
					usernameET.requestFocus();
					usernameET.setError(description);
				}
				// email errors
				else if (errorcode>=200&&errorcode<=206){
					emailET.requestFocus();
					emailET.setError(description);
				}

				// password errors
				else if (errorcode>303&&errorcode<=403){
					passwordET.requestFocus();
					passwordET.setError(description);
					passwordConfirmET.getText().clear();
				}
				
				// The dialog is dismissed after any field has been marked.
				dialog.dismiss();
			}
		});
		DialogBuilderFactory.showCustomDialog(b);	
	}


}
