/*
 * Builds the delivery service search list from a flat list of shops, title rows and a suggestion
 * row. setData keeps the raw shops in pureShopData, and filterAndSortShopData rebuilds the list
 * from them whenever data or the selected SortEntry list changes. The selected filters split the
 * shops into matches and non-matches, one chained comparator sorts both groups, and the result is
 * joined under optional titles. Each entry reports its own row type, and that type picks its
 * holder. Logos are preloaded one hash after another through BitmapCache while preloading is
 * switched on. Clicks find their item through the position tag stored on the view, and a long
 * press opens a dialog for shop info or favorites.
 */
package de.alrivel.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.activities.StoreListShopInfoActivity;
import de.alrivel.android.adapter.holder.StoreListNullRowHolder;
import de.alrivel.android.adapter.holder.StoreListRowHolder;
import de.alrivel.android.adapter.holder.StoreListTitleRowHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.fragments.StartSortFragment;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.NavigationState;
import de.alrivel.android.utils.Utils;
import de.alrivel.android.views.ExtendedListAdapter;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.FavoriteManager;
import de.alrivel.entity.Shop;
import de.alrivel.entity.SortEntry;
import de.alrivel.entity.StoreList;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;
import de.alrivel.networking.NetworkRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ShopSearchListAdapter extends BaseListAdapter<ShopSearchListAdapter.ShopListItem> implements View.OnClickListener, View.OnLongClickListener, DeliveryAreaListAdapter, ExtendedListAdapter, StartSortFragment.SortChangedListener {

	/**
	 * Stays null until onUpdateSelectedSorts runs; filterAndSortShopData triggers that with null
	 * on first use.
	 */
	private ArrayList<SortEntry> sortAndFilterEntries;
	private DeliveryAreaListAdapter.OnShopSelectedListener onShopSelectedListener;
	
	private BaseListAdapterFilter<Shop> filter;
	private Comparator<Shop> sorter;
	
	/**
	 * These values are stored under R.id.tag_section_onclick so that onLongClick can tell which
	 * kind of view was pressed.
	 */
	protected static final Integer TAG_SHOPSEARCH_ROW = 88971;
	protected static final Integer TAG_SHOP = 34569;
	protected static final Integer TAG_INFOBOX = 5454;
	
	private DeliveryArea deliveryArea;
	/**
	 * Holds the unfiltered shops from the last setData; every rebuild starts again from this list.
	 */
	private ArrayList<Shop> pureShopData;
	
	//Shops um Logos vorzuladen
	private LinkedList<String> hashesToLoad = new LinkedList<String>();
	/**
	 * shouldPreload is changed by togglePreloading and starts out false. currentlyPreloading marks
	 * a running chain of logo loads.
	 */
	private boolean shouldPreload;
	private boolean currentlyPreloading;
	
	//Soll der Vorschlag für ein neues Geschäft ganz unten angehangen werden?
	private boolean showShopSuggestRow = true;
	
	//Soll ein Untertitel gezeigt werden?
	private boolean showSubTitle = false;

	//Soll der Haupttitel gezeigt werden?
	private boolean showTitle = true;

	/**
	 * The concrete shops passed to setData must implement this interface, because setData casts
	 * every entry to Shop.
	 */
	public static abstract interface ShopListItem {
		int getRowType();
	}
	
	//Zeile für den Vorschlag eines neuen Geschäfts
	public class ShopListSuggestItem implements ShopListItem {
		public int getRowType() {
			return VIEW_TYPE_SUGGEST;
		}
	}

	//Titelzeile, entweder Haupttitel oder Untertitel
	public class ShopListTitleItem implements ShopListItem {
		String text;
		boolean mainHead;
		public ShopListTitleItem(String text, boolean mainHead) {
			this.text = text;
			this.mainHead = mainHead;
		}
		public String getText() {
			return text;
		}
		public boolean isMainHead() {
			return mainHead;
		}
		public int getRowType() {
			// The main title and all other title rows use separate view types, so they get
			// different holders and heights.
			return isMainHead() ? VIEW_TYPE_MAIN_HEADER : VIEW_TYPE_SUB_HEADER;
		}
	}
	
	/**
	 * These four ids match getViewTypeCount and are the values returned by each item's getRowType.
	 */
	public static final int VIEW_TYPE_SUGGEST = 0;
	public static final int VIEW_TYPE_ROW = 1;
	public static final int VIEW_TYPE_MAIN_HEADER = 2;
	public static final int VIEW_TYPE_SUB_HEADER = 3;
	
	public ShopSearchListAdapter(Context context) {
		super(context);
	}

	@Override
	public ViewHolder<? extends ShopListItem> getViewHolderForViewType(int viewType) {
		ViewHolder holder;
		
		switch(viewType) {
			case VIEW_TYPE_SUGGEST:
				holder = new StoreListNullRowHolder(); break;
			case VIEW_TYPE_MAIN_HEADER:
				// Only the main header's button gets a listener, and it routes to
				// titleButtonClicked so subclasses can react.
				StoreListTitleRowHolder<ShopListTitleItem> titleHolder = new StoreListTitleRowHolder<ShopListTitleItem>(true);
				titleHolder.setButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						titleButtonClicked();
					}
				});
				holder = titleHolder;
				break;
			case VIEW_TYPE_SUB_HEADER:
				holder = new StoreListTitleRowHolder<ShopListTitleItem>(false); break;
			case VIEW_TYPE_ROW:
				holder = new StoreListRowHolder(); break;
			default:
				holder = new StoreListNullRowHolder();
		}
		
		return holder;
	}
	
	/**
	 * Does nothing here; subclasses override it to handle the main title button.
	 */
	protected void titleButtonClicked() {
		
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	@Override
	public int getItemViewType(int position) {
		ShopListItem item = getItem(position);
		return item.getRowType();
	}
	
	/**
	 * Holds the number of shops that passed the filter in the last rebuild, without headers,
	 * non-matches or the suggestion row.
	 */
	private int matchCount;
	
	public int getRealDataCount() {
		return matchCount;
	}
	
	@Override
	public void setData(List<? extends ShopListItem> data) {
		
		//Stoppe derzeitiges Preloading
		hashesToLoad.clear();
		
		// Every entry is cast to Shop, so a title or suggestion item in data would throw a
		// ClassCastException.
		pureShopData = new ArrayList<Shop>(data.size()); //Unsere nackten Shops
		
		//Hole die Logo Hashes von jedem Shop
		for(ShopListItem item : data) {
			Shop shop = (Shop)item;
			pureShopData.add(shop);
			hashesToLoad.add(shop.getShopLogoHash());
		}
		
		//Fange mit dem ersten an
		this.preloadImage(hashesToLoad.poll());
		
		//filter, sortiere, dump in adapter
		filterAndSortShopData();
		
	}
	
	/**
	 * Loads one logo and, once its request completes, posts the next poll from hashesToLoad after
	 * 50 ms. The chain stops and clears currentlyPreloading when the queue runs empty (poll
	 * returns null) or when shouldPreload is false.
	 */
	private void preloadImage(String hash) {
		if(hash != null && shouldPreload) {
			currentlyPreloading = true;
			
			BitmapCache.getInstance().loadBitmapFromHash(hash, new BitmapRequestCompleted() {
				@Override
				public void requestCompleted(NetworkRequest req, Bitmap bmp) {
					
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							preloadImage(hashesToLoad.poll()); 
						}
					}, 50);
				}
			});
			
		} else {
			currentlyPreloading = false;
		}
	}
	
	public void togglePreloading(boolean preloading) {
		
		shouldPreload = preloading;
		
		// A new chain starts only if none is running, so two chains never drain the queue at the
		// same time.
		if(preloading && !currentlyPreloading) {
			preloadImage(hashesToLoad.poll());
		}
		
	}
	
	/**
	 * The area is stored first because the subtitle rows built during the rebuild include its
	 * display string.
	 */
	public void setData(StoreList data, DeliveryArea deliveryArea) {
		this.deliveryArea = deliveryArea;
		setData(data);
	}
	
	/**
	 * filterAndSortShopData overwrites this on every rebuild, depending on whether any shop was
	 * filtered out.
	 */
	public void setShowSubTitle(boolean show) {
		showSubTitle = show;
	}
	
	public void setShowTitle(boolean b) {
		showTitle = b;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Tags the whole row with its position, which the click handlers read back to find the
		// item.
		View v = super.getView(position, convertView, parent);
		v.setTag(R.id.tag_section_onclick, TAG_SHOPSEARCH_ROW);
		v.setTag(R.id.tag_section_position, position);
		// Alternating backgrounds are applied only when the system property "schain" is not an
		// empty string.
		if(!System.getProperty("schain").equals("")) {
			if(position % 2 == 0) {
				v.setBackgroundColor(getContext().getResources().getColor(R.color.foreground));
			} else {
				v.setBackgroundColor(getContext().getResources().getColor(R.color.foreground_alt));
			}
		}
		return v;
	}
	
	@Override
	protected void onViewHolderPrepared(ViewHolder<? extends ShopListItem> _holder, int viewType, int position) {

		ShopListItem item = getItem(position);
		
		// Subtitle, non-match header and suggestion header all share the sub header type, and they
		// are filled only while showSubTitle is true.
		if(viewType == VIEW_TYPE_MAIN_HEADER) {

			StoreListTitleRowHolder<ShopListTitleItem> titleHolder = (StoreListTitleRowHolder<ShopListTitleItem>) _holder;
			
			titleHolder.setTitle(((ShopListTitleItem)item).getText(), R.color.text_darkgrey, null);
			

		} else if(viewType == VIEW_TYPE_SUB_HEADER && showSubTitle) {
			
			StoreListTitleRowHolder<ShopListTitleItem> titleHolder = (StoreListTitleRowHolder<ShopListTitleItem>) _holder;
			
			titleHolder.setTitle(((ShopListTitleItem)item).getText(), R.color.black, null); 
			
		} else if(viewType == VIEW_TYPE_SUGGEST){
			
			StoreListNullRowHolder nrh = (StoreListNullRowHolder) _holder;
			
			// The listener is set again each time the row is bound, so a recycled holder always
			// points at the suggestion action.
			nrh.getButton().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					onShopSuggestClicked();
				}
			});
			
		} else if(viewType == VIEW_TYPE_ROW) {
			
			StoreListRowHolder holder = (StoreListRowHolder) _holder; 
			
			// The rating box and the clickable row both get this adapter as click listener, and
			// onClick checks only the item, so both open the shop. Only the row also handles long
			// presses.
			View ratingBox = holder.getRatingBox();
			if(ratingBox != null) {
				ratingBox.setOnClickListener(this);
				ratingBox.setTag(R.id.tag_section_position, position);
				ratingBox.setTag(R.id.tag_section_onclick, TAG_INFOBOX);
			}
			View clickableRow = holder.getClickableRow();
			if(clickableRow != null) {
				clickableRow.setOnClickListener(this);
				clickableRow.setOnLongClickListener(this);
				clickableRow.setTag(R.id.tag_section_position, position);
				clickableRow.setTag(R.id.tag_section_onclick, TAG_SHOP);
			}
			
		}
		
		if(viewType == VIEW_TYPE_ROW) {
			StoreListRowHolder holder = (StoreListRowHolder) _holder;
			//Bilder laden
			holder.loadShopLogo();
		}
		
	}
	
	public void setShowShopSuggestRow(boolean show) {
		showShopSuggestRow = show;
	}
	
	public void onShopSuggestClicked(){
		// Opens the shop suggestion screen by pushing a navigation state onto the StartActivity
		// instance.
		StartActivity act = StartActivity.getInstance();
		act.pushNavigationState(NavigationState.createFromType(NavigationState.UiType.SHOP_SUGGEST));
	}
	
	//Klick auf einen Shop oder dessen Bewertungsbox
	@Override
	public void onClick(View v) {
		
		// Title and suggestion rows are not Shop instances, so clicks on them do nothing here.
		Integer position = (Integer) v.getTag(R.id.tag_section_position);
		ShopListItem item = getItem(position);
		
		if(item instanceof Shop) {
			onShopSelected((Shop) item);
		}
		
	}
	
	@Override
	public boolean onLongClick(View v) {
		// The tag tells shop rows apart from the rating box, which gets no favorites dialog.
		// isFavorite is read when the dialog opens, so choice 1 adds or removes the favorite based
		// on that state and adjusts the shop's favorite count by 1 or -1. notifyDataSetChanged
		// then redraws the list. Returns true only when the dialog was shown; if building it
		// throws, the exception is printed and false is returned.
		Object tag = v.getTag(R.id.tag_section_onclick);
		Integer position = (Integer) v.getTag(R.id.tag_section_position);
		ShopListItem item = getItem(position);
		//Favoriten-Verwaltung für das Kontextmenü
		final FavoriteManager favoriteManager = FavoriteManager.getInstance();
		
		if(item instanceof Shop) {
			final Shop shop = (Shop) item;
			
			if(tag == TAG_SHOP || tag == TAG_SHOPSEARCH_ROW) {
				final boolean isFavorite = favoriteManager.isFavorite(shop.getStoreId());
				
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						switch(which) {
						case 0:
							onShopInfoSelected(shop);
							break;
						case 1:
							if(!isFavorite) {
								favoriteManager.addFavorite(shop.getStoreId());
								shop.changeFavoriteCount(1);
								
								Toast.makeText(getContext(), 
										"Du hast "+shop.getDisplayName()+" zu deinen Favoriten hinzugefügt", 
										Toast.LENGTH_LONG).show();
								
							} else {
								favoriteManager.delFavorite(shop.getStoreId());
								shop.changeFavoriteCount(-1);
								
								Toast.makeText(getContext(),
										"Du hast "+shop.getDisplayName()+" von deinen Favoriten entfernt",
										Toast.LENGTH_LONG).show();
								
							}
							
							notifyDataSetChanged();
							break;
						}
					}
				};
				
				try {
					AlertDialog.Builder b = new AlertDialog.Builder(StartActivity.getInstance());
					b.setTitle(shop.getDisplayName());
					b.setCancelable(true);

					b.setItems(new CharSequence[] {
							"Shop-Informationen",
							isFavorite ? "Favorit entfernen" : "Favorit hinzufügen"},
							listener);

					DialogBuilderFactory.showCustomDialog(b);
					return true;
				} catch (Exception e) {
					
					e.printStackTrace();
				}

			}
		}
		return false;
	}
	
	@Override
	public int getCellWidth(int tableViewWidth) {
		// A cell is at least 300 dp wide, even in a narrower table.
		return Math.max(tableViewWidth, Utils.dp(300));
	}
	
	@Override
	public int getCellHeight(int position, int cellWidth) {
		
		int h = 0;
		int type = getItemViewType(position);
		boolean largeTitleCellHeights = Utils.getScreenWidthInDp() >= 950f;
		
		// Shop and suggestion rows are 150 dp tall when the cell is at least 550 dp wide and 110
		// dp otherwise.
		if((type == VIEW_TYPE_ROW || type == VIEW_TYPE_SUGGEST)) {
			h = cellWidth >= Utils.dp(550) ? Utils.dp(150) : Utils.dp(110);
		} else {
			if(type == VIEW_TYPE_SUB_HEADER && showSubTitle) {
				// A sub header at position 1, right under the main title, stays at 30 dp; other
				// sub headers grow to 45 dp on screens at least 950 dp wide. When showSubTitle is
				// false, h stays 0 and these rows take no height.
				if(position == 1 || !largeTitleCellHeights) {
					h = Utils.dp(30);
				} else {
					h = Utils.dp(45);
				}
			} else if(type == VIEW_TYPE_MAIN_HEADER) {
				h = largeTitleCellHeights ? Utils.dp(63) : Utils.dp(40);
			}
		}
		
		return h;
		
	}

	@Override
	public void setOnShopSelectedListener(OnShopSelectedListener listener) {
		this.onShopSelectedListener = listener;
	}
	
	public void onShopSelected(Shop shop) {
		// Looks up the visible holder so that a logo which has already loaded can be handed on as
		// a drawable; otherwise bmp stays null. onShopSelectedListener must be set before any shop
		// is clicked.
		ViewHolder<? extends Shop> holder = (ViewHolder<? extends Shop>) this.getViewHolderByPosition(this.getPosition(shop));
		Drawable bmp = null;
		if(holder != null) {
			if(holder instanceof StoreListRowHolder) {
				if(((StoreListRowHolder) holder).getShopLogoImage() != null && (((StoreListRowHolder) holder).isLogoLoaded())) {
					bmp = ((StoreListRowHolder) holder).getShopLogoImage().getDrawable();
				}
			}
		}
		onShopSelectedListener.onShopSelected(deliveryArea, shop, bmp, null);
	}
	
	
	public void onShopInfoSelected(Shop shop) {
		
		Context context = StartActivity.getInstance();
		
		// Opens the shop info screen with the shop placed in the intent under a fixed key.
		Intent i = new Intent(context, StoreListShopInfoActivity.class);
		
		i.putExtra("de.alrivel.android.StoreListShopInfoActivity.Shop", shop);
		
		context.startActivity(i);
		
	}
	
	@Override
	public void onUpdateSelectedSorts(List<SortEntry> entries) {
		
		// null is treated as an empty selection, and the list is copied so that later changes by
		// the caller do not affect filtering.
		if(entries == null) {
			entries = new ArrayList<SortEntry>();
		}
		
		sortAndFilterEntries = new ArrayList<SortEntry>(entries);
		
		//Bereite Filterung und Sortierung vor
		filter = new BaseListAdapterFilter<Shop>() {
			@Override
			public boolean shouldContain(int dataPosition,Shop obj) {
				
				for(SortEntry s : sortAndFilterEntries) {
					if(s != null && !s.isAllowedEntry(obj)) {
						return false;
					}
				}
				
				return true;
			}
		};
		
		sorter = new Comparator<Shop>() {
			@Override
			public int compare(Shop lhs, Shop rhs) {
				if(lhs == null || rhs == null) return 0;
				
				for(SortEntry s : sortAndFilterEntries) {
					
					if(lhs == null) return 1;
					if(rhs == null) return -1;
					
					if(s == null) continue;
					
					Comparator<Shop> comp = s.getComparator();
					
					if(comp == null) continue;
					
					int val = comp.compare(lhs, rhs);
					
					if(val != 0) {
						return val;
					}
				}
				
				return 0;
			}
		};
		
		
		filterAndSortShopData();
		
	}
	
	//Sortiere & Filtere alle Daten und setze diese wieder ein
	public void filterAndSortShopData() {
		
		// onUpdateSelectedSorts calls back into this method; the nested call sees non-null
		// entries, so the recursion stops after one level.
		if(sortAndFilterEntries == null) {
			onUpdateSelectedSorts(null);
		}
		
		//Sortierung des Adapters zurücksetzen
		resetSort();
		
		//Initialisiere Daten wenn nötig
		if(pureShopData == null) {
			pureShopData = new ArrayList<Shop>();
		}
		
		//Match speichert gefunde Ergebnisse, NoMatch herausgefilterte Ergebnisse
		List<Shop> matches = new ArrayList<Shop>(pureShopData.size());
		List<Shop> noMatches = new ArrayList<Shop>(pureShopData.size());
		
		//Wende derzeitig gesetzten Filter an
		if(filter == null) {
			matches.addAll(pureShopData);
		} else {
			for(Shop s : pureShopData) {
				if(filter.shouldContain(0, s)) {
					matches.add(s);
				} else {
					noMatches.add(s);
				}
			}
		}
		
		matchCount = matches.size();
		

		// The subtitle row appears only when the filter removed at least one shop.
		this.setShowSubTitle((noMatches.size() != 0));
		
		//Sortiere Daten
		if(sorter != null) {
			// Non-matching shops are sorted with the same comparator and listed after the matches,
			// not dropped.
			Collections.sort(matches, sorter);
			Collections.sort(noMatches, sorter);
		}
		
		//Fülle derzeitige Shop-Liste mit Daten
		List<ShopListItem> jointList = new ArrayList<ShopListItem>(pureShopData.size() + 5); 
		
		if(showTitle) {
			jointList.add(new ShopListTitleItem("Pizza- und Lieferdienste", true));
		}
		
		List<SortEntry> filters = new ArrayList<SortEntry>();
		
		for(SortEntry s : sortAndFilterEntries) {
			if(s.isFilter()) {
				filters.add(s);
			}
		}
		
		if(showSubTitle) {
			
			if(filters.size() > 0) {
				// deliveryArea must already be set through setData(StoreList, DeliveryArea)
				// whenever the subtitle is shown.
				jointList.add(new ShopListTitleItem(makeTitleString(matches.size(), filters, "%c %e für %f in "+deliveryArea.getLongDisplayString()+":", "passendes Ergebnis", "passende Ergebnisse"), false));
			} else {
				jointList.add(new ShopListTitleItem(makeTitleString(matches.size(), null, "%c %e in "+deliveryArea.getLongDisplayString()+":", "Lieferdienst", "Lieferdienste"), false));
			}
			
		}
		
		jointList.addAll(matches);
		
		if(noMatches.size() > 0) {
			jointList.add(new ShopListTitleItem(makeTitleString(noMatches.size(), null, "%c %e:", "weiterer Lieferdienst", "weitere Lieferdienste"), false));
			jointList.addAll(noMatches);
		}
		
		if(showShopSuggestRow) {
			jointList.add(new ShopListTitleItem("Lieferdienst empfehlen", false));	
			jointList.add(new ShopListSuggestItem());
		}
		
		super.setData(jointList);
		
	}
	
	//Setzt Anzahl (%c), Bezeichnung (%e) und Filterliste (%f) in den Text ein
	private String makeTitleString(int count, List<SortEntry> filters, String preText, String countText, String countTextPlural) {
		
		// For example, count 3 with filters named A and B turns "%c %e für %f in X:" into "3
		// passende Ergebnisse für A, B in X:". The substring call removes the trailing ", " left
		// by the loop.
		String ending = count == 1 ? countText : countTextPlural;
		String filterString = "";
		
		if(filters != null && filters.size() > 0) {

			for(SortEntry s : filters) {
				filterString += s.getName() + ", ";
			}
			filterString = filterString.substring(0, filterString.length() - 2);
		}
		
		return 	preText.replace("%c", ""+count).replace("%e", ending).replace("%f", filterString);
		
	}
	
}
