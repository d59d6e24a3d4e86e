/*
 * Builds a section header with a name and an optional description from any DescriptiveItem. An
 * optional minimum height is applied when the view is inflated, and the color setters recolor the
 * header and both text views. initLayout has to run before the setters and setData.
 */
package de.alrivel.android.adapter.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.DescriptiveItem;

/**
 * ViewHolder which uses UI component defined by layout R.layout.section_header.
 *
 * @param <T> A DescriptiveItem implementation
 */
public class SectionHeaderHolder<T extends DescriptiveItem> implements ViewHolder<T> 
{
	public final static int LAYOUT = R.layout.section_header;
	
	/**
	 * Zero, the default, keeps the height from the layout. Any positive value is passed to
	 * setMinimumHeight, which takes pixels.
	 */
	private int minHeight = 0;
	
	private View context;
	private TextView nameTextView;
	private TextView descriptionTextView;

	public SectionHeaderHolder() {}
	
	public SectionHeaderHolder(int minHeight) {
		this.minHeight = minHeight;
	}
	
	@Override
	public View initLayout(LayoutInflater inflater) {
		
		context = inflater.inflate(LAYOUT, null);		
		
		if(minHeight > 0) {
			
			context.setMinimumHeight(minHeight);
		}		
		
		nameTextView = (TextView) context.findViewById(R.id.common_sectionHeader_name);
		descriptionTextView = (TextView) context.findViewById(R.id.common_sectionHeader_description);
		
		// Draws the description at 80% opacity so it stands back from the name.
		Utils.setAlphaForView(descriptionTextView, 0.8f);		
		
		return context;
	}
	
	@Override
	public void setBackgroundColor(int color) {
		
		context.setBackgroundColor(color);
		descriptionTextView.setBackgroundColor(color);
		nameTextView.setBackgroundColor(color);
	}
	
	@Override
	public void setForegroundColor(int color) {

		descriptionTextView.setTextColor(color);
		nameTextView.setTextColor(color);
	}
	
	@Override
	public void setData(BaseListAdapter<T> adapter, T data) {
			
		String description = data.getDescription();
		
    nameTextView.setText(data.getName());
		
		// A null or empty description hides the view with GONE. Otherwise the view is made visible
		// again, since a previous item may have hidden it.
		if (description != null && description.length() > 0) {
			
			descriptionTextView.setText(description);
			descriptionTextView.setVisibility(View.VISIBLE);
		}
		else {
			
			descriptionTextView.setVisibility(View.GONE);
		}
	}

	/** Returns NameTextView used to show item name.
	 * 
	 * @return name TextView
	 */
	public TextView getNameTextView() {
		return nameTextView;
	}

	/** Returns DescriptionTextView used to show item description.
	 * 
	 * @return description TextView
	 */
	public TextView getDescriptionTextView() {
		return descriptionTextView;
	}
}
