/*
 * Loads an image from a file path, downsamples and rotates it, shows it in a crop view with a
 * movable highlight rectangle and a live preview of the crop, and, on the crop button or the save
 * menu item, writes the crop as a JPEG into the cache directory and passes its Uri and size to the
 * host activity. onActivityCreated reads the arguments, wires the views and registers a one-shot
 * pre-draw hook. Once the container is measured, that hook calls calculateLayoutDimensions, which
 * hands scaling and size limits to a smartphone or tablet behaviour object and then starts the
 * rectangle setup. The rectangle setup moves between the job thread and the handler's thread
 * through a latch. A static timer shared by every instance drives the animated dash lines.
 */
package eu.janmuller.android.simplecropimage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.alrivel.R;
import de.alrivel.android.utils.Utils;
import de.alrivel.android.views.CompatibleButton;
import de.alrivel.android.views.OnFlingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Fragment that shows an image with a crop rectangle and returns the cropped image
 * to the hosting activity.<br>
 * <br>
 * The hosting activity must implement {@link OnAvatarPassedListener}.<br>
 * <br>
 * Arguments read from the fragment arguments (or from the saved {@code CropImageFragment.BUNDLE}):<br>
 *  + {@code CropImageFragment.IMAGE_PATH} -> The source image on your device<br>
 *  + {@code CropImageFragment.IMAGE_ORIENTATION} -> The value for the image's EXIF Orientation tag (integer, required)<br>
 *  + {@code CropImageFragment.MINIMUM_X}, {@code CropImageFragment.MINIMUM_Y} -> The minimum size of the cropping rectangle (integers, required)<br>
 *  + {@code CropImageFragment.DASH_LINES} -> Either {@code CropImageFragment.ANIMATED} or {@code CropImageFragment.NON_ANIMATED}<br>
 *  + {@code CropImageFragment.ASPECT_X}, {@code CropImageFragment.ASPECT_Y} -> The default aspect ratio (integers, required)<br>
 *  + {@code CropImageFragment.CIRCLE_CROP} -> Any string value enables a circular crop<br>
 */
@SuppressLint("NewApi")
public class CropImageFragment extends MonitoredFragment implements OnFlingListener {
	
	//public possible values for the fragment
	public static final String IMAGE_PATH = "imagePath";
	/**
	 * Required integer passed to Utils.rotateBitmap. If it is missing or not an Integer,
	 * setValuesFromIntent throws IllegalArgumentException.
	 */
	public static final String IMAGE_ORIENTATION = "imageOrientation";

	/**
	 * Any non-null string under this key turns on circle crop and software layering. The 1:1
	 * aspect it sets is then replaced by the required ASPECT_X and ASPECT_Y values.
	 */
	public static final String CIRCLE_CROP = "circleCrop";
	/**
	 * Required integers. When both are non-zero, the default rectangle takes its side from the
	 * behaviour's calculateMinimumCropSize, fed with the larger of the two.
	 */
	public static final String MINIMUM_X = "minimumX";
	public static final String MINIMUM_Y = "minimumY";
	
	/**
	 * Must be ANIMATED (0) or NON_ANIMATED (1). A missing key, a non-Integer or any other number
	 * throws IllegalArgumentException, and ANIMATED starts the shared dash timer.
	 */
	public static final String DASH_LINES = "dashLines";
	public static final int ANIMATED = 0;
	public static final int NON_ANIMATED = 1;

	/**
	 * Required integers. If either is 0, the default rectangle stays square and the aspect flag
	 * passed to setup is false.
	 */
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";
	/**
	 * Optional; getInt turns an absent key into 0.
	 */
	public static final String OUTPUT_X = "outputX";
	public static final String OUTPUT_Y = "outputY";
	
	/**
	 * Both are optional and default to true. SCALE_UP_IF_NEEDED is handed to Util.transform when
	 * the crop is resized.
	 */
	public static final String SCALE = "scale";
	public static final String SCALE_UP_IF_NEEDED = "scaleUpIfNeeded";
	
	/**
	 * Key under which the argument bundle is saved, so a recreated fragment reads it back instead
	 * of getArguments().
	 */
	public static final String BUNDLE = "Bundle";

	//only used internally
	public static final String FIRST_MEASUREMENT = "FirstMeasurement";
	/**
	 * Saved with FIRST_MEASUREMENT so that a recreated fragment restores false and does not
	 * subtract the 25 dp a second time.
	 */
	public static final String EMPTY_AVAILABLE_HEIGHT = "EmptyAvailableHeight";
	public static final String EMPTY_AVAILABLE_WIDTH = "EmptyAvailableWidth";
	
	private static final String TAG = "CropImage";
	
	//xml widgets
	private CompatibleButton cropButton;

	
	private CropLockableScrollView scroll;
	private RelativeLayout buttonContainer,imageAndPreviewContainer,originalContainer;

	private ImageView preview;
	private TextView title;
	
	//origin of call variables
	private Bitmap mBitmap;
	private String mImagePath;
	/**
	 * Limit in pixels for the longer side that getBitmap aims for when it picks a power-of-two
	 * sample size.
	 */
	final int IMAGE_MAX_SIZE = 1024;
	private int mMinimumX;
	private int mMinimumY;
	private boolean mCircleCrop=false;
	private int mAspectX;
	private int mAspectY;
	private int mOutputX;
	private int mOutputY;
	private int mOrientation;
	/**
	 * Holds the DASH_LINES value. Its default of 0 equals ANIMATED until setValuesFromIntent reads
	 * the argument.
	 */
	private int animatedDashLines;

	/**
	 * Either the fragment arguments or the copy restored from saved state; it is saved again in
	 * onSaveInstanceState.
	 */
	private Bundle mBundle;
	private boolean mScale;
	
	private CropImageBehaviour screensizeBehaviour;
	
	private ProgressBar savingProgress;
	private TextView feedbackTV;

	boolean mSaving;
	boolean mWaitingToPick;
	private HighlightView mCrop;
	/**
	 * Set through setImageScalingFactor and forwarded to calculateMinimumCropSize and to the
	 * crop's setScalingFactor.
	 */
	private float imageScalingFactor;
	
	/**
	 * Inner size of originalContainer minus its padding, measured in the pre-draw hook. Both
	 * values go to calculateMaximumCropSize and to scrollMakesRectangleMove.
	 */
	private float emptyAvailableHeight;
	private float emptyAvailableWidth;
	/**
	 * Filled by setMaximumAvailableScreenSizes from getDimension and view sizes, all of which are
	 * pixel values.
	 */
	private float maxWindowsHeightInDp;
	private float maxWindowsWidthInDp;
	private float maxAvailableWidthInDp;
	private float maxAvailableHeightInDp;
	private boolean isLandscape;
	private CropImageView mImageView;
	private ViewTreeObserver.OnPreDrawListener preDrawListener;
	
	//time variables for dash line timer
	private static Timer timer = new Timer();
	/**
	 * Tick counter for the dash animation, reset to 0 each time the timer restarts.
	 */
	public static int elapsedTime = 0;
	/**
	 * A Handler with no argument binds to the looper of the thread that constructs the fragment,
	 * and every mHandler.post runs there.
	 */
	private final Handler mHandler = new Handler();
	private boolean useDashLines = false;
	
	//optimize measurement stage
	private boolean firstMeasurement = true;
	
	private ContentResolver mContentResolver;
	
	OnAvatarPassedListener avatarPasser;
	/**
	 * Accepted DASH_LINES values, built while the argument is checked.
	 */
	public List<Integer> dashLineValues;		
	private boolean mScaleUp = true;
	private boolean isSmartphone;
	
	/**
	 * Passed to BitmapManager in onPause so that decoding tied to this set is cancelled.
	 */
	private final BitmapManager.ThreadSet mDecodingThreads =
		new BitmapManager.ThreadSet();
	
	/**
	 * attachToRoot is false because the fragment manager attaches the returned view itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.crop_photo_edit, container, false);	
	}

	/**
	 * Order matters here: the saved measurements are restored before the pre-draw hook can read
	 * them, and the views and content resolver must be in place before setValuesFromIntent uses
	 * mImageView and getBitmap.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onActivityCreated(Bundle bundle) {		
		if(bundle != null){
			// The type checks make a missing or mistyped key keep the field's default.
			if(bundle.containsKey(FIRST_MEASUREMENT) && bundle.get(FIRST_MEASUREMENT) instanceof Boolean)
				firstMeasurement = bundle.getBoolean(FIRST_MEASUREMENT);
			if(bundle.containsKey(EMPTY_AVAILABLE_HEIGHT) && bundle.get(EMPTY_AVAILABLE_HEIGHT) instanceof Float)
				emptyAvailableHeight = bundle.getFloat(EMPTY_AVAILABLE_HEIGHT);
			if(bundle.containsKey(EMPTY_AVAILABLE_WIDTH) && bundle.get(EMPTY_AVAILABLE_WIDTH) instanceof Float)
				emptyAvailableWidth = bundle.getFloat(EMPTY_AVAILABLE_WIDTH);
		}
		
		super.onActivityCreated(bundle);

		View v = getView();

		// A smallest width under 600 dp picks the smartphone behaviour; anything else picks the
		// tablet one.
		isSmartphone = Utils.getSmallestWidthInDp(getActivity().getBaseContext()) < 600 ? true : false; 
		setBehaviourBasedOnScreenSize(isSmartphone);
		
		//find layout in orientation
		if(isAdded())
			isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false;
		
		mContentResolver = getActivity().getContentResolver();

		//RelativeLayout UI
		imageAndPreviewContainer = (RelativeLayout)v.findViewById(R.id.image_and_preview);
		originalContainer = (RelativeLayout)v.findViewById(R.id.crop_photo_layout);
		
		//touches on the container are not consumed
		originalContainer.setOnTouchListener(new View.OnTouchListener() {
			
			// Returning false leaves touches unconsumed, so they reach other handlers.
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return false;
			}
		});
		title = (TextView)v.findViewById(R.id.title);
		preview = (ImageView)v.findViewById(R.id.preview);
		buttonContainer = (RelativeLayout)v.findViewById(R.id.cropbutton_and_progressbar);

		//add buttons listeners
		cropButton = (CompatibleButton)v.findViewById(R.id.crop_button);
		cropButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				returnRightCropSquare();		
			}
		});
		
		mImageView = (CropImageView) v.findViewById(R.id.original);
		mImageView.addCropImage(CropImageFragment.this);
		
		feedbackTV = (TextView) v.findViewById(R.id.login_feedback);
		savingProgress = (ProgressBar) v.findViewById(R.id.login_progressbar);
		
		savingProgress.setVisibility(View.GONE);

		//read the crop parameters
		setValuesFromIntent(bundle);
    	
        //restart the dash line animation timer
        if(animatedDashLines == ANIMATED){
        	// Stops the shared timer, which may belong to an earlier instance, and restarts the
        	// animation count from 0.
        	timer.cancel();
        	timer.purge();
        	elapsedTime = 0;
        	startDashTimer(getActivity(), mImageView);
        }
        screensizeBehaviour.setActionBarFunctionality(getSherlockActivity().getSupportActionBar());
        setHasOptionsMenu(true);
        
        // Runs before the first draw after layout, when the container's size is known.
        preDrawListener =     		
        		new ViewTreeObserver.OnPreDrawListener() {	
        			@Override
        			public boolean onPreDraw() {
        				//get and save height and width for latter use
        				emptyAvailableHeight = (float) originalContainer.getHeight() - originalContainer.getPaddingTop() - originalContainer.getPaddingBottom();
        				emptyAvailableWidth = (float) originalContainer.getWidth()-  originalContainer.getPaddingLeft() - originalContainer.getPaddingRight();
        				Log.d(TAG, "originalContainerHeight: "+ originalContainer.getHeight());
        				
        				// Only the first measurement subtracts 25 dp from the height. A restored
        				// false skips this subtraction.
        				if(firstMeasurement){
        					firstMeasurement = false;
        					emptyAvailableHeight -= Utils.dp(25);
        				}
        				calculateLayoutDimensions();

        				//avoid multiple measurements by removing the hook the second that you consume
        				originalContainer.getViewTreeObserver().removeOnPreDrawListener(this);
        				return false;
        			}
        		};
        		
        		originalContainer.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	/**
	 * Reads the crop parameters from saved state when it is given, otherwise from the arguments.
	 * It loads and rotates the bitmap and throws IllegalArgumentException for any missing required
	 * key.
	 */
	public void setValuesFromIntent(Bundle intentBundle){
		//get image
		mBundle = getArguments();

		//saved state replaces the arguments
		if(intentBundle != null){
			// If the saved state has no BUNDLE entry, mBundle becomes null and nothing is read, so
			// mBitmap keeps its current value.
			mBundle = intentBundle.getBundle(BUNDLE);
		}

		if(mBundle != null){
			if(mBundle.getString(CIRCLE_CROP) != null){
				// setLayerType exists only from API 11, and this check is strictly greater than
				// 11.
				if (android.os.Build.VERSION.SDK_INT > 11) {
					//disabling hardware acceleration
					mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				mCircleCrop = true;
				// X and Y are set as 1
				mAspectX = 1;
				mAspectY = 1;
			}

			mImagePath = mBundle.getString(CropImageFragment.IMAGE_PATH);
			mBitmap = getBitmap(mImagePath);		

			if(mBundle.containsKey(CropImageFragment.IMAGE_ORIENTATION) && mBundle.get(CropImageFragment.IMAGE_ORIENTATION) instanceof Integer)
				mOrientation = mBundle.getInt(CropImageFragment.IMAGE_ORIENTATION);
			else
				throw new IllegalArgumentException("image_orientation must be integer");
			// If rotation throws, the assignment does not happen and mBitmap keeps the unrotated
			// image.
			try {
				mBitmap = Utils.rotateBitmap(mBitmap, mOrientation);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if(mBundle.containsKey(CropImageFragment.DASH_LINES) && mBundle.get(CropImageFragment.DASH_LINES) instanceof Integer){	
				dashLineValues = new ArrayList<Integer>();
				dashLineValues.add(ANIMATED);
				dashLineValues.add(NON_ANIMATED);
				animatedDashLines = mBundle.getInt(CropImageFragment.DASH_LINES);
				boolean validValue = false;
				// The value is valid only if it equals one of the entries in dashLineValues.
				for (int dlv : dashLineValues) {
					if(animatedDashLines == dlv){
						validValue = true;
					}
				}
				if(validValue){
					useDashLines = true;
				}
				else{
					throw new IllegalArgumentException("dash_lines must be a valid integer. i.e. CropFragment.ANIMATED");
				}
			}
			else{
				throw new IllegalArgumentException("dash_lines must be a valid integer. i.e. CropFragment.ANIMATED");
			}

			if(mBundle.containsKey(CropImageFragment.MINIMUM_X) && mBundle.get(CropImageFragment.MINIMUM_X) instanceof Integer)
				mMinimumX = mBundle.getInt(CropImageFragment.MINIMUM_X);
			else
				throw new IllegalArgumentException("minimum_x must be integer");
			if(mBundle.containsKey(CropImageFragment.MINIMUM_Y) && mBundle.get(CropImageFragment.MINIMUM_Y) instanceof Integer)
				mMinimumY = mBundle.getInt(CropImageFragment.MINIMUM_Y);
			else
				throw new IllegalArgumentException("minimum_y must be integer");

			if(mBundle.containsKey(CropImageFragment.ASPECT_X) && mBundle.get(CropImageFragment.ASPECT_X) instanceof Integer)
				mAspectX = mBundle.getInt(CropImageFragment.ASPECT_X);
			else
				throw new IllegalArgumentException("aspect_x must be integer");
			if(mBundle.containsKey(CropImageFragment.ASPECT_Y) && mBundle.get(CropImageFragment.ASPECT_Y) instanceof Integer)
				mAspectY = mBundle.getInt(CropImageFragment.ASPECT_Y);
			else
				throw new IllegalArgumentException("aspect_y must be integer");

			mOutputX = mBundle.getInt(CropImageFragment.OUTPUT_X);
			mOutputY = mBundle.getInt(CropImageFragment.OUTPUT_Y);
			mScale = mBundle.getBoolean(CropImageFragment.SCALE, true);
			mScaleUp = mBundle.getBoolean(CropImageFragment.SCALE_UP_IF_NEEDED, true);
		}
		// Finishing the activity does not end this method early. The caller goes on with its
		// setup.
		if (mBitmap == null) {
			Log.d(TAG, "finish!!!");
			getActivity().finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(CropImageFragment.FIRST_MEASUREMENT, firstMeasurement);
		outState.putFloat(CropImageFragment.EMPTY_AVAILABLE_HEIGHT, emptyAvailableHeight);
		outState.putFloat(CropImageFragment.EMPTY_AVAILABLE_WIDTH, emptyAvailableWidth);
		outState.putBundle(CropImageFragment.BUNDLE, mBundle);
	}

	/**
	 * Wraps originalContainer in a new scroll view of the given orientation. The nesting is
	 * scroll, then LinearLayout, then a centred RelativeLayout, then the container. The container
	 * is removed from its parent before it is added elsewhere, because a view can have only one
	 * parent. The scroll view is then appended to that old parent.
	 */
	public CropLockableScrollView addMainScrollView(int orientation){
		CropLockableScrollView auxScroll = null;

		if(LinearLayout.VERTICAL == orientation){
			auxScroll = new CropVerticalLockableScrollView(getActivity());
		}
		else{
			auxScroll = new CropHorizontalLockableScrollView(getActivity());
		}

		LinearLayout linearLayout  = new LinearLayout(getActivity());

		RelativeLayout relativeLayout = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		relativeLayout.setLayoutParams(rlp);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);   
		linearLayout.setLayoutParams(params);
		linearLayout.setOrientation(orientation);	        

		//add original layout to the inner linear layout
		ViewGroup parent = (ViewGroup) originalContainer.getParent();
		parent.removeView(originalContainer);
		relativeLayout.addView(originalContainer);
		linearLayout.addView(relativeLayout);
		((ViewGroup) auxScroll).addView(linearLayout);
		//add scrollview to the old layout parent
		parent.addView((View) auxScroll);

		((View) auxScroll).setEnabled(true);
		return auxScroll;
	}

	/**
	 * Moves mImageView into a new scroll view placed right of the preview. It then places
	 * buttonContainer below the preview, at the preview's current size, with a top margin equal to
	 * the maximum height plus the container's vertical padding. That height is the available
	 * screen height in landscape and the window height otherwise.
	 */
	public CropLockableScrollView addImageScrollView(int orientation){
		CropLockableScrollView auxScroll = null; 

		if(LinearLayout.VERTICAL == orientation){
			auxScroll = new CropVerticalLockableScrollView(getActivity());
		}
		else{
			auxScroll = new CropHorizontalLockableScrollView(getActivity());
		}
		RelativeLayout relativeLayout = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		rlp.addRule(RelativeLayout.RIGHT_OF, R.id.preview);
		relativeLayout.setLayoutParams(rlp);

		//move the image view into the scroll view
		imageAndPreviewContainer.removeView(mImageView);
		((ViewGroup) auxScroll).addView(mImageView);
		relativeLayout.addView((View) auxScroll);
		//add scrollview to the old layout parent
		imageAndPreviewContainer.addView(relativeLayout);

		float bottomMargin;
		if(isLandscape){
			bottomMargin = maxAvailableHeightInDp + originalContainer.getPaddingBottom() + originalContainer.getPaddingTop();
		}else{
			//it is in vertical orientation
			bottomMargin = maxWindowsHeightInDp + originalContainer.getPaddingBottom() + originalContainer.getPaddingTop();
		}

		RelativeLayout.LayoutParams rlpButton = new RelativeLayout.LayoutParams(preview.getWidth(), preview.getHeight());
		rlpButton.addRule(RelativeLayout.BELOW, R.id.preview);
		rlpButton.topMargin = (int) bottomMargin;
		buttonContainer.setLayoutParams(rlpButton);

		return auxScroll;
	}

	/**
	 * Returns the default display width in pixels and needs getView() to be non-null. It uses
	 * Display.getSize on SDK 11 and up and the older getWidth below that.
	 */
	public int getActivityScreenWidth() {
		WindowManager wm = (WindowManager) this.getView().getContext().getSystemService(Context.WINDOW_SERVICE);

		int deviceWidth;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			deviceWidth = size.x;
		} else {
			Display d = wm.getDefaultDisplay(); 
			deviceWidth = d.getWidth();
		}
		return deviceWidth;
	}
	
	public int getActivityScreenHeight() {
		WindowManager wm = (WindowManager) this.getView().getContext().getSystemService(Context.WINDOW_SERVICE);

		int deviceHeight;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			deviceHeight = size.y;
		} else {
			Display d = wm.getDefaultDisplay(); 
			deviceHeight = d.getHeight();
		}
		return deviceHeight;
	}

	//show the cropped preview to the user
	public void updatePreview() {
		if (preview != null) {
			preview.setImageBitmap(getCropImage());
		}
	}

	private Uri getImageUri(String path) {
		return Uri.fromFile(new File(path));
	}


	/**
	 * Decodes the file in two passes: the first reads only the bounds, and the second decodes with
	 * a sample size. The stream is reopened because the first decode consumes it. Example: at
	 * 3000x2000, log(1024/3000)/log(0.5) is about 1.55, which rounds to 2, so the scale is 4 and
	 * the result about 750x500. At 1400 the ratio rounds to 0, the scale stays 1 and the longer
	 * side stays above 1024. Any IOException gives null.
	 */
	private Bitmap getBitmap(String path) {
		Uri uri = getImageUri(path);
		InputStream in = null;
		try {
			in = mContentResolver.openInputStream(uri);

			//Decode image size only
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, o);
			in.close();


			int scale = 1;
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE /
						(double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = mContentResolver.openInputStream(uri);
			Bitmap b = BitmapFactory.decodeStream(in, null, o2);
			in.close();

			return b;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "file " + path + " not found");
		} catch (IOException e) {
			Log.e(TAG, "file " + path + " not found");
		}
		return null;
	}

	/**
	 * Returns null until mCrop exists or if the bitmap cannot be created, for example with a zero
	 * width. It copies the image-space crop rectangle into a new bitmap, using ARGB_8888 for
	 * circle crops so they keep alpha and RGB_565 otherwise. When attached, it then resizes the
	 * result from pixels to dp.
	 */
	public Bitmap getCropImage() {
		Bitmap croppedImage=null;
		if(mCrop == null){
			//this means the crop rectangle hasn't been initialized
			Log.e("CropImageFragment", "The crop rectangle hasn't been initialized yet");
			return null;
		}
		Rect r = mCrop.getCropRectInImageSpace();

		int width = r.width();
		int height = r.height();
		try{
			croppedImage = Bitmap.createBitmap(width, height, mCircleCrop ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		}
		catch(Exception e){
			e.printStackTrace();
		}

		if (croppedImage == null) {
			return null;
		}

		Canvas canvas = new Canvas(croppedImage);
		Rect dstRect = new Rect(0, 0, width, height);

		// If mBitmap was recycled, the new bitmap is left undrawn.
		if (!mBitmap.isRecycled())
			canvas.drawBitmap(mBitmap, r, dstRect, null);

		if (isAdded()) {
			//convert the pixel size to dp
			Bitmap old = croppedImage;
			// Example: with a ratio of 2, a 300x301 px crop becomes 150x150.5. The difference of
			// 0.5 is within 1, so both become 150 and the output is exactly square.
			float dpRatio = (float)Utils.dp(100)/100;
			float croppedImageWidth = (float)croppedImage.getWidth()/dpRatio;
			float croppedImageHeight = (float)croppedImage.getHeight()/dpRatio;

			//don't worry if it's not perfectly cropped, we should force
			//squared images to be perfetcly squared
			if(Math.abs(croppedImageWidth-croppedImageHeight) <= 1){
				croppedImageHeight = croppedImageWidth = Math.min(croppedImageHeight, croppedImageWidth);
			}

			if(croppedImageWidth > 0 && croppedImageHeight > 0 && croppedImage.getWidth() > 0 && croppedImage.getHeight() > 0){
				croppedImage = Util.transform(new Matrix(), 
						croppedImage, (int)croppedImageWidth, (int)croppedImageHeight, mScaleUp);
			}
			// Util.transform may return a new bitmap. Only then is the intermediate one recycled.
			if(old != croppedImage){
				old.recycle();
			}
		}  

		return croppedImage;
	}

	/**
	 * Encodes the crop as a JPEG at quality 100 and overwrites one fixed file in the cache
	 * directory. It then passes that file's Uri, the crop size and offsets of 0 to avatarPasser,
	 * which is set in onAttach. Nothing happens while no crop is available.
	 */
	public void returnRightCropSquare() {
		//prepare byte array for bitmap
		Bitmap b = getCropImage();
		if (b == null) {
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] bitmapData = bos.toByteArray();
	
		//write the bytes in file
		try{
			File picFile = new File(getActivity().getCacheDir(), "temporal.tmp");
			FileOutputStream fos = new FileOutputStream(picFile);
			try {
				fos.write(bitmapData);
				fos.flush();
			} finally {
				fos.close();
			}

			Log.d(TAG, "File successfully created at Uri: "+Uri.fromFile(picFile));
			//send the file uri and the size of the cropped image back; the offsets are 0
			avatarPasser.returnAvatarBitmap(Uri.fromFile(picFile),getCropImage().getWidth(),getCropImage().getHeight(),0,0);
		} catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Shows mBitmap, then runs a job. The job posts a swap and centring step to mHandler and
	 * blocks on the latch until that step has run. Only after that does it call
	 * mStartCroppingRectangle, so the image matrix it reads is already updated.
	 */
	private void createCroppingRectangle() {
		mImageView.setImageBitmapResetBase(mBitmap, true);

		Util.startBackgroundJob(this, null, "Bitte, warten Sie…",
				new Runnable() {
			public void run() {
				final CountDownLatch latch = new CountDownLatch(1);
				final Bitmap b = mBitmap;
				mHandler.post(new Runnable() {
					public void run() {
						// The swap happens only if mBitmap changed between the capture above and
						// this post. Then the old bitmap is recycled.
						if (b != mBitmap && b != null) {
							mImageView.setImageBitmapResetBase(b, true);
							mBitmap.recycle();
							mBitmap = b;
						}
						if (mImageView.getScale() == 1F) {
							mImageView.center(true, true);
						}
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					// An interrupt while waiting is rethrown unchecked, and the rectangle is not
					// created.
					throw new RuntimeException(e);
				}
				mStartCroppingRectangle.run();
			}
		}, mHandler);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		
		BitmapManager.instance().cancelThreadDecoding(mDecodingThreads);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The timer is static, so cancelling it here stops the dash animation for every instance.
		if (animatedDashLines == ANIMATED) {
			timer.cancel();
			timer.purge();
		}

		// After this, getCropImage skips drawing because it checks isRecycled.
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}

	/**
	 * Builds the default highlight rectangle. run() reads the image matrix on the caller's thread,
	 * then posts makeDefault and the crop setup to mHandler.
	 */
	Runnable mStartCroppingRectangle = new Runnable(){
		Matrix mImageMatrix;
		float mScale = 1F;

		// Places the rectangle at 0,0. Example without minimums: an 800x600 bitmap gives a side of
		// 600*4/5=480, aspect 4:3 makes it 480x360, and aspect 3:4 makes it 360x480. The products
		// come before the divisions to keep integer precision.
		private void makeDefault() {
			HighlightView hv = new HighlightView(mImageView);
			if (useDashLines)
				hv.drawDashLines(animatedDashLines);
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();

			Rect imageRect = new Rect(0, 0, width, height);

			boolean minimumPassed = false;
			int cropWidth, cropHeight;
			int x,y;
			if(mMinimumX != 0 && mMinimumY != 0){
				boolean isLandscape = mBitmap.getWidth() > mBitmap.getHeight() ? true : false;
				// Both minimums are overwritten with the computed size, so a later call starts
				// from that value rather than from the argument.
				mMinimumX =  mMinimumY = screensizeBehaviour.calculateMinimumCropSize(imageScalingFactor, Math.max(mMinimumX, mMinimumY), isLandscape);

				minimumPassed = true;
				cropWidth = mMinimumX;
				cropHeight = mMinimumY;
			}
			else{
				// Make the default size about 4/5 of the width or height
				int cropSide =  (Math.min(width, height)*4/5);
				cropWidth = cropHeight = cropSide;
				if(mAspectX != 0 && mAspectY != 0){
					if (mAspectX > mAspectY) {
						cropHeight = cropSide * mAspectY / mAspectX;
					} else {
						cropWidth = cropSide * mAspectX / mAspectY;
					}
				}
			}
			y = 0;
			x = 0;
			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			if(minimumPassed){
				hv.setup(mImageMatrix, imageRect, 
						cropRect, 
						mCircleCrop, (mMinimumX != 0 && mMinimumY != 0), mMinimumX, mMinimumY);
			}
			else
				hv.setup(mImageMatrix, imageRect, cropRect, mCircleCrop, (mAspectX != 0 && mAspectY != 0));
			// Clearing first leaves exactly one highlight, which the size check below relies on.
			mImageView.mHighlightViews.clear();
			mImageView.add(hv);
		}

		public void run(){
			mImageMatrix = mImageView.getImageMatrix();
			mHandler.post(new Runnable() {
				public void run() {
					mWaitingToPick = false;

					makeDefault(); 

					mImageView.invalidate();
					if (mImageView.mHighlightViews.size() == 1) {
						mCrop = mImageView.mHighlightViews.get(0);
						//the maximum crop size depends on the screen behaviour
						int maxCropSide = screensizeBehaviour.calculateMaximumCropSize(mImageView,emptyAvailableWidth,emptyAvailableHeight,getScroll()!= null);
						//limit the crop size
						mCrop.setMaximum(maxCropSide, maxCropSide);
						mCrop.setScalingFactor(imageScalingFactor);
						//set the highlight view focus 
						mCrop.setFocus(true);
						//update preview picture
						updatePreview();
					}

				}
			});
		}
	};

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public CropImageFragment(){

	}

	public void setScroll(CropLockableScrollView csv){
		scroll = csv;
	}

	public void setImageScalingFactor(float scale){
		this.imageScalingFactor = scale;
	}


	public CropLockableScrollView getScroll() {
		return scroll;
	}

	public CompatibleButton getCropButton() {
		return cropButton;
	}

	public float getEmptyAvailableWidth() {
		return emptyAvailableWidth;
	}

	public float getEmptyAvailableHeight() {
		return emptyAvailableHeight;
	}

	public float getMaxWindowsHeightInDp() {
		return maxWindowsHeightInDp;
	}

	public float getMaxWindowsWidthInDp() {
		return maxWindowsWidthInDp;
	}

	public float getMaxAvailableWidthInDp() {
		return maxAvailableWidthInDp;
	}

	public float getMaxAvailableHeightInDp() {
		return maxAvailableHeightInDp;
	}


	/**
	 * After makeDefault both minimums are equal, so this returns the computed side.
	 */
	public int getMinimumCropSide(){
		return Math.min(mMinimumX, mMinimumY);
	}

	public RelativeLayout getContainer(){
		return originalContainer;
	}
	
	//interface that needs to be implemented by the passer of this fragment
	public interface OnAvatarPassedListener {
		public void returnAvatarBitmap(Uri data, int imageWidth, int imageHeight, int offsetX, int offsetY);
	}

	/**
	 * Ticks immediately and then every 300 ms. Each tick posts to the UI thread and passes the
	 * current elapsedTime before incrementing it, so the first value is 0.
	 */
	protected static void startDashTimer(final Activity activity, final CropImageView civ){
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {				 
					@Override
					public void run() {
						civ.notifyElapsedTimeChange(elapsedTime++);	
					}
				});

			}
		},0,300);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu1,
			MenuInflater inflater) {
		inflater.inflate(R.menu.crop_image_menu, menu1);
		menu1.findItem(R.id.save_crop_menuitem).getActionView();

		super.onCreateOptionsMenu(menu1, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The save item takes the same path as the crop button. The superclass result is returned
		// either way.
		if(item.getItemId() == R.id.save_crop_menuitem)
			returnRightCropSquare();
		return super.onOptionsItemSelected(item);
	}
	public void setBehaviourBasedOnScreenSize(Boolean isSmartphone){
		if(isSmartphone){
			setBehaviour(new CropImageSmartphoneBehaviour());
		}
		else{
			setBehaviour(new CropImageTabletBehaviour());
		}
	}

	public void setBehaviour(CropImageBehaviour behaviour) {
		this.screensizeBehaviour = behaviour;
	}


	/**
	 * Fails at attach time with a ClassCastException naming the activity if it does not implement
	 * OnAvatarPassedListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			avatarPasser = (OnAvatarPassedListener) activity;
		}catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAvatarPassedListener");
		}
	}

	@Override
	public void onFlingStarted() {
	}

	@Override
	public void onFlingStopped() {
	}

	/**
	 * Expects mCrop and scroll to be set. Both rectangles are read before the preview refresh, and
	 * the scroll view then computes the new crop rectangle from them and the free space.
	 */
	@Override
	public void onFlingChanged() {
		
	    Rect rInSpace = mCrop.getCropRectInScreenSpace();
	    Rect rInImage = mCrop.getCropRectInImageSpace();
	    
	    //update preview
	    updatePreview();
	    
		mCrop.setCropRectangle(
				scroll.scrollMakesRectangleMove(rInSpace, rInImage,
						originalContainer, (int)emptyAvailableHeight, (int)emptyAvailableWidth));
	}
	
	/**
	 * The sizes are computed first because the behaviour receives this fragment when it scales.
	 * The rectangle setup is asynchronous, so the preview shows the whole bitmap until
	 * updatePreview replaces it with the crop.
	 */
	public void calculateLayoutDimensions() {
		if(mBitmap != null){
			//calculate the dimensions of the maximum crop rectangle in screens
			setMaximumAvailableScreenSizes();

			//center and scale image
			mBitmap = screensizeBehaviour.scaleImage(mBitmap, CropImageFragment.this, isLandscape);
			//draw the square
			createCroppingRectangle();

			preview.setImageBitmap(mBitmap);
			mImageView.setAdjustViewBounds(true);
			mImageView.setImageBitmap(mBitmap);

			//replace layout and containers
			screensizeBehaviour.replacePreviewAndImage(mImageView, imageAndPreviewContainer,isLandscape);
		}
	}
	
	//calculate the dimensions of the maximum crop rectangles and frames
	public void setMaximumAvailableScreenSizes(){
		float originalContainerVerticalPadding = originalContainer.getPaddingTop() + originalContainer.getPaddingBottom();
		float marginHeight = 0;
		if((title != null) & (cropButton != null) & (buttonContainer != null)){
			marginHeight = title.getPaddingTop() + title.getPaddingBottom();
			marginHeight += cropButton.getPaddingBottom() + cropButton.getPaddingTop();
			marginHeight += buttonContainer.getPaddingTop();
			marginHeight += originalContainerVerticalPadding + Utils.dp(20);
		}
		float totalMarginHeight = marginHeight;
		float marginWidth = originalContainer.getPaddingLeft() + originalContainer.getPaddingRight();
		totalMarginHeight += title.getHeight() + cropButton.getHeight();
		marginWidth += Utils.dp(20);
		
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) preview.getLayoutParams();
		float previewWidth = 0;
		if(preview.getVisibility() == View.VISIBLE){
			previewWidth = preview.getWidth() + rp.rightMargin;
		}
		float totalPreviewWidth = previewWidth;
		if(!screensizeBehaviour.isPreviewMovedOverImage(mBitmap, isLandscape)){
			marginWidth += totalPreviewWidth;
		}
		
		// With no bitmap the four maxima keep their previous values.
		if(mBitmap != null){
			maxWindowsHeightInDp = getResources().getDimension(R.dimen.max_crop_frame_height) - totalMarginHeight;
			maxAvailableHeightInDp = getActivityScreenHeight() - totalMarginHeight;
			maxAvailableWidthInDp = getActivityScreenWidth() - marginWidth;
			maxWindowsWidthInDp = getResources().getDimension(R.dimen.max_crop_frame_width) - marginWidth;
		}
		
		
	}
}
