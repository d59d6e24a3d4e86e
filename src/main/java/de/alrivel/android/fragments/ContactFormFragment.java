/*
 * Shows a contact form whose address field is pre-filled from the logged-in profile, checks the
 * address and message locally, and posts them as feedback over a secure request. onCreateView
 * binds the views and wires the send button to sendForm. sendForm either shows a toast for the
 * first failing check or shows the progress bar and starts the asynchronous request. The request's
 * callbacks report the outcome in a dialog, and on success confirming the dialog navigates back
 * through the hosting StartActivity.
 */
package de.alrivel.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.entity.JsonDataObject;
import de.alrivel.entity.Profile;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ContactFormFragment extends ArgumentFragment {

	/** Pattern which determines the form of an email-address. */
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	private View rootView;
	private EditText mailAddressText;
	private EditText messageText;
	private Button sendButton;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.contact_form, container, false);

		FakeActionBarManager fakeActionBarManager = FakeActionBarManager.getInstance();

		mailAddressText = (EditText) rootView.findViewById(R.id.contact_form_mail);
		messageText = (EditText) rootView.findViewById(R.id.contact_form_text);
		sendButton = (Button) rootView.findViewById(R.id.contact_form_send);
		progressBar = (ProgressBar) rootView.findViewById(R.id.contact_form_progress);

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendForm();
			}
		});

		// Only a logged-in user has a profile address to offer; otherwise the field keeps its
		// inflated content.
		if(Profile.isLoggedIn())
			mailAddressText.setText(Profile.get().getEmail());

		// Collapses the shared fake action bar and forces it to show while the form is displayed.
		fakeActionBarManager.animateToMinimizedState();
		fakeActionBarManager.forceDisplay();
		return rootView;
	}

	@Override
	public void onNewArguments(Bundle arguments) {
		// Do nothing
	}

	private void sendForm() {
		final String sender = mailAddressText.getText().toString();
		final String text = messageText.getText().toString();

		// Checks run in order and only the first failure is reported: a missing address, then an
		// address not matching the pattern, then a message shorter than 10 characters, so a
		// nine-character text is rejected.
		String error = null;
		if (sender == null || sender.length() == 0)
			error = "Bitte geben Sie eine E-Mail-Adresse an.";
		else if (!EMAIL_ADDRESS_PATTERN.matcher(sender).matches())
			error = "Bitte geben Sie eine g\u00fcltige E-Mail-Adresse an.";
		else if (text == null || text.length() < 10)
			error = "Bitte geben Sie Ihre Nachricht ein.";

		if (error != null)
			Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
		else {
			progressBar.setVisibility(View.VISIBLE);

			NetworkManager.createInstance(this.getActivity()).startAsyncNetworkRequest(new NetworkRequest() {

				@Override
				public boolean secureConnection() {
					return true;
				}

				@Override
				public String getRequestDestination() {
					return "feedback";
				}

				@Override
				public List<? extends NameValuePair> getPayload() {
					// The JSON with "email" and "comment" is wrapped as a single "data" form
					// field; if building it throws, the error is logged and null is returned as
					// the payload.
					List<? extends NameValuePair> data = null;
					try {
						JSONObject json = new JSONObject();
						json.put("email", sender);
						json.put("comment", text);

						data = Arrays.asList(new BasicNameValuePair[] {
							new BasicNameValuePair("data", JsonDataObject.asJsonString(json))
						});
					}
					catch (Exception ex) {
						Log.e("NetworkManager", "Error preparing payload: " + ex.toString());
					}

					return data;
				}

				@Override
				public void requestFailed(Exception exception) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ContactFormFragment.this.getActivity());
					dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
					dialogBuilder.setCancelable(true);
					dialogBuilder.setTitle(R.string.error);
					dialogBuilder.setPositiveButton(android.R.string.ok, null);
					dialogBuilder.setMessage(R.string.your_message_sent_fail);
					DialogBuilderFactory.showCustomDialog(dialogBuilder);
					// Hides the progress bar that was shown when sending started.
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void plainTextRequestCompleted(String response) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ContactFormFragment.this.getActivity());
					dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
					// The dialog cannot be cancelled, so the user must press OK, which casts the
					// host to StartActivity and navigates back, leaving the form.
					dialogBuilder.setCancelable(false);

					dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							StartActivity activity = (StartActivity) ContactFormFragment.this.getActivity();
							activity.onBackPressed();
						}
					});

					dialogBuilder.setMessage(R.string.your_message_sent);
					DialogBuilderFactory.showCustomDialog(dialogBuilder);
				}
			});
		}
	}
}
