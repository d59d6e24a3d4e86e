/*
 * Shows a form for suggesting a delivery service (name, local phone number, town, area code),
 * checks that the fields are filled and sends them to the server as one JSON string. onCreateView
 * inflates the layout, keeps the four inputs and the send button in fields, and wires the button
 * to sendForm. sendForm reads those fields when the button is clicked, so it relies on
 * onCreateView having run first. When the request completes, the callback leaves the form and
 * shows a confirmation toast; when it fails, it shows the no-network dialog.
 */
package de.alrivel.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.alrivel.R;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.JsonDataObject;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONStringer;

public class ShopSuggestFragment extends ArgumentFragment
{

    /**
     * These view references stay null until onCreateView sets them.
     */
    private EditText  nameEditText       = null;
    private EditText  phoneEditText      = null;
    private EditText  townEditText       = null;
    private EditText  areacodeEditText   = null;
    private Button    sendButton         = null;

    public ShopSuggestFragment()
    {
        super();
    }

    /**
     * This form reads no arguments, so new ones change nothing.
     */
    @Override
    public void onNewArguments(Bundle args)
    {

    }

    @Override
    @SuppressLint("DefaultLocale")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.shop_suggest, container, false);
        FakeActionBarManager fabm = FakeActionBarManager.getInstance();

        nameEditText = (EditText) v.findViewById(R.id.shop_suggest_edit_name);
        phoneEditText = (EditText) v.findViewById(R.id.shop_suggest_edit_phone);
        townEditText = (EditText) v.findViewById(R.id.shop_suggest_edit_town);
        areacodeEditText = (EditText) v.findViewById(R.id.shop_suggest_edit_areacode);
        sendButton = (Button) v.findViewById(R.id.shop_suggest_send);
        sendButton.setText(Utils.getUpperCaseResourceString(R.string.send));
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendForm();
            }
        });

        // Minimizes the shared fake action bar and forces it visible, the same two calls the help
        // screens make.
        fabm.animateToMinimizedState();
        fabm.forceDisplay();

        return v;
    }
    
    private void sendForm()
    {
        try
        {
            JSONStringer json = new JSONStringer();
            
            // getText().toString() yields an empty string for an empty field, so the length checks
            // below are what catch blank input.
            final String name = nameEditText.getText().toString();
            final String phone = phoneEditText.getText().toString();
            final String town = townEditText.getText().toString();
            final String area = areacodeEditText.getText().toString();
            
            String error = null;
            
            // The checks run in form order and stop at the first empty field, so one message shows
            // at a time; with name and town both empty, only the name message appears.
            if(name == null || name.length() < 1)
            {
                error ="Bitte tragen Sie einen Lieferdienstnamen ein.";
            }
            else if(phone == null || phone.length() < 1)
            {
                error ="Bitte tragen Sie die Telefonnummer des Lieferdienstes ein.";
            }
            else if(town == null || town.length() < 1)
            {
                error ="Bitte tragen Sie den Ort des Lieferdienstes ein.";
            }
            else if(area == null || area.length() < 1)
            {
                error ="Bitte tragen Sie die Vorwahl des Lieferdienstes ein.";
            }
            
            if(error != null)
            {
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
            else
            {           
                // Phone and area code go into separate keys even though the form collects them as
                // two inputs, and the town is sent under the key city.
                json.object();
                json.key("storename").value(name);
                json.key("phone_local_number").value(phone);
                json.key("phone_area_code").value(area);
                json.key("city").value(town);
                json.endObject();
    
                // The finished JSON becomes one string that is captured by the request below as
                // its only payload.
                final String jsonServer = JsonDataObject.asJsonString(json);
                
                // The request runs asynchronously, so its callbacks may arrive after the user has
                // left this screen.
                NetworkManager.createInstance(getActivity()).startAsyncNetworkRequest(new NetworkRequest()
                {
                    @Override
                    public String getRequestDestination()
                    {
                        return "suggest_store";
                    }                   
                    
                    @Override
                    public List<NameValuePair> getPayload()
                    {
                        final List<NameValuePair> nvp = new LinkedList<NameValuePair>();
                        // The whole JSON travels as a single form parameter named data.
                        nvp.add(new BasicNameValuePair("data", jsonServer));
                        return nvp;
                    }
    
                    @Override
                    public void plainTextRequestCompleted(String data)
                    {
                        // The fragment may have been detached while the request was running
                        if (isAdded() && isVisible() && getActivity() != null)
                        {
                            // Leaves the form the same way the back key would, then confirms the
                            // submission with a toast on the still-attached activity.
                            getActivity().onBackPressed();
                            
                            Toast.makeText(getActivity(), "Ihre Empfehlung wurde übermittelt.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                    @Override
                    public void requestFailed(Exception reason)
                    {
                        // The fragment may have been detached while the request was running
                        if (isAdded() && isVisible() && getActivity() != null)
                        {
                            // The shared no-network dialog covers every failure reason; the
                            // exception itself is not shown.
                            DialogBuilderFactory.showNoNetworkDialog(getActivity());
                        }                       
                    }
                });
            }
    
        }
        catch (Exception e)
        {
            // Any exception while reading the fields, building the JSON or starting the request
            // ends here with a generic toast saying the form could not be sent.
            Toast.makeText(getActivity(), "Das Formular konnte nicht abgeschickt werden.", Toast.LENGTH_SHORT).show();
        }


        /*
         * { "storename": "Grieche" "phone_area_code": "02642" "phone_local_number": "123456" "city": "Metternich" }
         */
    }
}
