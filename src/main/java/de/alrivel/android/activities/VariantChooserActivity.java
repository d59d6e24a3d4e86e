package de.alrivel.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.VariantSelectionListAdapter;
import de.alrivel.android.adapter.holder.MealHeaderShopItemViewHolder;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.ShopItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user choose a variant (e.g. a size) or an alternative of a shop item before it is added
 * to the cart. One tap on a row finishes with RESULT_OK and returns, as JSON strings, the item, the
 * chosen variant (if the row belongs to a variant) and the chosen alternative (if the row is an
 * alternative). Back or cancel finishes with RESULT_CANCELED.
 */
public class VariantChooserActivity extends PizzaOverlayActivity implements View.OnClickListener {

	// extra constants
	public static final String INTENT_EXTRA_SHOPITEM = "de.alrivel.android.activities.VariantChooserActivity.ShopItem";
	public static final String INTENT_EXTRA_COLOR_BG = "de.alrivel.android.activities.VariantChooserActivity.ColorBg";
	public static final String INTENT_EXTRA_COLOR_FG = "de.alrivel.android.activities.VariantChooserActivity.ColorFg";
	public static final String INTENT_EXTRA_SELECTED_ALTERNATIVE = "de.alrivel.android.activities.VariantChooserActivity.SelectedAlternative";
	public static final String INTENT_EXTRA_SELECTED_VARIANT = "de.alrivel.android.activities.VariantChooserActivity.SelectedVariant";

	// shop colour, shared like MealOptionSelectorActivity's, read by the adapter and the row holders
	private static int bgColor;

	private ShopItem shopItem;
	private Button cancelButton;

	/** the rows in display order, each with the variant and the alternative it stands for */
	private final List<ShopItem> rows = new ArrayList<ShopItem>();
	private final List<ShopItem> rowVariants = new ArrayList<ShopItem>();
	private final List<ShopItem> rowAlternatives = new ArrayList<ShopItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.variant_chooser);

		if (getIntent().hasExtra(INTENT_EXTRA_COLOR_BG) && getIntent().getSerializableExtra(INTENT_EXTRA_COLOR_BG) != null) {
			bgColor = (Integer) getIntent().getSerializableExtra(INTENT_EXTRA_COLOR_BG);
		}
		Integer fgColor = null;
		if (getIntent().hasExtra(INTENT_EXTRA_COLOR_FG)) {
			fgColor = (Integer) getIntent().getSerializableExtra(INTENT_EXTRA_COLOR_FG);
		}

		try {
			shopItem = new ShopItem(new JSONObject(getIntent().getStringExtra(INTENT_EXTRA_SHOPITEM)));
		} catch (JSONException e) {
			throw new IllegalArgumentException("unreadable shop item", e);
		}

		TextView titleTextView = (TextView) findViewById(R.id.variant_chooser_title);
		String title = shopItem.getName() != null ? Utils.escapeSuperScriptedSingsInTitle(shopItem.getName()).trim() : "";
		titleTextView.setText(title);
		if (getIntent().hasExtra(INTENT_EXTRA_COLOR_BG) && getIntent().getSerializableExtra(INTENT_EXTRA_COLOR_BG) != null) {
			titleTextView.setBackgroundColor(bgColor);
			titleTextView.setTextColor(fgColor != null ? fgColor.intValue() : Color.WHITE);
		}

		cancelButton = (Button) findViewById(R.id.variant_chooser_cancelButton);
		cancelButton.setOnClickListener(this);

		collectRows();

		VariantSelectionListAdapter adapter = new VariantSelectionListAdapter(this) {
			@Override
			protected void onMealOptionRowClicked(ShopItem item) {
				chooseRow(item);
			}
		};

		MealHeaderShopItemViewHolder header = new MealHeaderShopItemViewHolder();
		ViewGroup headerContainer = (ViewGroup) findViewById(R.id.variant_chooser_header);
		headerContainer.addView(header.initLayout(getLayoutInflater()));
		header.setData(adapter, shopItem);
		header.setBackgroundColor(Color.WHITE);

		adapter.setData(rows);
		adapter.drawRowsInLayout((LinearLayout) findViewById(R.id.variant_chooser_list));
	}

	/**
	 * Variants are listed in their order; a variant with alternatives is replaced by its
	 * alternatives. Alternatives of the item itself follow.
	 */
	private void collectRows() {
		// getAlternatives also builds the map that getItemToAlternative reads
		List<ShopItem> alternatives = shopItem.getAlternatives();
		if (shopItem.hasVariants()) {
			for (ShopItem variant : shopItem.getVariants()) {
				boolean hasOwnAlternatives = false;
				for (ShopItem alternative : alternatives) {
					if (shopItem.getItemToAlternative(alternative) == variant) {
						addRow(alternative, variant, alternative);
						hasOwnAlternatives = true;
					}
				}
				if (!hasOwnAlternatives) {
					addRow(variant, variant, null);
				}
			}
		}
		for (ShopItem alternative : alternatives) {
			if (shopItem.getItemToAlternative(alternative) == shopItem) {
				addRow(alternative, null, alternative);
			}
		}
	}

	private void addRow(ShopItem row, ShopItem variant, ShopItem alternative) {
		rows.add(row);
		rowVariants.add(variant);
		rowAlternatives.add(alternative);
	}

	private void chooseRow(ShopItem row) {
		int index = rows.indexOf(row);
		if (index < 0) {
			return;
		}
		ShopItem variant = rowVariants.get(index);
		ShopItem alternative = rowAlternatives.get(index);

		Intent result = new Intent();
		result.putExtra(INTENT_EXTRA_SHOPITEM, shopItem.toJsonString());
		if (variant != null) {
			result.putExtra(INTENT_EXTRA_SELECTED_VARIANT, variant.toJsonString());
		}
		if (alternative != null) {
			result.putExtra(INTENT_EXTRA_SELECTED_ALTERNATIVE, alternative.toJsonString());
		}
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	// Getter for ShopColor
	public static int getCurrentShopColor() {
		return bgColor;
	}
}
