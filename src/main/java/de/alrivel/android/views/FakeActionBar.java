/*
 * A custom ViewGroup that works as a collapsible header bar: it inflates one layout, moves chosen
 * views out of it into itself, and places them by hand for whatever height it is given. Callers
 * push a height through setHeight; onMeasure uses that height, and both onMeasure and onLayout run
 * measureAndOrLayout, which derives alpha fades and positions for the logos, search row, login
 * teaser and button row from it. Clicks, search-field focus changes and autocomplete picks go to
 * the StartActivity given to setListener, which must be set before any of these events or
 * setHeight, as those paths use it unconditionally. Min and max heights come from the
 * FakeActionBarManager singleton.
 */
package de.alrivel.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.adapter.ZipCodeCompletionArrayAdapter;
import de.alrivel.android.utils.CustomKeyboard;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Profile;

/**
 * Implements the three listener interfaces so the bar itself handles clicks on its children, picks
 * from the autocomplete dropdown and focus changes of the search field.
 */
public class FakeActionBar extends ViewGroup implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

    /**
     * Callback set for the bar's events; the shown code calls methods with these names on the
     * StartActivity field.
     */
    public interface FakeActionBarListener {
        public void onNavigationDrawerIndicatorClicked();

        public void onButtonSearchClicked();

        public void onButtonLocationClicked();

        public void onButtonSortClicked();

        public void onButtonLoginClicked();

        public void onAreaChosen(DeliveryArea area);
    }

    private StartActivity startActivity;

    //Overall view
    private View rootView;

    //Navigation drawer indicator
    private LinearLayout navigationDrawerIndicator;
    /**
     * X offset in px of the drawer indicator, changed only through setIndicatorPosition.
     */
    private int indicatorLeft = 0;

    //Search
    private ViewGroup searchLayout;
    /**
     * Starts false, so the search layout stays GONE until setSearchAvailbility(true) is called.
     */
    private boolean searchAvailbility;

    //Buttons
    private LinearLayout buttons;
    private LinearLayout buttonSearch;
    private LinearLayout buttonLocation;
    private LinearLayout buttonSort;
    private LinearLayout buttonLogin;
    private ImageButton buttonLocationEmbedded;

    //LOGO
    private ImageView logoLarge;
    private LinearLayout logoSmall;
    /**
     * Side length in px of the square large logo; it is also the base of the search row's left
     * offset.
     */
    private int logoWidth;

    //Textviews
    private AddressAutoCompleteTextView edittextSearch;

    //Layouting
    private int currentHeight;
    /**
     * Hint shown while the search field has no focus; null or empty means the zipcode hint is used
     * instead.
     */
    private String searchPseudoHintText;

    //Claim
    private ImageView loginTeaser;

    /**
     * Child indices into the buttons row used by setButtonMode, so they only match if the layout
     * orders the buttons search, location, sort, login.
     */
    public static final int BUTTON_SEARCH = 0;
    public static final int BUTTON_LOCATION = 1;
    public static final int BUTTON_SORT = 2;
    public static final int BUTTON_LOGIN = 3;

    public FakeActionBar(Context context) {
        super(context);
        initViews();
    }

    public FakeActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public void setListener(StartActivity startActivity) {
        this.startActivity = startActivity;
    }

    private void initViews() {
        // For example, a 600dp-wide screen gives dp(130), so the manager's max height becomes
        // 160dp.
        logoWidth = Utils.getScreenWidthInDp() >= 590 ? dp(130) : dp(100);
        FakeActionBarManager.getInstance().setMaxHeight(logoWidth + dp(30));

        // Inflated with no parent; initView then moves the views marked addToThis from this tree
        // into the bar.
        rootView = inflate(getContext(), R.layout.fake_action_bar, null);

        setBackgroundResource(R.drawable.test_actionbarborder);

        /* Navigation drawer indicator */
        navigationDrawerIndicator = (LinearLayout)initView(R.id.navigation_drawer_indicator, true, true);
        // initView returns null for an id it cannot find, hence the guard.
        if (navigationDrawerIndicator != null) navigationDrawerIndicator.setBackgroundResource(R.drawable.white_with_states);

        /* Logo. Note that there are two views that just cross-fade via alpha */
        logoLarge = (ImageView)initView(R.id.logo_large, true, true);
        logoSmall = (LinearLayout)initView(R.id.logo_small, true, true);
        if (logoSmall != null) logoSmall.setBackgroundResource(R.drawable.white_with_states);

        /* Login claim */
        loginTeaser = (ImageView)initView(R.id.login_teaser, true, true);

        /* Buttons */
        buttonSearch = (LinearLayout)initView(R.id.actionbar_button_search, true, false);
        buttonLocation = (LinearLayout)initView(R.id.actionbar_button_location, true, false);
        buttonSort = (LinearLayout)initView(R.id.actionbar_button_sort, true, false);
        buttonLogin = (LinearLayout)initView(R.id.actionbar_button_login, true, false);
        buttonLocationEmbedded = (ImageButton)initView(R.id.button_location_embedded, true, false);
        // The row container is added with its buttons still inside, so only the container is
        // placed by this class.
        buttons = (LinearLayout)initView(R.id.actionbar_buttons, false, true);

        /* Edittextsearch */
        edittextSearch = (AddressAutoCompleteTextView)initView(R.id.edittext_search, true, false);

        /* Search background */
        searchLayout = (ViewGroup)initView(R.id.search_layout, false, true);

        // Auto complete input
        ZipCodeCompletionArrayAdapter adapter = new ZipCodeCompletionArrayAdapter(getContext());
        // Threshold 1 means suggestions appear after the first typed character.
        edittextSearch.setAdapter(adapter);
        edittextSearch.setOnItemClickListener(this);
        edittextSearch.setOnFocusChangeListener(this);
        edittextSearch.setThreshold(1);

        //set button modes to current state
        FakeActionBarManager.getInstance().updateButtonModes();

        // Starts with the zipcode hint until setSearchPseudoHint supplies another one.
        setZipcodeHint();
    }

    /**
     * Finds the view in the inflated tree; when addToThis is set it detaches the view from its
     * inflated parent before adding it here, because a view can have only one parent. Missing ids
     * are logged and null is returned.
     */
    private View initView(int viewId, boolean onClickListener, boolean addToThis) {
        View view = rootView.findViewById(viewId);
        if (view != null) {
            if (addToThis) {
                ((ViewGroup)view.getParent()).removeView(view);
                addView(view);
            }
            if (onClickListener) view.setOnClickListener(this);
        } else {
            System.err.println("Did not find view: " + viewId);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Ignores picks that carry no valid adapter position.
        if(position != AdapterView.INVALID_POSITION ) {
            DeliveryArea area = (DeliveryArea) adapterView.getAdapter().getItem(position);
            // Replaces the typed text with the picked area's zipcode.
            edittextSearch.setText(area.getZipcode());

            edittextSearch.clearListSelection();
            edittextSearch.dismissDropDown();
            // Losing focus triggers onFocusChange(false), which puts the pseudo hint back if one
            // is set.
            edittextSearch.clearFocus();

            startActivity.onAreaChosen(area);
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch compares the clicked view by identity against the fields filled in
        // initViews.
        if (v == navigationDrawerIndicator || v == logoLarge || v == logoSmall) {
            startActivity.onNavigationDrawerIndicatorClicked();
        }
        if (v == buttonSearch) {
            // Expands the bar and applies the max height at once, then focuses the field before a
            // keyboard is shown for it.
            FakeActionBarManager.getInstance().animateToMaximizedState();
            setHeight(FakeActionBarManager.getInstance().getMaxHeight());
            edittextSearch.requestFocus();

            CustomKeyboard customKeyboard = startActivity.getCustomKeyboard();
            // Without a custom keyboard the system soft input is forced open for the search field.
            if (customKeyboard == null) {
                InputMethodManager inputMethodManager = (InputMethodManager) startActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(edittextSearch, InputMethodManager.SHOW_FORCED);
            } else {
                customKeyboard.showCustomKeyboard(edittextSearch);
            }
            requestLayout();
            startActivity.onButtonSearchClicked();
        }
        if (v == buttonLocation || v == buttonLocationEmbedded) {
            startActivity.onButtonLocationClicked();
        }
        if (v == buttonSort) {
            startActivity.onButtonSortClicked();
        }
        if (v == buttonLogin || v == loginTeaser) {
            startActivity.onButtonLoginClicked();
        }
        if (v == edittextSearch) {
            FakeActionBarManager.getInstance().animateToMaximizedState();
        }
    }

    /**
     * Stores the height that onMeasure reports. With a custom keyboard the dropdown gets half the
     * screen height minus the field's bottom, e.g. a 1920px screen and a bottom at 200px give
     * 760px.
     */
    public void setHeight(int newHeight) {
        currentHeight = newHeight;
        requestLayout();

        if (startActivity.getCustomKeyboard() != null) {
            edittextSearch.setDropDownHeight((int)(Utils.getScreenHeightInPx() *0.5 - edittextSearch.getBottom()));
        }
    }

    /**
     * Called by onMeasure with measure only, l and t at 0 and r, b as the measured size, and by
     * onLayout with layout only; r serves as the bar's width in every position below.
     */
    protected void measureAndOrLayout(boolean changed, int l, int t, int r, int b, boolean measure, boolean layout) {

        FakeActionBarManager fabm = FakeActionBarManager.getInstance();

        int newHeight = b - t;
        //Logo switch range
        float logoDelta = mapValueToUnit(newHeight, fabm.getMinHeight(), dp(90));

        //Search, Claim visibility range
        float teaserDelta = mapValueToUnit(newHeight, fabm.getMaxHeight() * 0.4f, fabm.getMaxHeight() * 0.8f);

        //Calculate logo top (dp(13) as we move up maximum delta
        int logoTop = dp(13) - (fabm.getMaxHeight() - newHeight);

        //Calculate search top (4dp to 42dp over the range of minheights)
        int searchTop = (int)(dp(4) + (newHeight - fabm.getMinHeight()) * ((float)dp(38) / fabm.getMinHeight()));

        //Search row
        int searchLeft;
        
        // Wider than 900dp counts as landscape: the teaser shows only when logged out and fades
        // with teaserDelta, while the search row is shown or hidden but not faded.
        if (r > dp(900)) {
            //Landscape
            loginTeaser.setVisibility(Profile.getState() == Profile.ProfileState.LOGGED_OUT ? View.VISIBLE : View.GONE);
            Utils.setAlphaForView(loginTeaser, teaserDelta);
            // Gap in dp between the logo and the search row; dp() is applied when it is used.
            searchLeft = 50;
            measureAndOrLayoutView(loginTeaser, r - dp(390), logoTop + dp(39), r - dp(70), logoTop + dp(129), measure, layout);

            searchLayout.setVisibility(searchAvailbility ? View.VISIBLE : View.GONE);
        } else {
            //Portrait
            loginTeaser.setVisibility(View.INVISIBLE);
            searchLeft = 22;

            // In portrait the search row is hidden below a 60dp height and otherwise fades with
            // teaserDelta.
            searchLayout.setVisibility(isTooNarrowForSearchBar() || !searchAvailbility ? View.GONE : View.VISIBLE);
            Utils.setAlphaForView(searchLayout, teaserDelta);
        }

        Utils.setAlphaForView(logoLarge, logoDelta);
        Utils.setAlphaForView(logoSmall, 1 - logoDelta);

        //Navigation drawer indicator
        measureAndOrLayoutView(navigationDrawerIndicator, indicatorLeft, dp(0), indicatorLeft + dp(16), dp(60), measure, layout);

        //LOGO
        measureAndOrLayoutView(logoLarge, dp(13), logoTop, dp(13) + logoWidth, logoTop + logoWidth, measure, layout);
        measureAndOrLayoutView(logoSmall, dp(13), dp(0), dp(175), dp(60), measure, layout);

        //Search edittext
        if (r > dp(900)) {
            // The landscape search row ends 390dp from the right, where the teaser's box begins.
            measureAndOrLayoutView(searchLayout, dp(searchLeft) + logoWidth, searchTop, r - dp(390), searchTop + dp(40), measure, layout);
        } else {
            measureAndOrLayoutView(searchLayout, dp(searchLeft) + logoWidth, searchTop, r - dp(10), searchTop + dp(40), measure, layout);
        }

        //Button row
        if (measure) {
            // UNSPECIFIED specs let the row report its natural size, which the layout pass below
            // then uses.
            buttons.measure(MeasureSpec.makeMeasureSpec(dp(40), MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(dp(40), MeasureSpec.UNSPECIFIED));
        }
        if (layout) {
            int width = buttons.getMeasuredWidth();
            int height = buttons.getMeasuredHeight();
            // Right-aligned, 10dp from the top; not measured again because onMeasure already did
            // it.
            measureAndOrLayoutView(buttons, r - width, dp(10), r, height + dp(10), false, true);
        }
    }

    public boolean isTooNarrowForSearchBar() {
        // Uses the height stored by setHeight, not the height last laid out.
        return currentHeight < Utils.dp(60);
    }

    /**
     * Maps the value linearly onto 0..1 and clamps it, e.g. (75, 60, 90) gives 0.5 and 100 gives
     * 1.
     */
    private float mapValueToUnit(float currentValue, float minValue, float maxValue) {
        float ret = (currentValue - minValue) / (maxValue - minValue);
        if (ret < 0) {
            ret = 0;
        } else if (ret > 1) {
            ret = 1;
        }
        return ret;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout only; children were measured in onMeasure.
        measureAndOrLayout(changed, l, t, r, b, false, true);
    }

    private void measureAndOrLayoutView(View view,int l, int t, int r, int b, boolean measure, boolean layout) {
        if(measure) {
            // EXACTLY specs make each child fill its computed box.
            view.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        if (layout) {
            view.layout(l, t, r, b);
        }
    }

    private int dp(float value) {
        return Utils.dp(value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //Calculated measurements
        int desiredWidth = Utils.getScreenWidthInPx();
        // Height comes from setHeight and stays 0 until it is first called.
        int desiredHeight = currentHeight;

        //Measurements measurements
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //Calculate button margins
        int visibleButtonCount = 0;
        // Only VISIBLE buttons count; buttons hidden by setButtonMode are left out.
        for (int i=0; i<buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i).getVisibility() == View.VISIBLE) {
                visibleButtonCount++;
            }
        }
        // Space left after 167dp plus 32dp per visible button, split over the gaps and clamped to
        // 3dp..20dp. A 400dp width with 3 buttons gives (400 - 263) / 4 = 34dp, clamped to 20dp.
        int margin = (width - dp(32*visibleButtonCount+167)) / (visibleButtonCount+1);
        if (margin < dp(3)) {
            margin = dp(3);
        } else if (margin > dp(20)) {
            margin = dp(20);
        }

        // Margins are set before the button row is measured in measureAndOrLayout, so the new
        // spacing counts in its width.
        setButtonMargins(margin);

        //Do measurement
        measureAndOrLayout(false, 0, 0, width, height, true, false);

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    public void setButtonMode(int ButtonIndex, boolean enabled, boolean showText) {
        // ButtonIndex is one of the BUTTON_* constants; each child is cast to LinearLayout.
        LinearLayout button = (LinearLayout)buttons.getChildAt(ButtonIndex);

        if (enabled) {
            button.setVisibility(View.VISIBLE);

            //View is currently only visible if it is enabled in some mode
            TextView tv = (TextView) button.getChildAt(1);
            tv.setVisibility(showText ? View.VISIBLE : View.GONE);

        } else {
            // GONE also takes the button out of the margin count in onMeasure.
            button.setVisibility(View.GONE);
        }

        requestLayout();
    }

    /**
     * Sets only the right margin of every button in the row.
     */
    public void setButtonMargins(int margin) {
        for (int i=0; i<buttons.getChildCount(); i++) {
            LinearLayout button = (LinearLayout)buttons.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)button.getLayoutParams();
            layoutParams.setMargins(0, 0, margin, 0);
        }

        requestLayout();
    }

    public void setClaimVisibility(boolean visible) {
        // measureAndOrLayout sets the teaser's visibility again on each pass, so this holds only
        // until the next measure or layout.
        loginTeaser.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setIndicatorPosition(int pos) {
        // A relayout is requested only when the position actually changes.
        if (indicatorLeft != pos) {
            indicatorLeft = pos;
            requestLayout();
        }
    }

    public void setSearchPseudoHint(String hintText) {
        searchPseudoHintText = hintText;
        // Null or empty falls back to the zipcode hint; otherwise the hint is set, and typed text
        // that is a prefix of it is cleared, e.g. hint "Main St 5" with text "Main".
        if (hintText == null || hintText.length() <= 0) {
            setZipcodeHint();
        } else {
            edittextSearch.setHint(hintText);

            if (hintText.startsWith(edittextSearch.getText().toString())) {
                edittextSearch.setText("");
            }
        }
    }

    public AddressAutoCompleteTextView getEdittextSearch() {
        return edittextSearch;
    }

    public void setSearchAvailbility(boolean availability) {
        // Stored flag is read in measureAndOrLayout to show or hide the search layout.
        searchAvailbility = availability;
        requestLayout();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Gaining focus expands the bar and shows the zipcode hint; losing it restores the pseudo
        // hint if one is set.
        if (v == edittextSearch) {
            if (hasFocus) {
                FakeActionBarManager.getInstance().animateToMaximizedState();
                setZipcodeHint();
            } else {
                if (searchPseudoHintText != null && searchPseudoHintText.length() > 0) {
                    edittextSearch.setHint(searchPseudoHintText);
                }
            }
        }
    }

    private void setZipcodeHint() {
        // Hint comes from a string resource id chosen by Utils.
        edittextSearch.setHint(Utils.getZipcodeHintStringResId());
    }
}
