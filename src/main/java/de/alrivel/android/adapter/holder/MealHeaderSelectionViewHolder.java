/*
 * Shows a selection's name as a section header in a list. initLayout inflates the
 * mealsectionheader layout and caches its title, price and left image views, which setData and the
 * protected getters used by subclasses rely on. setData puts a styled newline in front of every
 * header except the adapter's first item, spacing the sections apart, and then sets the big text
 * appearance on the title.
 */
package de.alrivel.android.adapter.holder;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.Selection;

public class MealHeaderSelectionViewHolder implements ViewHolder<Selection> {

    private TextView    titleTextView;
    private TextView    priceTextView;
    private ImageView   leftImageView;
    private View        context;

    @Override
    public View initLayout(LayoutInflater inflater) {
        context             = inflater.inflate(R.layout.mealsectionheader, null);
        titleTextView       = (TextView) context.findViewById(R.id.mealsectionheader_title);
        priceTextView       = (TextView) context.findViewById(R.id.mealsectionheader_price);
        leftImageView       = (ImageView) context.findViewById(R.id.mealsectionheader_leftimage);
        return context;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Guarded so the call is ignored before initLayout has inflated the view.
        if (context != null) {
            context.setBackgroundColor(color);
        }
    }

    @Override
    public void setForegroundColor(int color) {
        titleTextView.setTextColor(color);
    }

    @Override
    public void setData(BaseListAdapter<Selection> adapter, Selection data) {
        // The header at position 0 gets no leading gap.
        if (adapter.getItemPosition(data) == 0) {
            titleTextView.setText(Utils.superScriptedHtmlString(data.getName()));
        } else {
            // Later headers start with a newline whose span uses a very small style, so the gap
            // above them stays compact.
            String space = "\n";
            SpannableString spannablecontent = new SpannableString(space+Utils.superScriptedHtmlString(data.getName()));
            spannablecontent.setSpan(new TextAppearanceSpan(getContextView().getContext(), R.style.PizzaText_DefaultNormalVerySmall), 0, space.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleTextView.setText(spannablecontent);
        }
        // Applied on every call, so the title's base style is the same whatever the data.
        titleTextView.setTextAppearance(context.getContext(), R.style.PizzaText_DefaultNormalBig);

    }

    /**
     * Accessors let subclasses reuse the inflated views without repeating the lookups.
     */
    protected TextView getTitleTextView() {
        return titleTextView;
    }
    protected ImageView getLeftImageView() {
        return leftImageView;
    }
    protected TextView getPriceTextView() {
        return priceTextView;
    }
    protected View getContextView() {
        return context;
    }

}
