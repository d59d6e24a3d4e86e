/*
 * Shows the user's vouchers in a table with a total of remaining value, and redeems codes typed
 * into a field. onCreateView puts a header row and a sum row into the table and asks Profile to
 * load the vouchers. Profile answers through listVoucherFeedback, which makes reloadList rebuild
 * the rows between header and sum from Profile's list. A button press sends the code for
 * verification, and onVerificationResult shows the outcome and reloads after a success. A
 * completed login, reported while the fragment listens between onStart and onPause, also triggers
 * a reload, and isDestroyed keeps late callbacks away from the views.
 */
package de.alrivel.android.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.PaymentMethod;
import de.alrivel.entity.Profile;
import de.alrivel.entity.Voucher;

import java.util.List;

public class StartVouchersFragment extends ArgumentFragment implements
        View.OnClickListener, Profile.VoucherVerificationListener, Profile.ProfileStateListener, Profile.VoucherListListener {

    private TableLayout table;
    private EditText editText;
    private Button button;
    private TextView textViewSum;
    private ProgressBar voucherProgress;

    private View rootView;
    private boolean isDestroyed;
    /**
     * Kept from onCreateView because the row layouts are inflated later, inside reloadList.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        FakeActionBarManager fabm = FakeActionBarManager.getInstance();
        rootView = inflater.inflate(R.layout.start_vouchers, container, false);
        table = (TableLayout) rootView.findViewById(R.id.start_vouchers_table);
        editText = (EditText) rootView.findViewById(R.id.start_vouchers_edit_text);
        button = (Button) rootView.findViewById(R.id.start_vouchers_button);
        button.setOnClickListener(this);

        voucherProgress = (ProgressBar) rootView.findViewById(R.id.start_vouchers_progressbar);
        voucherProgress.setVisibility(View.GONE);

        // These two rows stay the first and last children of the table; reloadList inserts and
        // removes only between them.
        inflater.inflate(R.layout.start_vouchers_row_title, table, true);
        inflater.inflate(R.layout.start_vouchers_row_sum, table, true);

        textViewSum = (TextView) table.findViewById(R.id.start_vouchers_sum);

        loadVoucherList();

        fabm.animateToMinimizedState();
        fabm.forceDisplay();

        return rootView;
    }

    private void loadVoucherList() {
        Profile.get().loadVouchers(this, 0);
    }

    /**
     * Synchronized so that two calls on this fragment cannot interleave their rebuilds of the
     * table.
     */
    synchronized private void reloadList() {
        if (isDestroyed) {
            // This Fragment has been destroyed and its views can't be modified anymore
            return;
        }

        List<Voucher> voucherList = Profile.get().getVoucherList();
        // Fewer than two children means the header or sum row is gone, which the index arithmetic
        // below depends on, so it fails loudly.
        if (table.getChildCount() < 2) {
            throw new IllegalStateException("Table "+table.hashCode()+" has "+table.getChildCount()+" children, needs at least 2.");
        }

        // Destroy all elements except the first (header) and the last (total)
        while (table.getChildCount() > 2) {
            // Each removal shifts the next row into index 1; e.g. header, three vouchers and sum
            // (5 children) take three removals.
            table.removeViewAt(1);
        }

        int valueSum = 0;
        // With no vouchers a single placeholder row is shown whose text depends on the login
        // state; in any other state it keeps the layout's own text, and the total reads zero.
        if (voucherList == null || voucherList.isEmpty()) {
            View emptyView = inflater.inflate(R.layout.start_vouchers_row_empty,
                    table, false);
            TextView emptyText = (TextView) emptyView
                    .findViewById(R.id.start_vouchers_empty_text);

            if (Profile.getState() == Profile.ProfileState.LOGIN_COMPLETED) {
                emptyText.setText(R.string.start_vouchers_none_redeemed);
            }
            if (Profile.getState() == Profile.ProfileState.LOGIN_PENDING) {
                emptyText.setText(R.string.start_vouchers_login_pending);
            }
            if (Profile.getState() == Profile.ProfileState.LOGGED_OUT) {
                emptyText.setText(R.string.start_vouchers_logged_out);
            }

            table.addView(emptyView, 1);
        } else {
            int index = 0;
            for (Voucher voucher : voucherList) {
                View view = inflater.inflate(R.layout.start_vouchers_row, table, false);
                int residualValue = voucher.getRemainingValue();
                valueSum += residualValue;

                String validBefore = voucher.getValidUntil();
                // A missing, empty or "0" expiry is shown as unlimited.
                if (validBefore == null || validBefore.equals("0") || TextUtils.isEmpty(validBefore)) {
                    validBefore = getResources().getString(R.string.start_vouchers_unlimited);
                }

                setTextIfPresent(view, R.id.start_vouchers_column_title, voucher.getName());
                setTextIfPresent(view, R.id.start_vouchers_column_validity, validBefore);
                setTextIfPresent(view, R.id.start_vouchers_column_value, Utils.readablePriceString(voucher.getOriginalValue()));
                setTextIfPresent(view, R.id.start_vouchers_column_residual_value, Utils.readablePriceString(residualValue));


                // Inserting at index+1 places rows after the header in list order, always ahead of
                // the sum row.
                table.addView(view, (index++) + 1);

            }
        }
        textViewSum.setText(Utils.readablePriceString(valueSum));
    }

    /**
     * Skips ids a row layout does not contain instead of failing.
     */
    private void setTextIfPresent(View container, int id, String text) {
        TextView textView = (TextView) container.findViewById(id);
        if (textView != null) {
            textView.setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        String code = editText.getText().toString().trim();
        // Blank or whitespace-only input is ignored; otherwise the button stays disabled and the
        // spinner shows until onVerificationResult arrives.
        if (code.length() > 0) {
            button.setEnabled(false);
            button.setBackgroundColor(getResources().getColor(R.color.button_disabled));
            voucherProgress.setVisibility(View.VISIBLE);
            Profile.get().verifyVoucher(null, null, code, this);
        }
    }

    @Override
    public void onVerificationResult(PaymentMethod paymentMethod, String code, boolean verified, String message) {
        if (isDestroyed) {
            // This Fragment has been destroyed and its views can't be modified anymore
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.start_vouchers);
        voucherProgress.setVisibility(View.GONE);
        button.setEnabled(true);
        button.setBackgroundColor(getResources().getColor(R.color.button_orange));
        // A non-blank message wins over the verified flag; only a success without a message clears
        // the field and reloads the list.
        if (message != null && !TextUtils.isEmpty(message.trim())) {
            builder.setMessage(message);
        } else if (verified) {
            builder.setMessage(R.string.start_vouchers_redeem_success);
            editText.setText("");
            loadVoucherList();
        } else {
            builder.setMessage(R.string.start_vouchers_redeem_error);
        }

        builder.setNeutralButton(android.R.string.ok, null);
        DialogBuilderFactory.showCustomDialog(builder);
    }

    @Override
    public void onNewArguments(Bundle args) {
    }

    @Override
    public void onStart() {
        super.onStart();
        Profile.addProfileStateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Profile.removeProfileStateListener(this);
    }

    @Override
    public void onProfileStateChanged(Profile.ProfileState oldState, Profile.ProfileState newState) {
        // Only a change into a completed login reloads; other state changes leave the table as it
        // is.
        if (newState== Profile.ProfileState.LOGIN_COMPLETED) {
            loadVoucherList();
        }
    }

    /**
     * The code and message are not used; every answer leads to a full rebuild from Profile's
     * stored list.
     */
    @Override
    public void listVoucherFeedback(int code, String message) {
        // Called when the asynchronously loaded voucher list is available
        reloadList();
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that a load finishing later skips reloadList, and a
        // verification finishing later skips its dialog.
        isDestroyed = true;
        super.onDestroy();
    }

}
