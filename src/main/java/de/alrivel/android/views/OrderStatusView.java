package de.alrivel.android.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrivel.R;

/**
 * FrameLayout showing order state. 
 * 
 * Available Methods to be called externally:
 * 
 * @setCancelable(boolean) whether or not to show the button that cancels the operation
 * @setPizzaImageBonAppetit(boolean) enable / disable showing the thumbs up pizza
 * @setShowTracking(boolean) enable/disable showing the tracking button
 */
public class OrderStatusView extends FrameLayout implements View.OnClickListener  {
	
	public static enum State {
		/** Order is in some stage that does not need a resolution */
		NONE,
		/** Order has been completed successfully and needs a resolution  */
		SUCCEDED,
		/** Order has failed and needs a resolution */
		FAILED,
		/** Order is in a stage that needs some spinner */
		TRY
	}
	
	private ImageView stateImageView;
	private ImageView thumbupImageView;
	private Button closeButton;
	private Button showTrackingButton;
	
	private TextView smalltextTextView;
	private TextView titleTextView;
	
	private ViewGroup trackingContainer;
	/**
	 * An opaque name passed in with setState; this view only stores it and returns it.
	 */
	private String internalState;
	
	private View.OnClickListener closeClickListener;
	private View.OnClickListener trackingClickListener;
	
	private State state;
	
	public OrderStatusView(Context context) {
		this(context, null);
	}

	public OrderStatusView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OrderStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}
	
	/**
	 * Inflates the layout and wires up the child views.
	 */
	private void init() {
		// inflate view into myself
		LayoutInflater.from(getContext()).inflate(R.layout.orderstatus, this, true);
		
		thumbupImageView = (ImageView) this.findViewById(R.id.orderstatus_pizzaimage_thumbup);
		// INVISIBLE keeps the image's space in the layout, unlike GONE.
		thumbupImageView.setVisibility(INVISIBLE);
		closeButton = ((Button) findViewById(R.id.orderstatus_close));
		closeButton.setOnClickListener(this);
		stateImageView = (ImageView) this.findViewById(R.id.orderstatus_image);

		smalltextTextView = (TextView) this.findViewById(R.id.orderstatus_smalltext);
		titleTextView = (TextView) this.findViewById(R.id.orderstatus_title);
	
		trackingContainer = (ViewGroup) this.findViewById(R.id.orderstatus_tracking_container);
		// Both the container and the button route to trackingClickListener.
		trackingContainer.setOnClickListener(this);
		trackingContainer.setVisibility(GONE);
		
		showTrackingButton = (Button) this.findViewById(R.id.orderstatus_tracking_button);
		showTrackingButton.setOnClickListener(this);
	}

	public void setCancelable(boolean mayCancel) {
		// Visibility is the only record of this flag, because isCancelable reads it back.
		closeButton.setVisibility(mayCancel ? VISIBLE : GONE);
	}

	public boolean isCancelable() {
		return closeButton.getVisibility() == VISIBLE;
	}

	public void setPizzaImageBonAppetit(boolean bonAppetit) {
		thumbupImageView.setVisibility(bonAppetit ? VISIBLE : INVISIBLE);
	}
	
	public void setState(String intName, State state) {
		
		this.state = state;
		
		this.internalState = intName;
		
		// state must not be null, since switching on a null enum throws NullPointerException.
		switch (state) {
		case FAILED:
			stateImageView.setImageResource(R.drawable.state_failed);
			break;

		case SUCCEDED:
			stateImageView.setImageResource(R.drawable.state_succeeded);
			break;

		case TRY:
			stateImageView.setImageResource(R.drawable.state_try);
			((AnimationDrawable) stateImageView.getDrawable()).start();
			break;
			
		case NONE:
			stateImageView.setImageResource(R.drawable.state_none);
			break;

		default:
			break;
		}

		// This overrides any earlier setCancelable call, so a different choice must be made after
		// setState.
		if (state == State.TRY || state == State.NONE) {
			setCancelable(false);
		} else {
			setCancelable(true);
		}
		setPizzaImageBonAppetit(state == State.SUCCEDED);
	}
	
	public void setShowTracking(boolean show) {
		trackingContainer.setVisibility(show ? VISIBLE : GONE);
	}
	
	public void setText(String title, String smalltext) {
		titleTextView.setText(title);
		smalltextTextView.setText(smalltext);
	}
	
	public void setCloseClickListener(View.OnClickListener onClickListener) {
		this.closeClickListener = onClickListener;
	}
	
	public void setTrackingClickListener(View.OnClickListener onClickListener) {
		this.trackingClickListener = onClickListener;
	}
	
	public String getInternalState() {
		return internalState;
	}
	
	public State getState() {
		return state;
	}

	public Button getCloseButton() {
		return closeButton;
	}
	
	/**
	 * Clicks are dropped silently while the matching listener is null.
	 */
	@Override
	public void onClick(View v) {		
		//Check if close button is clicked       
		if (v == closeButton) {
			 if( closeClickListener != null) {
				 closeClickListener.onClick(v);
			 }
		} else if (v == showTrackingButton || v == trackingContainer) {
			if (trackingClickListener != null) {
				trackingClickListener.onClick(v);	
			}
		}
	}

}
