/*
 * Edits an existing delivery address or creates a new one in a form, then saves it through
 * AddressManager. Choosing a zip code from the autocomplete list fills the city and sets
 * deliveryArea. On save the fields are validated and sent to addAddress, and the result comes back
 * in addressCreateFeedback, which passes it to the hosting activity's AddressEditDoneListener.
 * onNewArguments picks edit or create mode and sets the loadAddress and cleanAddress flags, which
 * onResume then consumes. onNewArguments reads rootView, so onCreateView must have run first;
 * address and deliveryArea survive recreation through the saved-state bundle.
 */
package de.alrivel.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;

import de.alrivel.R;
import de.alrivel.android.activities.AddressActivity;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.adapter.ZipCodeCompletionArrayAdapter;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.android.utils.Utils;
import de.alrivel.android.views.AddressAutoCompleteTextView;
import de.alrivel.android.views.FocusableIcsSpinner;
import de.alrivel.android.views.HorizontalObservableScrollView;
import de.alrivel.android.views.NothingSelectedSpinnerAdapter;
import de.alrivel.android.views.ObservableScrollView;
import de.alrivel.android.views.ScrollViewListener;
import de.alrivel.entity.Address;
import de.alrivel.entity.AddressManager;
import de.alrivel.entity.DeliveryArea;

/**
 * Fragment for the address editing
 */
public class AddressEditFragment extends ArgumentFragment implements AdapterView.OnItemClickListener, IcsAdapterView.OnItemSelectedListener, AddressManager.AddressCreateFeedbackListener, AddressManager.AddressDeleteFeedbackListener, TextView.OnEditorActionListener, View.OnTouchListener, ScrollViewListener, View.OnClickListener {

    /**
     * Interface that must be implemented by an activity hosting this fragment in order to receive callback events
     */
    public interface AddressEditDoneListener {

        /**
         * This method is called when address editing is completed
         *
         * @param address the saved address
         */
        public void onAddressEditDone(Address address);
    }

    /**
     * Bundle key under which onSaveInstanceState stores deliveryArea and onCreateView reads it
     * back.
     */
    private static final String DELIVERY_AREA = "de.alrivel.android.fragments.AddressEditFragment.deliveryArea";

    /**
     * Bundle key under which onSaveInstanceState stores the edited address and onCreateView reads
     * it back.
     */
    private static final String ADDRESS = "de.alrivel.android.fragments.AddressEditFragment.address";

    private static String TAG = "Lifecycle";
    /**
     * Gender codes passed to addAddress. NO_SEX (0) also serves as spinner position 0 in
     * cleanFields, and the gender lookups below skip that row.
     */
    private static final int NO_SEX = 0;
    private static final int SEX_MALE = 1;
    private static final int SEX_FEMALE = 2;
    /**
     * Validation message for the first failing check in localCheck, which saveEdit shows in a
     * dialog.
     */
    private String msg;
    /**
     * Address being edited, or null when creating one; saveEdit sends its id, or -1 when null.
     */
    private Address address = null;
    private AddressAutoCompleteTextView zipcodeAutoComplete;
    private ZipCodeCompletionArrayAdapter adapter;
    private EditText firstNameET;
    private EditText lastNameET;
    private EditText streetET;
    private EditText streetNoET;
    private EditText companyET;
    private EditText departmentET;
    private EditText cityET;
    private EditText phoneAreaCodeET;
    private EditText phoneLocalNumberET;
    private EditText addressDetailsET;
    private Button saveButton;
    private FocusableIcsSpinner sexTV;
    private View rootView;
    private AddressEditDoneListener listener;
    /**
     * Area set by a zip-code pick or by fillFields; zipcodeComplete requires it, and saveEdit
     * sends its database id.
     */
    private DeliveryArea deliveryArea;
    private AddressManager addressManager;
    private ArrayAdapter<CharSequence> spinnerAdapter;
    /**
     * Set by onNewArguments when a different address arrives, so onResume refills the form once.
     */
    private boolean loadAddress;
    /**
     * Set by onNewArguments in create mode, so onResume runs checkAllFieldsAreEmpty once.
     */
    private boolean cleanAddress;
    private ProgressBar saveProgressBar;
    /**
     * Loading stub hidden in onCreateView and exposed through getProgressBar.
     */
    private ViewStub progressBar;

    private ObservableScrollView scrollView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here, with the activity named in the
        // exception message.
        try {
            listener = (AddressEditDoneListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddressEditDoneListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container; findViews and every later step read views
        // from this root.
        rootView = inflater.inflate(R.layout.address_edit, container, false);

        findViews();

        // Collapse main action bar
        if (getActivity() instanceof StartActivity) {
            FakeActionBarManager fabm = FakeActionBarManager.getInstance();
            fabm.animateToMinimizedState();
            fabm.forceDisplay();
        }

        // Must follow findViews, because it dereferences the field and button references.
        setBackgroundColors();

        progressBar.setVisibility(View.GONE);

        scrollView.setScrollViewListener(this);
        zipcodeAutoComplete.setOnItemClickListener(this);
        // The adapter was created in findViews; its entries are DeliveryArea items, which
        // onItemClick casts.
        zipcodeAutoComplete.setAdapter(adapter);
        zipcodeAutoComplete.setTextColor(Color.BLACK);
        // Wraps the gender adapter, so the form can start at position 0, the row the gender
        // lookups skip.
        sexTV.setAdapter(new NothingSelectedSpinnerAdapter(spinnerAdapter, R.layout.spinner_row_nothing_selected, getActivity()));

        // Focuses the spinner and hides the keyboard on touch; returning false lets the spinner
        // still handle the touch itself.
        sexTV.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sexTV.requestFocus();
                Utils.hideSoftKeyboard(getSherlockActivity());
                return false;
            }
        });

        // After recreation only address and deliveryArea are restored here; field text is left to
        // the views' own saved state.
        if (savedInstanceState != null) {
            address = savedInstanceState.getParcelable(ADDRESS);
            deliveryArea = savedInstanceState.getParcelable(DELIVERY_AREA);
        }

        addressManager = AddressManager.getInstance();

        sexTV.setOnItemSelectedListener(this);
        saveButton.setOnClickListener(this);

        // Notify the system to allow an options menu for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onScrollChanged(ObservableScrollView scroll, int x, int y, int oldx, int oldy) {

    }

    @Override
    public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
        // Clears the focus the touch listener requested once a gender has been picked.
        sexTV.clearFocus();
    }

    @Override
    public void onNothingSelected(IcsAdapterView<?> parent) {
    }

    /**
     * Looks up every view and builds both adapters; it must run before anything else touches these
     * fields.
     */
    private void findViews() {
        scrollView = (ObservableScrollView) rootView.findViewById(R.id.scrollView1);

        zipcodeAutoComplete = (AddressAutoCompleteTextView) rootView.findViewById(R.id.zipcode);
        adapter = new ZipCodeCompletionArrayAdapter(rootView.getContext());

        sexTV = (FocusableIcsSpinner) rootView.findViewById(R.id.sex);
        spinnerAdapter = ArrayAdapter.createFromResource(rootView.getContext(), R.array.sex_array, R.layout.simple_spinner_address_item);
        spinnerAdapter.setDropDownViewResource(R.layout.dropdown_selector_light_orange);
        firstNameET = (EditText) rootView.findViewById(R.id.firstname);
        lastNameET = (EditText) rootView.findViewById(R.id.lastname);
        companyET = (EditText) rootView.findViewById(R.id.company);
        departmentET = (EditText) rootView.findViewById(R.id.department);
        streetET = (EditText) rootView.findViewById(R.id.street);
        streetNoET = (EditText) rootView.findViewById(R.id.streetno);
        cityET = (EditText) rootView.findViewById(R.id.city);
        // City cannot be typed; it is filled only by onItemClick or fillFields.
        if (cityET != null)
            cityET.setFocusable(false);
        phoneAreaCodeET = (EditText) rootView.findViewById(R.id.phone_area_code);
        phoneLocalNumberET = (EditText) rootView.findViewById(R.id.phone_local_number);
        addressDetailsET = (EditText) rootView.findViewById(R.id.adr_details);
        saveButton = (Button) rootView.findViewById(R.id.button_save);
        progressBar = (ViewStub) rootView.findViewById(R.id.address_loadingStub);
        if (addressDetailsET != null) {
            addressDetailsET.setHorizontallyScrolling(false);
            addressDetailsET.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // Grows the details field to as many lines as its text currently wraps to.
            addressDetailsET.addTextChangedListener(new TextWatcher() {

                private int lineCount = 0;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {

                    // In case at the time we update the line count, text has been changed
                    // then we use post to force the change to be ok
                    addressDetailsET.post(new Runnable() {
                        public void run() {
                            lineCount = addressDetailsET.getLineCount();
                            addressDetailsET.setLines(lineCount);
                        }
                    });
                }

            });
        }
        saveProgressBar = (ProgressBar) rootView.findViewById(R.id.save_progressbar);
        // Hidden until saveEdit starts a request.
        saveProgressBar.setVisibility(View.GONE);
    }

    /**
     * Method which change the color of underline EditText-Fields and Buttons to shop theme color or skin color.
     */
    private void setBackgroundColors() {

        // Tinting happens only when the schain system property is non-empty.
        if (!(System.getProperty("schain").equals(""))) {
            int lineColor = getResources().getColor(R.color.text);
            // change shop underlines and button in color of the actual chosen shop
            if (getSherlockActivity() != null) {
                int currentColor = AddressActivity.getCurrentShopColor();
                lineColor = currentColor;
                saveButton.setBackgroundColor(lineColor);
            }

            // SRC_ATOP tints only the drawn pixels of each field background, which recolors its
            // underline.
            firstNameET.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_ATOP);
            lastNameET.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_ATOP);
            companyET.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_ATOP);
            departmentET.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_ATOP);
            streetET.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_ATOP);
            streetNoET.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_ATOP);
            cityET.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_ATOP);
            phoneAreaCodeET.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_ATOP);
            phoneLocalNumberET.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_ATOP);
            addressDetailsET.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_ATOP);
            zipcodeAutoComplete.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_ATOP);
            sexTV.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ADDRESS, address);
        outState.putParcelable(DELIVERY_AREA, deliveryArea);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // With no saved state this is a fresh view, so the form starts empty.
        if (savedInstanceState == null) {
            cleanFields();
        }
        super.onViewStateRestored(savedInstanceState);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Position -1 is ignored. Otherwise the picked area supplies both city and zip, the
        // dropdown closes, and focus moves on to the address details.
        if (position != -1) {
            deliveryArea = (DeliveryArea) parent.getAdapter().getItem(position);
            cityET.setText(deliveryArea.getCity());
            zipcodeAutoComplete.setText(deliveryArea.getZipcode());
            zipcodeAutoComplete.setTextColor(Color.BLACK);
            zipcodeAutoComplete.clearListSelection();
            zipcodeAutoComplete.dismissDropDown();
            zipcodeAutoComplete.clearFocus();
            cityET.setSelection(cityET.length());
            addressDetailsET.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {

        // Only the save button is handled here.
        if (v == saveButton) {
            saveEdit();
        }
    }

    /**
     * Method forcing zipcode selection from autocomplete list for closed cities
     *
     * @return true if a five digit zipcode is entered and a delivery area was selected
     */
    private Boolean zipcodeComplete() {
        // Needs exactly five digits plus a picked area. For example, "10115" with an area passes,
        // while "1011", "10115a" or a typed zip with no pick fail.
        if (!zipcodeAutoComplete.getText().toString().matches("^[0-9][0-9][0-9][0-9][0-9]$") || deliveryArea == null)
            return false;
        return true;
    }

    private Boolean localCheck() {
        // Checks run in a fixed order, and the first failure sets msg, focuses its field and
        // returns false. Company, department and details are optional.
        msg = "";
        if (sexTV.getItemAtPosition(sexTV.getSelectedItemPosition()) == null) {
            msg = "Bitte wählen Sie eine Anrede aus!";
            sexTV.requestFocus();
            return false;
        } else if (firstNameET.getText().toString().trim().equals("")) {
            msg = "Bitte geben Sie Ihren Vornamen ein!";
            firstNameET.requestFocus();
            return false;
        } else if (lastNameET.getText().toString().trim().equals("")) {
            msg = "Bitte geben Sie Ihren Nachnamen ein!";
            lastNameET.requestFocus();
            return false;
        } else if (streetET.getText().toString().trim().equals("")) {
            msg = "Bitte geben Sie Ihre Straße ein!";
            streetET.requestFocus();
            return false;
        } else if (streetNoET.getText().toString().trim().equals("")) {
            msg = "Bitte geben Sie Ihre Hausnummer an!";
            streetNoET.requestFocus();
            return false;
        } else if (!firstDigit(streetNoET.getText().toString().trim())) {
            msg = "Die Hausnummer muss mit einer Ziffer beginnen";
            streetNoET.requestFocus();
            return false;
        } else if (!zipcodeComplete()) {
            msg = "Bitte wählen Sie eine Postleitzahl aus!";
            zipcodeAutoComplete.requestFocus();
            return false;
        } else if (phoneAreaCodeET.getText().toString().trim().equals("")) {
            msg = "Bitte geben Sie Ihre Vorwahl ein!";
            phoneAreaCodeET.requestFocus();
            return false;
        } else if (phoneAreaCodeET.getText().toString().length() > 6) {
            msg = "Die Vorwahldarf aus maximal 6 Ziffern bestehen.";
            phoneAreaCodeET.requestFocus();
            return false;
        } else if (phoneLocalNumberET.getText().toString().trim().equals("")) {
            msg = "Bitte geben Sie Ihre Telefonnummer ein!";
            phoneLocalNumberET.requestFocus();
            return false;
        } else if (phoneLocalNumberET.getText().toString().trim().equals(phoneAreaCodeET.getText().toString().trim())) {
            msg = "Bitte eine korrekte Telefonnummer angeben!";
            phoneLocalNumberET.requestFocus();
            return false;
        }

        // Reached only after every check passed, with msg still empty, so this yields true.
        return (msg.equals("")) ? true : false;
    }

    /**
     * Method to check that first character of String is a number
     *
     * @param s string which have to be check
     * @return true if the first character is a digit
     */
    private boolean firstDigit(String s) {
        // Only index 0 is tested and later characters just advance the counter. The result equals
        // Character.isDigit of the first character, and an empty string gives false.
        boolean contains_digit = false;
        int i = 0;
        for (char c : s.toCharArray()) {
            if (i == 0) {
                contains_digit = Character.isDigit(c);
                if (contains_digit) {
                    return contains_digit;
                }
            }
            i++;
        }
        return contains_digit;
    }

    private void saveEdit() {
        // Values are read before validation. The gender code comes from the selected label, or
        // stays NO_SEX when the selected row has no item.
        int sex = NO_SEX;
        if (sexTV.getItemAtPosition(sexTV.getSelectedItemPosition()) != null) {
            sex = getGenderFromAdapterPosition(sexTV.getSelectedItemPosition());
        }

        String firstName = firstNameET.getText().toString();
        String lastName = lastNameET.getText().toString();
        String company = companyET.getText().toString();
        String department = departmentET.getText().toString();
        String street = streetET.getText().toString();
        String streetNo = streetNoET.getText().toString();
        String zipcode = zipcodeAutoComplete.getText().toString();
        String city = cityET.getText().toString();
        String phoneAreaCode = phoneAreaCodeET.getText().toString();
        // A leading plus becomes "00", so "+49" is sent as "0049". localCheck still sees the raw
        // field text.
        if (phoneAreaCode.startsWith("+")) {
            phoneAreaCode = "00" + phoneAreaCode.substring(1, phoneAreaCode.length());
        }
        String phoneLocalNumber = phoneLocalNumberET.getText().toString();
        String addressDetails = addressDetailsET.getText().toString();
        int addressId;
        // -1 is sent for a new address; otherwise the existing id is sent.
        if (address != null) {
            addressId = address.getAddressId();
        } else {
            addressId = -1;
        }
        Utils.hideSoftKeyboard(getSherlockActivity());

        // Sends only when valid and still attached, with this fragment as the callback. localCheck
        // has already ensured deliveryArea is non-null. The button stays disabled and the spinner
        // visible until addressCreateFeedback runs.
        if (localCheck()) {
            if (isAdded()) {
                addressManager.addAddress(getSherlockActivity().getBaseContext(), sex, firstName, lastName, company, department,
                        street, streetNo, zipcode, city, phoneAreaCode, phoneLocalNumber, addressDetails,
                        addressId, deliveryArea.getAreaDatabaseId(), this);
                saveProgressBar.setVisibility(View.VISIBLE);
                saveButton.setEnabled(false);
                saveButton.setBackgroundColor(getResources().getColor(R.color.button_disabled));
            }
        } else {
            // On failure a dialog shows the message that localCheck left in msg.
            AlertDialog.Builder b = DialogBuilderFactory.createAlertDialog(getView().getContext(), 0, android.R.string.ok, 0, null);
            b.setMessage(msg);
            DialogBuilderFactory.showCustomDialog(b);
        }

    }

    @Override
    public void addressCreateFeedback(int status, Address addr, String message) {
        if (status == 0) {
            // delete data
            if (getSherlockActivity() instanceof AddressActivity) {
                address = null;
                cleanFields();
            }
            listener.onAddressEditDone(addr);
        } else {
            if (getView() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
                builder.setMessage(message).setPositiveButton(android.R.string.ok, null);
                DialogBuilderFactory.showCustomDialog(builder);
                saveButton.setEnabled(true);
                saveButton.setBackgroundColor(getResources().getColor(R.color.button_orange));
                saveProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void addressDeleteFeedback(int status, String message) {
    }

    public View getProgressBar() {
        return progressBar;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loadAddress) {
            fillFields(address);
            loadAddress = false;
        }
        if (cleanAddress) {
            checkAllFieldsAreEmpty();
            cleanAddress = false;
        }
    }

    /**
     * Method that react for a new address or edit an existing address
     *
     * @param args arguments holding the address to edit, or no address for a new one
     */
    @Override
    public void onNewArguments(Bundle args) {
        // The local variable shadows the field. Arguments carry the address under "KEY_ADDRESS",
        // and missing arguments mean create mode.
        Address address = null;
        final TextView title = (TextView) rootView.findViewById(R.id.create_address);
        if (args != null) {
            address = args.getParcelable("KEY_ADDRESS");
        }
        if (address != null) {
            // The same address id as the one already shown is ignored, so current edits survive. A
            // different one is filled at once and again in onResume.
            if (this.address == null || (address.getAddressId() != this.address.getAddressId())) {
                this.address = address;
                title.setText(getResources().getString(R.string.address_edit));
                loadAddress = true;
                fillFields(this.address);
            }
        } else {
            this.address = null;
            title.setText(R.string.create_address);
            cleanAddress = true;
        }
    }

    /**
     * Clears the form, then copies every field from the address.
     */
    public void fillFields(Address address) {
        cleanFields();
        sexTV.setSelection(getGenderPositionInAdapter(address.getSex()));
        firstNameET.setText(address.getFirstName());
        lastNameET.setText(address.getLastName());
        streetET.setText(address.getStreet());
        streetNoET.setText(address.getStreetNo());
        companyET.setText(address.getCompany());
        departmentET.setText(address.getDepartment());

        // Only status "g" shows the stored zip. Otherwise the zip is emptied under a reselect hint
        // while deliveryArea is still copied, so zipcodeComplete fails until a new zip is picked.
        if (address.getDeliveryAreaStatus().equals("g")) {
            zipcodeAutoComplete.setText(address.getZipcode());
            zipcodeAutoComplete.setTextColor(Color.BLACK);
        } else {
            zipcodeAutoComplete.setHint(R.string.reselect);
            zipcodeAutoComplete.setText("");
        }
        cityET.setText(address.getCity());
        phoneAreaCodeET.setText(address.getPhoneAreaCode());
        phoneLocalNumberET.setText(address.getPhoneLocalNumber());
        addressDetailsET.setText(address.getAddressDetails());
        deliveryArea = address.getDeliveryArea();
    }

    /**
     * Resets the visible fields only; address and deliveryArea are left to the callers.
     */
    public void cleanFields() {
        sexTV.setSelection(NO_SEX);
        firstNameET.setText("");
        lastNameET.setText("");
        streetET.setText("");
        streetNoET.setText("");
        companyET.setText("");
        departmentET.setText("");
        zipcodeAutoComplete.setHint(R.string.hint_empty_zip);
        zipcodeAutoComplete.setText("");
        cityET.setText("");
        phoneAreaCodeET.setText("");
        phoneLocalNumberET.setText("");
        addressDetailsET.setText("");
    }

    /**
     * Acts only when the spinner is at position 0 and every text field is blank after trimming. It
     * then also drops the edited address and area.
     */
    public void checkAllFieldsAreEmpty() {

        if (sexTV.getSelectedItemPosition() == 0
                && firstNameET.getText().toString().trim().equals("")
                && lastNameET.getText().toString().trim().equals("")
                && streetET.getText().toString().trim().equals("")
                && streetNoET.getText().toString().trim().equals("")
                && companyET.getText().toString().trim().equals("")
                && departmentET.getText().toString().trim().equals("")
                && zipcodeAutoComplete.getText().toString().trim().equals("")
                && cityET.getText().toString().trim().equals("")
                && phoneAreaCodeET.getText().toString().trim().equals("")
                && phoneLocalNumberET.getText().toString().trim().equals("")
                && addressDetailsET.getText().toString().trim().equals("")) {
            deliveryArea = null;
            address = null;
            cleanFields();
        }
    }

    /**
     * Builds a fresh copy of the spinner's adapter pair and maps code 1 or 2 to its label, with
     * any other code mapping to the address_sex label. It scans from position 1 for that label and
     * returns the last match, or -1. For example, code 2 returns the position of the address_sex_f
     * label.
     */
    public int getGenderPositionInAdapter(int sex) {
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(rootView.getContext(), R.array.sex_array, R.layout.simple_spinner_address_item);
        NothingSelectedSpinnerAdapter nssAdapter = new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_row_nothing_selected, getActivity());
        String sexString = getResources().getString(R.string.address_sex);
        if (sex == 1) {
            sexString = getResources().getString(R.string.address_sex_m);
        } else if (sex == 2) {
            sexString = getResources().getString(R.string.address_sex_f);
        }

        int gender = -1;
        for (int i = 1; i < nssAdapter.getCount(); i++) {
            if (nssAdapter.getItem(i).toString().equals(sexString)) {
                gender = i;
            }
        }
        return gender;
    }

    /**
     * Inverse lookup: the label at the position is compared with the male and female labels, and
     * anything else gives NO_SEX.
     */
    public int getGenderFromAdapterPosition(int position) {
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(rootView.getContext(), R.array.sex_array, R.layout.simple_spinner_address_item);
        NothingSelectedSpinnerAdapter nssAdapter = new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_row_nothing_selected, getActivity());
        String masc = getResources().getString(R.string.address_sex_m);
        String fem = getResources().getString(R.string.address_sex_f);
        String selection = nssAdapter.getItem(position).toString();

        return (selection.equals(masc)) ? SEX_MALE : (selection.equals(fem)) ? SEX_FEMALE : NO_SEX;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns false, leaving the editor action to default handling.
        return false;
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        // Returns false, so the touch is not consumed.
        return false;
    }

    @Override
    public void onScrollChanged(HorizontalObservableScrollView scrollView, int x, int y,
                                int oldx, int oldy) {

    }
}
