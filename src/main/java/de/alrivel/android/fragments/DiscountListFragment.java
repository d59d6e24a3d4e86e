/*
 * Lists the logged-in profile's discounts and, when the profile has several addresses, groups them
 * under one grey header row per address. onResume rebuilds the data on every resume and hands it
 * to the list adapter created in onCreateView. A tap clears the profile's current address and
 * passes the discount's delivery area to the host activity through DeliverySearchDelegate. Header
 * rows are Discount objects whose store name is null; the adapter uses that to colour them and to
 * hide their detail text.
 */
package de.alrivel.android.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.delegates.DeliverySearchDelegate;
import de.alrivel.entity.Address;
import de.alrivel.entity.Discount;
import de.alrivel.entity.Profile;

import java.util.ArrayList;
import java.util.List;

public class DiscountListFragment extends ArgumentFragment implements AdapterView.OnItemClickListener, TitledFragment {
    /**
     * Null when the host does not implement the interface or after onDetach; onItemClick checks
     * for this.
     */
    private DeliverySearchDelegate listSelectListener;
    private ListView listView;
    private TextView listTextView;
    private View view;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DeliverySearchDelegate)
            listSelectListener = (DeliverySearchDelegate) activity;
        else
            System.err.println(activity.toString() + " must implement DeliverySearchDelegate");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listSelectListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception while building the view prints its trace and returns null, leaving the
        // fragment without a view.
        try {
            view = inflater.inflate(R.layout.discount_fragment, null);
            listView = (ListView) view.findViewById(R.id.discount_list);
            listView.setOnItemClickListener(this);
            listTextView = (TextView) view.findViewById(R.id.discount_listtext);
            listTextView.setText(R.string.currently_no_dealz);
            listView.setAdapter(new BaseListAdapter<Discount>(view.getContext()) {
                @Override
                public ViewHolder<? extends Discount> getViewHolderForViewType(int viewType) {
                    return new DiscountListViewHolder();
                }

                @Override
                protected void onViewHolderPrepared(ViewHolder<? extends Discount> viewHolder, int viewType, int position) {
                    // A null store name marks a header row, which gets the light grey background;
                    // every other row is set to transparent explicitly.
                    if (getItem(position).getStoreName() == null)
                        viewHolder.setBackgroundColor(DiscountListFragment.this.getResources().getColor(R.color.light_grey));
                    else
                        viewHolder.setBackgroundColor(Color.TRANSPARENT);
                }

                class DiscountListViewHolder implements ViewHolder<Discount> {
                    private View view;
                    private TextView city;
                    private TextView detail;
                    private TextView value;

                    @Override
                    public View initLayout(LayoutInflater inflater) {
                        view = inflater.inflate(R.layout.discount_row, null);
                        city = (TextView) view.findViewById(R.id.discountrow_city);
                        detail = (TextView) view.findViewById(R.id.discountrow_detail);
                        value = (TextView) view.findViewById(R.id.discountrow_value);
                        return view;
                    }

                    @Override
                    public void setBackgroundColor(int color) {
                        view.setBackgroundColor(color);
                    }

                    @Override
                    public void setForegroundColor(int color) {

                    }

                    @Override
                    public void setData(BaseListAdapter<Discount> adapter, Discount data) {
                        // Street and city are joined by a middle dot, e.g. "Main St 5 · 12345
                        // Town" for a header row.
                        city.setText(data.getStreet() + " · " + data.getCity());
                        value.setText(DiscountListFragment.this.getString(R.string.percent, data.getDiscountValue()));
                        if (data.getStoreName() == null)
                            detail.setVisibility(View.GONE);
                        else {
                            detail.setText(data.getStoreName());
                            detail.setVisibility(View.VISIBLE);
                        }
                        // The percent container is shown only when a discount value exists.
                        view.findViewById(R.id.discountrow_valuecontainer).setVisibility(data.getDiscountValue() != null ? View.VISIBLE : View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        List<Discount> storeDiscounts = null;
        // When logged out the adapter keeps whatever data it had, and the empty text is shown.
        if (Profile.isLoggedIn()) {
            storeDiscounts = Profile.get().getDiscountList();
            // With several addresses, discounts are bucketed by delivery area id and re-emitted in
            // address order, each bucket preceded by a header. E.g. addresses A (area 7) and B
            // (area 9) with discounts d1(7), d2(9), d3(7) and d4(12) give [header A, d1, d3,
            // header B, d2]; d4 matches no address and is dropped. With one address the list is
            // used as is.
            if (Profile.get().getAddressList().size() > 1) {
                SparseArray<List<Discount>> daDiscounts = new SparseArray<>();
                for (Discount discount : storeDiscounts) {
                    if (daDiscounts.get(discount.getDeliveryAreaId()) == null)
                        daDiscounts.put(discount.getDeliveryAreaId(), new ArrayList<Discount>());
                    daDiscounts.get(discount.getDeliveryAreaId()).add(discount);
                }
                storeDiscounts = new ArrayList<>();
                for (final Address address : Profile.get().getAddressList()) {
                    List<Discount> discounts = daDiscounts.get(address.getDeliveryAreaId());
                    if (discounts != null && discounts.size() > 0) {
                        // The header row is built from the address fields; its null store name
                        // marks it as a header.
                        storeDiscounts.add(new Discount(null) {
                            @Override
                            public String getStreet() {
                                return address.getStreet() + " " + address.getStreetNo();
                            }

                            @Override
                            public String getCity() {
                                return address.getZipcode() + " " + address.getCity();
                            }

                            @Override
                            public String getStoreName() {
                                return null;
                            }

                            @Override
                            public Integer getDeliveryAreaId() {
                                return address.getDeliveryAreaId();
                            }
                        });
                        storeDiscounts.addAll(discounts);
                        // Removing the bucket means a later address with the same delivery area id
                        // gets no second header or copy of the discounts.
                        daDiscounts.remove(address.getDeliveryAreaId());
                    }
                }
            }
            ((BaseListAdapter)listView.getAdapter()).setData(storeDiscounts);
        }
        // The empty text shows whenever nothing is listed, including when logged out.
        listTextView.setVisibility(storeDiscounts != null && storeDiscounts.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Discount discount = (Discount) listView.getAdapter().getItem(position);
        // The current address is cleared before the delegate is told, with true passed as the
        // second argument.
        Profile.get().setCurrentAddress(null);
        if (listSelectListener != null)
            listSelectListener.didSelectDeliveryArea(discount.getRelatedDeliveryArea(), true);
    }

    @Override
    public String getTitle() {
        return getString(R.string.discount_fragment_title);
    }

    @Override
    public void onNewArguments(Bundle args) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
