/*
 * Renders a full cart row: title, base price, total price, a nested list of sub items, and edit
 * and delete buttons that report to an OnCartItemModifyListener. It inflates its own cartitem_row
 * layout into its own private fields, separate from those of the simple holder it extends, and
 * every overridden method works on these fields. setData rebuilds the sub-item rows from the
 * item's children, while setColor styles only the sub rows that exist at that moment, so it has to
 * be called after setData for them to be coloured. The listener and the current item are read on
 * each button click.
 */
package de.alrivel.android.adapter.holder;

import static de.alrivel.entity.ShopConfig.ColorType.Button_Foreground;
import static de.alrivel.entity.ShopConfig.ColorType.CartItemSumButtons_Background;
import static de.alrivel.entity.ShopConfig.ColorType.CartItemSum_Background;
import static de.alrivel.entity.ShopConfig.ColorType.CartItemSum_Foreground;
import static de.alrivel.entity.ShopConfig.ColorType.CartItem_Background;
import static de.alrivel.entity.ShopConfig.ColorType.CartItem_Foreground;
import static de.alrivel.entity.ShopConfig.ColorType.CartSubItemPrice_Background;
import static de.alrivel.entity.ShopConfig.ColorType.CartSubItemPrice_Foreground;
import static de.alrivel.entity.ShopConfig.ColorType.CartSubItem_Foreground;
import static de.alrivel.entity.ShopConfig.ColorType.CartTop_Background;
import static de.alrivel.entity.ShopConfig.ColorType.TableRowEven_Background;
import static de.alrivel.entity.ShopConfig.ColorType.TableRowEven_Foreground;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.CartItem;
import de.alrivel.entity.ShopConfig;

import java.util.List;

public class CartItemListViewHolder extends CartItemListSimpleViewHolder implements View.OnClickListener {

    /**
     * Callback for the two row actions; edit fires at once, delete only after the user confirms.
     */
    public interface OnCartItemModifyListener {

        public void onCartItemDelete(CartItem item);

        public void onCartItemEdit(CartItem item);

    }

    private TextView        titleTextView;
    private TextView        priceTextView;
    private TextView priceOverallTextView;
    private View            context;
    private Button          editButton;
    private Button          deleteButton;
    private LinearLayout    extracontainer;
    private LinearLayout    buttoncontainer;

    /**
     * May stay null; clicks then do nothing and a confirmed delete is dropped.
     */
    private OnCartItemModifyListener onCartItemModifyListener;

    /**
     * Item last passed to setData; clicks act on it, so the actions follow the row when views are
     * recycled.
     */
    private CartItem data;

    public static final int LAYOUT = R.layout.cartitem_row;

    @Override
    public View initLayout(LayoutInflater inflater) {
        // The superclass initLayout is not called, so only this class's fields are set here.
        context                   = inflater.inflate(LAYOUT, null);
        titleTextView             = (TextView) context.findViewById(R.id.cartviewer_list_row_title);
        priceTextView             = (TextView) context.findViewById(R.id.cartviewer_list_row_price);
        priceOverallTextView      = (TextView) context.findViewById(R.id.cartviewer_list_row_price_overall);
        editButton                = (Button) context.findViewById(R.id.cartviewer_list_row_editbutton);
        deleteButton              = (Button) context.findViewById(R.id.cartviewer_list_row_deletebutton);
        extracontainer            = (LinearLayout) context.findViewById(R.id.cartviewer_list_row_extracontainer);
        buttoncontainer           = (LinearLayout) context.findViewById(R.id.cartviewer_list_row_buttoncontainer);
        // Both buttons report to this holder's onClick, which tells them apart by identity.
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        return context;

    }

    @Override
    public void setBackgroundColor(int color) {
        priceOverallTextView.setBackgroundColor(color);
    }

    @Override
    public void setForegroundColor(int color) {
        priceOverallTextView.setTextColor(color);
    }



    @Override
    public void setColor(ShopConfig config) {

        context.setBackgroundColor(config.getColor(CartTop_Background, TableRowEven_Background));

        //top row
        int bgColor = config.getColor(CartItem_Background, TableRowEven_Background);
        int fgColor = config.getColor(CartItem_Foreground, TableRowEven_Foreground);
        titleTextView.setBackgroundColor(bgColor);
        titleTextView.setTextColor(fgColor);
        // The base price copies the title's background drawable and colour list, so both cells of
        // the top row look the same.
        priceTextView.setBackgroundDrawable(titleTextView.getBackground());
        priceTextView.setTextColor(titleTextView.getTextColors());

        //bottom row
        priceOverallTextView.setBackgroundColor(config.getColor(CartItemSum_Background, TableRowEven_Background));
        priceOverallTextView.setTextColor(config.getColor(CartItemSum_Foreground, TableRowEven_Foreground));

        buttoncontainer.setBackgroundColor(config.getColor(CartItemSumButtons_Background, TableRowEven_Background));

        //deep extra row
        extracontainer.setBackgroundColor(config.getColor(CartItem_Background, TableRowEven_Background));
        if (!System.getProperty("schain").equals("")) {
            deleteButton.setTextColor(config.getColor(Button_Foreground, Color.WHITE));
            editButton.setTextColor(config.getColor(Button_Foreground, Color.WHITE));
        }

        // Styles each sub row added by setData, casting every child to RelativeLayout as inflated
        // in addCartItemChildsToContainer; title and row take the root's background drawable so
        // the sub rows blend into the card.
        for (int i = 0; i < extracontainer.getChildCount(); i++) {
            RelativeLayout l    = (RelativeLayout) extracontainer.getChildAt(i);
            TextView price      = (TextView) l.findViewById(R.id.cartitem_subitem_price);
            TextView title      = (TextView) l.findViewById(R.id.cartitem_subitem_title);
            price.setBackgroundColor(config.getColor(CartSubItemPrice_Background, TableRowEven_Background));
            price.setTextColor(config.getColor(CartSubItemPrice_Foreground, TableRowEven_Foreground));
            title.setTextColor(config.getColor(CartSubItem_Foreground, TableRowEven_Foreground));
            title.setBackgroundDrawable(context.getBackground());
            l.setBackgroundDrawable(context.getBackground());


        }
    }

    /**
     * Adds one row per child and then recurses into that child's own children, so all levels end
     * up flattened depth-first in the same container; an extra with its own sub-extra gives the
     * extra's row directly followed by the sub-extra's row.
     */
    private void addCartItemChildsToContainer(ViewGroup container, CartItem data) {
        List<CartItem> children = data.getChildren();
        if (children != null && children.size() > 0) {
            for (CartItem child : children) {
                // sub item layout
                RelativeLayout l = (RelativeLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.cartitem_subitem_row, null, false);
                TextView title = (TextView) l.findViewById(R.id.cartitem_subitem_title);
                TextView price = (TextView) l.findViewById(R.id.cartitem_subitem_price);
                // A count above one is prefixed, e.g. count 2 and name Cheese gives "+ 2x Cheese";
                // a count of 1 or less gives "+ Cheese".
                if (child.getCount() > 1) {
                    title.setText("+ " + child.getCount() + "x " + child.getName());
                } else {
                    title.setText("+ " + child.getName());
                }

                // The line price is the base price times the count, e.g. 150 and 2 give 300,
                // before formatting.
                price.setText(Utils.readablePriceString(child.getBasePrice() * child.getCount()));
                container.addView(l);
                addCartItemChildsToContainer(container, child);

            }

        }
    }

    @Override
    public void setData(BaseListAdapter<CartItem> adapter, CartItem data) {
        // Stored for onClick so the buttons act on the item currently shown.
        this.data = data;

        titleTextView.setText(data.getName());
        priceTextView.setText(data.getBasePriceReadable());
        priceOverallTextView.setText(data.getPriceReadable());
        // delete previous items to enforce redrawing
        extracontainer.removeAllViews();

        // Sub rows are rebuilt from scratch here and stay uncoloured until setColor runs again.
        addCartItemChildsToContainer(extracontainer, data);
        // Items that are not editable hide the edit button; the delete button is left as it is.
        editButton.setVisibility(data.isEditable()?View.VISIBLE:View.GONE);

        

    }

    @Override
    public void onClick(View v) {
        // Edit goes to the listener directly, without a dialog.
        if (v == editButton) {
            if (onCartItemModifyListener != null) {
                onCartItemModifyListener.onCartItemEdit(data);
            }
        } else if (v == deleteButton) {
            // Delete opens a non-cancelable confirmation titled with the item name; only the yes
            // button reaches the listener, while no just closes the dialog.
            AlertDialog.Builder b = new AlertDialog.Builder(context.getContext());
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setCancelable(false);
            b.setTitle(data.getName());
            b.setMessage(R.string.removecart_confirm);
            b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onCartItemModifyListener != null) {
                        onCartItemModifyListener.onCartItemDelete(data);
                    }
                }
            });
            b.setNegativeButton(R.string.no, null);
            DialogBuilderFactory.showCustomDialog(b);
        }

    }

    /**
     * May be set before or after initLayout, since the listener is only read during clicks.
     */
    public void setOnCartItemModifyListener(OnCartItemModifyListener onCartItemModifyListener) {
        this.onCartItemModifyListener = onCartItemModifyListener;
    }

}
