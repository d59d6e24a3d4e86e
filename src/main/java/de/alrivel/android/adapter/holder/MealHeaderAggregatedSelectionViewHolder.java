/*
 * Turns a selection into a section header that sums up what has been picked. A selection with a
 * prompt shows just that prompt with the left image and no price. Otherwise the title is the
 * selection name followed by the chosen items in a smaller style, and a price appears only when
 * items are chosen and the selection price is non-zero. The views come from the parent holder's
 * getters, so the parent's initLayout must have run first.
 */
package de.alrivel.android.adapter.holder;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.Selection;
import de.alrivel.entity.SelectionItem;

import java.util.Locale;

public class MealHeaderAggregatedSelectionViewHolder extends MealHeaderSelectionViewHolder {

    @Override
    public void setData(BaseListAdapter<Selection> adapter, Selection data) {
        if (data.getPrompt() != null && data.getPrompt().length() > 0) {
            getTitleTextView().setText(data.getPrompt());
            // hide price and show image view
            getPriceTextView().setVisibility(View.GONE);
            getLeftImageView().setVisibility(View.VISIBLE);
        } else {
            // Collects every item with a count above zero, e.g. Salami with 2 and Olives with 1
            // give "2x Salami, Olives, ".
            boolean hasItems = false;
            String selected = "";
            for (SelectionItem s : data.getItems()) {
                if (s.getCurrentCount() > 0) {
                    selected += s.getCurrentCount() > 1 ? s.getCurrentCount() + "x " : "";
                    selected += s.getName() + ", ";
                    hasItems = true;
                }
            }
            String title = "";
            // When anything was chosen the trailing separator is cut and a newline splits the name
            // from the list.
            if (selected.length() > 0) {
                // remove trailing ", " characters
                selected = selected.substring(0, selected.length() - 2);
                title = "\n";
            }
            // " auf Wunsch" is appended to the name unless the name, lower-cased, already contains
            // it.
            if (!data.getName().toLowerCase(Locale.GERMAN).contains("auf wunsch")) {
                title = Utils.superScriptedHtmlString(data.getName()) + " auf Wunsch" + title;
            } else {
                title = Utils.superScriptedHtmlString(data.getName())  + title;
            }
            if (selected.length() > 0) {
                // The span starts at title.length(), so only the chosen items get the small
                // subtitle style while the name keeps the default.
                SpannableString spannablecontent = new SpannableString(title + selected);
                spannablecontent.setSpan(new TextAppearanceSpan(getContextView().getContext(), R.style.PizzaText_DefaultLightSmallSubtitle), title.length(), spannablecontent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                getTitleTextView().setText(spannablecontent);
            } else {
                getTitleTextView().setText(title);
            }
            // The price needs both a non-zero selection price and at least one chosen item.
            if (data.getSelectionPrice() != 0 && hasItems) {
                getPriceTextView().setVisibility(View.VISIBLE);
                getPriceTextView().setText(Utils.readablePriceString(data.getSelectionPrice()));
            } else {
                getPriceTextView().setVisibility(View.GONE);
            }
            // hide image view
            getLeftImageView().setVisibility(View.GONE);

        }
    }

    @Override
    public void setBackgroundColor(int color) {
        getContextView().setBackgroundColor(color);
    }

}
