/*
 * Shows a shop group's children in a list under a header that holds an optional discount teaser,
 * the title and description block, and a banner whose image depends on the view's width. init
 * builds the header, any footers and the adapter once, and setData then fills them for one group.
 * The banner hash is looked up for the measured width, so updateHeaderImage runs from onMeasure
 * when the width changes and from setData when a width is already known. headerImageHash remembers
 * the last hash, so an unchanged hash makes no new request. The initialized flag, reset by
 * setData, lets a failed load hide the banner only until a first result arrives for that group.
 */
package de.alrivel.android.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.activities.ShopListImageViewActivity;
import de.alrivel.android.adapter.ShopItemListAdapter;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.ShopConfig;
import de.alrivel.entity.ShopItem;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;
import de.alrivel.networking.NetworkRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * List of a shop group's children under a header block (optional discount teaser, title and
 * description, group banner). When the "schain" system property is "joeys" it also gets
 * small-print and legend footers. Taps on items go to the delegate; a long press on an article
 * with a zoom image opens that image in ShopListImageViewActivity.
 */
public class ShopListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Receives the item behind a tapped row; it is called only when a delegate is set and the row
	 * has a non-null item.
	 */
	public interface ShopListViewDelegate
	{
		void didSelectShopItem( ShopItem shopItem );
	}

	/**
	 * Set only by the five-argument constructor, before init reads them; the other constructors
	 * leave both null, so nothing extra is added.
	 */
	private View customHeader;
	private View customFooter;
	private LinearLayout tableHeader;
	private View tableHeaderTitleView;
	private TextView titleTextView;
	private TextView descriptionTextView;
	/**
	 * Remembered so that setDiscountTeaserEnabled can rebuild the header with the title block in
	 * the same state.
	 */
	private boolean tableHeaderEnabled;
	private ImageView tableHeadImageView;
	/**
	 * False from setData until the first banner request of that group succeeds or fails, or until
	 * no request is needed; only while it is false does a failure hide the banner.
	 */
	private boolean initialized;
	private ShopItem shopItem;
	private ShopItemListAdapter adapter;
	/**
	 * Last banner hash resolved, possibly null, compared case-insensitively so that the same image
	 * is not requested again.
	 */
	private String headerImageHash;
	private ShopListViewDelegate delegate;
	/**
	 * Starts at 0, so setDiscountTeaserEnabled(0) on a new view changes nothing.
	 */
	private int currentDiscountValue;
	private View discountTeaser;
	/**
	 * Starts at 0, so the first measure with a nonzero width always refreshes the banner.
	 */
	private int headerRefreshedAtWidth;
	private TextView smallPrint;
	private ImageView legend;

	public ShopListView( Context context )
	{
		super( context );
		this.init();
	}

	public ShopListView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		this.init();
	}

	public ShopListView( Context context, AttributeSet attrs, int defStyle, View customHeader, View customFooter )
	{
		super( context, attrs, defStyle );
		this.customHeader = customHeader;
		this.customFooter = customFooter;
		this.init();
	}

	public ShopListView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		this.init();
	}

	private void init()
	{
		this.setVerticalFadingEdgeEnabled( false );
		this.setHorizontalFadingEdgeEnabled( false );
		this.setId( 2 );
		if ( this.customHeader != null )
		{
			// Headers and footers are added with null data and as not selectable, so they take no
			// clicks and their item is null.
			this.addHeaderView( this.customHeader, null, false );
		}
		if ( this.customFooter != null )
		{
			this.addFooterView( this.customFooter, null, false );
		}
		this.tableHeader = new LinearLayout( this.getContext() );
		this.tableHeader.setOrientation( LinearLayout.VERTICAL );
		this.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
		this.addHeaderView( tableHeader, null, false );
		LayoutInflater inflater = LayoutInflater.from( getContext() );
		this.tableHeaderTitleView = inflater.inflate( R.layout.section_header, null );
		this.titleTextView = (TextView) this.tableHeaderTitleView.findViewById( R.id.common_sectionHeader_name );
		this.descriptionTextView = (TextView) this.tableHeaderTitleView.findViewById( R.id.common_sectionHeader_description );
		// The title block is added before the banner, so the header reads title, then banner.
		this.setTableHeaderTitleEnabled( true );
		this.tableHeadImageView = new Banner( this.getContext() );
		this.tableHeadImageView.setLayoutParams( new ListView.LayoutParams( ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT ) );
		this.tableHeader.addView( this.tableHeadImageView );
		// shopItem is still null here, so nothing loads yet. After this, the banner is requested
		// from onMeasure when the width changes and from setData once the view has been measured.
		this.updateHeaderImage();

		// smallPrint and legend stay null unless this branch runs, which setData checks before
		// using them.
		if (System.getProperty("schain").equals("joeys"))
		{
			RelativeLayout lay = (RelativeLayout) inflater.inflate(R.layout.shop_smallprint, null);
			this.smallPrint = (TextView) lay.getChildAt(0);
			this.addFooterView(lay, null, false);
			lay = (RelativeLayout) inflater.inflate(R.layout.shop_legend, null);
			this.legend = (ImageView) lay.getChildAt(0);
			this.addFooterView(lay, null, false);
		}

		// Older Android versions accept headers and footers only before setAdapter, so the adapter
		// is attached last.
		this.setAdapter( this.adapter = new ShopItemListAdapter( this.getContext() ) );
		this.setOnItemClickListener( this );
		this.setOnItemLongClickListener( this );

		this.setCacheColorHint( Color.parseColor( "#00000000" ) );
		this.setDrawSelectorOnTop( false );
		this.setSelector( R.color.white );
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		// super runs first so that getMeasuredWidth returns the width of this pass.
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		final int w = this.getMeasuredWidth();

		// Example: the first pass at 1080 differs from 0 and refreshes, a second pass at 1080 does
		// nothing, and a later pass at 1920 refreshes again.
		if ( w != headerRefreshedAtWidth )
		{
			this.headerRefreshedAtWidth = this.getMeasuredWidth();
			this.updateHeaderImage();
		}
	}

	private void updateHeaderImage()
	{
		if ( this.shopItem != null )
		{
			int width = this.getMeasuredWidth();
			String newHeaderImageHash = null;
			// The first child's hash for this width is used; if there are no children or it is
			// null, the group's own hash is used.
			List<? extends ShopItem> children = this.shopItem.getChildren();
			if ( children != null && children.size() > 0 )
			{
				newHeaderImageHash = children.get( 0 ).getGroupImageResourceHash( width );
			}
			if ( newHeaderImageHash == null )
			{
				newHeaderImageHash = this.shopItem.getGroupImageResourceHash( width );
			}
			// A null hash always enters this branch, and so does a hash different from the stored
			// one; an equal hash leaves both the request and initialized unchanged.
			if ( newHeaderImageHash == null || !newHeaderImageHash.equalsIgnoreCase( this.headerImageHash ) )
			{
				// No request is made while the banner is GONE, so a banner hidden by a failure
				// stays hidden until the next setData.
				if ( newHeaderImageHash != null && tableHeadImageView.getVisibility() != View.GONE )
				{
					BitmapCache.getInstance().loadBitmapFromHash( newHeaderImageHash, new BitmapRequestCompleted( tableHeadImageView )
					{
						@Override
						public void requestCompleted( NetworkRequest request, Bitmap bitmap )
						{
							// A banner hidden after the request started keeps its state, but the
							// group still counts as having a first result.
							if ( tableHeadImageView.getVisibility() != View.GONE )
							{
								super.requestCompleted( request, bitmap );
							}
							initialized = true;
						}

						@Override
						public void requestFailed( Exception exception )
						{
							// After a first result for this group, a later failure leaves whatever
							// the banner shows.
							if ( !initialized )
							{
								tableHeadImageView.setVisibility( View.GONE );
								initialized = true;
							}
						}
					} );
				}
				else
				{
					// No request was made (null hash or hidden banner), so the group counts as
					// done and a later failure cannot hide the banner.
					this.initialized = true;
				}
				this.headerImageHash = newHeaderImageHash;
			}
		}
	}

	public void setData( ShopConfig config, ShopItem group, ShopItem parent )
	{
		// Reset so that the banner is shown again and a failed banner load for this group can hide it.
		this.initialized = false;
		// Makes a banner that was hidden for the previous group visible again.
		this.tableHeadImageView.setVisibility( View.VISIBLE );
		this.shopItem = group;
		// With a null group, only the flag, the visibility and shopItem change, and the adapter
		// keeps its old rows.
		if ( this.shopItem != null )
		{
			this.adapter.setConfig( config );
			this.adapter.setData( group.getChildren() );
			// Before the first layout the width is 0; onMeasure then makes the request once a
			// width exists.
			if ( this.getMeasuredWidth() > 0 )
			{
				this.updateHeaderImage();
			}
			if ( group.getName() != null && group.getName().length() > 0 )
			{
				this.titleTextView.setText( group.getName() );
				this.titleTextView.setVisibility( View.VISIBLE );
			}
			else
			{
				this.titleTextView.setVisibility( View.GONE );
			}
			if ( group.getDescription() != null && group.getDescription().length() > 0 )
			{
				this.descriptionTextView.setText( group.getDescription() );
				this.descriptionTextView.setVisibility( View.VISIBLE );
				Utils.setAlphaForView( this.descriptionTextView, 0.8f );
			}
			else
			{
				this.descriptionTextView.setVisibility( View.GONE );
			}
			tableHeaderTitleView.setBackgroundColor( config.getColor( ShopConfig.ColorType.ShopTint_Background, ShopConfig.ColorType.ArticleHeader_Background ) );
			titleTextView.setTextColor( config.getColor( ShopConfig.ColorType.ShopTint_Foreground, ShopConfig.ColorType.ArticleHeader_Foreground ) );
			descriptionTextView.setTextColor( config.getColor( ShopConfig.ColorType.ShopTint_Foreground, ShopConfig.ColorType.ArticleHeader_Foreground ) );
			// With no separator color, both the divider and its height are removed. A color
			// drawable has no height of its own, so the separator gets one of 1 px.
			Integer colorInt = config.getColor( ShopConfig.ColorType.ArticleLineSeparator );
			// With no separator color, both the divider and its height are removed. A color
			// drawable has no height of its own, so the separator gets one of 1 px.
			if ( colorInt == null )
			{
				this.setDivider( null );
				this.setDividerHeight( 0 );
			}
			else
			{
				this.setDivider( new ColorDrawable( colorInt ) );
				this.setDividerHeight( 1 );
			}

			if (System.getProperty("schain").equals("joeys"))
			{
				String smallprintText = null;
				String smallprintLegend = null;

				// Small print and legend come only from the parent. With a null parent, the
				// footers keep their earlier text, image and visibility, because this method never
				// hides them.
				if (parent != null)
				{
					smallprintText = parent.getSmallprintText();

					if (parent.getSmallprintImageList() != null)
					{
						// Only the first entry of the image list is used, as an asset name.
						smallprintLegend = parent.getSmallprintImageList().get(0);
					}
				}

				if (smallprintText != null && this.smallPrint != null)
				{
					this.smallPrint.setVisibility(View.VISIBLE);
					this.smallPrint.setText(smallprintText);
				}

				if (smallprintLegend != null && this.legend != null)
				{
					this.legend.setVisibility(View.VISIBLE);

					// A missing asset falls back to a fixed asset name; any other read error
					// leaves the stream null.
					InputStream stream = null;
					try
					{
						stream = getResources().getAssets().open(smallprintLegend);
					}
					catch (FileNotFoundException e)
					{
						try
						{
							stream = getResources().getAssets().open("icon_legende.gif");
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					// The bitmap is decoded before the stream is closed.
					Bitmap bm = BitmapFactory.decodeStream(stream);

					if (stream != null)
					{
						try
						{
							stream.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}

					if (bm != null)
					{
						// The image is sized against the 160 dpi baseline. Example: at 320 dpi,
						// scale is 0.5, so a 40×20 image becomes 80×40; at 160 dpi, scale is 1 and
						// nothing is resized.
						float scale = (float) 160 / (float) getContext().getResources().getDisplayMetrics().densityDpi;
						if (scale > 0 && scale != 1)
						{
							bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() / scale), (int) (bm.getHeight() / scale), true);
						}
					}

					// If decoding yields no bitmap, the legend is shown without an image.
					this.legend.setImageBitmap(bm);
				}
			}
		}
	}

	/**
	 * The title block is appended at the end of the header, so callers must call this at the point
	 * in the order where it belongs.
	 */
	public void setTableHeaderTitleEnabled( boolean enabled )
	{
		if ( enabled )
		{
			this.tableHeader.addView( this.tableHeaderTitleView );
		}
		else
		{
			this.tableHeader.removeView( this.tableHeaderTitleView );
		}
		this.tableHeaderEnabled = enabled;
	}

	/**
	 * A discount above 0 shows the teaser, and a value equal to the stored one is ignored. Turning
	 * it on rebuilds the header as teaser, title (if enabled), then banner; turning it off removes
	 * only the teaser.
	 */
	public void setDiscountTeaserEnabled( int discount )
	{
		boolean enabled = discount > 0;
		if ( discount != currentDiscountValue )
		{
			this.currentDiscountValue = discount;

			if ( enabled && discountTeaser == null )
			{
				// The stub is looked up in this view's own tree and inflated at most once; if it
				// is not found, discountTeaser stays null.
				ViewStub stub = (ViewStub) findViewById( R.id.shop_dealteaser_stub );
				if ( stub != null )
				{
					discountTeaser = stub.inflate();
				}
			}

			if ( enabled )
			{
				tableHeader.removeAllViews();
				tableHeader.addView( this.discountTeaser );
				this.setTableHeaderTitleEnabled( this.tableHeaderEnabled );
				tableHeader.addView( this.tableHeadImageView );
			}
			else
			{
				if ( discountTeaser != null )
				{
					tableHeader.removeView( this.discountTeaser );
				}
			}
		}
	}

	public void setDelegate( ShopListViewDelegate delegate )
	{
		this.delegate = delegate;
	}

	/**
	 * Returns the last hash resolved for the banner, which is null before any data or when no hash
	 * was found.
	 */
	public String getHeaderImageHash()
	{
		return headerImageHash;
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		if ( delegate != null )
		{
			// getItemAtPosition counts header rows, so position maps directly to the adapter item
			// or to a header's null data.
			ShopItem shopItem = (ShopItem) getItemAtPosition( position );
			if ( shopItem != null )
			{
				delegate.didSelectShopItem( shopItem );
			}
		}
	}

	/** A long press on an article with a zoom image shows that image. */
	@Override
	public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id )
	{
		ShopItem shopItem = (ShopItem) getItemAtPosition( position );
		if ( shopItem == null || shopItem.getZoomImage() == null )
		{
			return false;
		}
		// The zoom image is passed to ShopListImageViewActivity under its hash extra; returning
		// true consumes the long press.
		getContext().startActivity( new Intent( getContext(), ShopListImageViewActivity.class ).putExtra( ShopListImageViewActivity.INTENT_EXTRA_HASH, shopItem.getZoomImage() ) );
		return true;
	}
}
