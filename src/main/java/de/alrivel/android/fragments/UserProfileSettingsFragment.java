/*
 * Profile settings screen: it shows three on/off mail switches and the user's avatar, and lets the
 * user replace the avatar from the gallery or the camera. Each switch tap flips its image at once,
 * sends a one-key JSON change through Profile, and updates the locally held settings. A new photo
 * flows through onActivityResult in stages: pick or capture, size check, EXIF orientation read,
 * PhotoCropActivity, then upload of the cropped file and saving of the crop data. While the avatar
 * download or the upload is pending, a loading stub replaces the image and the photo buttons are
 * disabled. The waitingForResponse counters decide when that screen may go away.
 */
package de.alrivel.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.alrivel.R;
import de.alrivel.android.activities.PhotoCropActivity;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.Avatar;
import de.alrivel.entity.Profile;
import de.alrivel.entity.UserProfileSettings;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile reports results back into this fragment through the listener methods below. onItemClick,
 * onScroll and onProfileStateChanged are implemented but do nothing.
 */
public class UserProfileSettingsFragment extends ArgumentFragment implements AdapterView.OnItemClickListener, TitledFragment, Profile.UserProfileSettingsListener, Profile.AvatarListener, Profile.ProfileStateListener 
{
	
	/**
	 * Kept so the dialog's positive button listener can dismiss the dialog that setErrorDialog
	 * created.
	 */
	private Dialog serverDialog;
	private View view;
	private static final int SELECT_IMAGE_REQUEST_CODE = 1;
	private static final int TAKE_IMAGE_REQUEST_CODE = 2;
	private static final int CROP_IMAGE_REQUEST_CODE = 3;
    /**
     * AVATAR_URI and the width, height, left and top keys name extras read from the crop
     * activity's result. The signature, image, path and uploading keys are used in the saved
     * instance state.
     */
    private static final String AVATAR_URI = "UserProfileSettingsFragment.AvatarUri";
    private static final String AVATAR_IMAGE = "UserProfileSettingsFragment.CropImage";
    private static final String AVATAR_SIGNATURE = "UserProfileSettingsFragment.Sign";
    private static final String AVATAR_WIDTH = "UserProfileSettingsFragment.Point.width";
    private static final String AVATAR_HEIGHT = "UserProfileSettingsFragment.Point.height";
    private static final String AVATAR_LEFT_POINT = "UserProfileSettingsFragment.Point.left";
    private static final String AVATAR_TOP_POINT = "UserProfileSettingsFragment.Point.top";
    private static final String AVATAR_IMAGE_PATH = "UserProfileSettingsFragment.avatar_image_path";
    private static final String IMAGE_UPLOADING = "UserProfileSettingsFragment.imageUploading";
	private ImageButton newsletterSwitch;
	private ImageButton discountNewsletterSwitch;
	private ImageButton reminderRatingSwitch;
	private String TAG = "User Profile Settings Fragment";
	private String sign;
	private String imagePath;
	private Button selectPhoto;
	private Button takePhoto;
	private Uri fileUri;
	private boolean thereIsCamera;
	private Uri picUri;
	private File picFile;
	private int orientation;
	private int cropWidth;
	private int cropHeight;
	private int cropLeft;
	private int cropTop; 
	private ViewStub viewStub;
	private ImageView userProfileImage;
	
	
	// Indizes des Arrays, in welchem die verschiedenen Aufträge/Requests zum Herunterladen des Bildes im Server gezählt werden
	private static int RETRIEVE_AVATAR = 0;
	private static int UPLOAD_PIC = 1;
	/**
	 * FAILURE and KEEP_SHOWING are not slots in waitingForResponse. They only select special
	 * behaviour in showUploadingScreen and hideUploadingScreen.
	 */
	private static int FAILURE = 2;
	private static int KEEP_SHOWING = 3;
    private StartActivity mContext;
	/**
	 * One pending-request counter each for RETRIEVE_AVATAR and UPLOAD_PIC. The loading screen
	 * stays up while any entry is non-zero.
	 */
	private int[] waitingForResponse = new int[2];

	private String imageUrl = null;

    // save the cropped bitmap!
    private Bitmap croppedAvatar;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so fields such as croppedAvatar
        // and the counters survive a rotation without going through the bundle.
        setRetainInstance(true);
		if(savedInstanceState != null)
		{
			if(savedInstanceState.containsKey(AVATAR_SIGNATURE))
				sign = savedInstanceState.getString(AVATAR_SIGNATURE);
            if(savedInstanceState.containsKey(AVATAR_IMAGE_PATH))
				imagePath = savedInstanceState.getString(AVATAR_IMAGE_PATH);
            if(savedInstanceState.containsKey(AVATAR_IMAGE))
                croppedAvatar = (Bitmap)savedInstanceState.getParcelable(AVATAR_IMAGE);
            if(savedInstanceState.containsKey(IMAGE_UPLOADING)){
                // Restoring the counters lets onCreateView show the loading screen again while a
                // request is pending. A pending upload does not survive the process, so its slot is cleared.
                waitingForResponse = savedInstanceState.getIntArray(IMAGE_UPLOADING);
                waitingForResponse[UPLOAD_PIC] = 0;
            }
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.user_profile_settings, container, false);
		FakeActionBarManager fabm = FakeActionBarManager.getInstance();
		
		UserProfileSettings userProfileSettings = Profile.get().getUserProfileSettings();
		
		viewStub = (ViewStub)view.findViewById(R.id.user_profile_settings_loading_stub);
		userProfileImage = (ImageView)view.findViewById(R.id.user_profile_settings_profile_image);
		newsletterSwitch = (ImageButton) view.findViewById(R.id.user_profile_settings_email_switch);
		discountNewsletterSwitch = (ImageButton) view.findViewById(R.id.user_profile_settings_deals_switch);
		reminderRatingSwitch = (ImageButton) view.findViewById(R.id.user_profile_settings_rating_switch);
		// Read once here. showUploadingScreen and hideUploadingScreen use it to leave the hidden
		// camera button alone.
		thereIsCamera = Utils.checkCameraHardware(getActivity().getBaseContext());
		selectPhoto = (Button)view.findViewById(R.id.user_profile_settings_button_choose_photo);	
		takePhoto = (Button)view.findViewById(R.id.user_profile_settings_button_take_photo);

/*		Requests the avatar if necessary.
        If there is cached image, not null, so we don't have to request it! */
		if(croppedAvatar == null){
            showUploadingScreen(RETRIEVE_AVATAR);
            Profile.get().requestAvatar(null, null, this);
        } else{
            userProfileImage.setImageBitmap(croppedAvatar);
        }
		// Counters restored in onCreate can still be non-zero even when the avatar is cached.
		// KEEP_SHOWING redraws the loading screen without touching any counter.
		if(!uploadingScreenMustBeHidden()){
			showUploadingScreen(KEEP_SHOWING);
		}
		
			
		if(!thereIsCamera){
			takePhoto.setVisibility(View.GONE);
		}

/*		
		Ladet Status der verschiedenen Switches aus
 */		
		setSwitchState(newsletterSwitch, userProfileSettings.getNewsletterStatus());
		setSwitchState(discountNewsletterSwitch, userProfileSettings.getDiscountNewsletterStatus());
		setSwitchState(reminderRatingSwitch, userProfileSettings.getRemiderRatingMailStatus());
		
/*		
		OnClickListener for each switch.
		Three different JSONObjects 
 */			
		newsletterSwitch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) 
			{
				// The old value comes from Profile's settings rather than from the button image,
				// so the settings object is the source of truth for each toggle.
				boolean oldState = Profile.get().getUserProfileSettings().getNewsletterStatus();
				// The image flips before the server answers, so the user sees the new state at
				// once.
				setSwitchState((ImageButton)v, !oldState);
				JSONObject obj = new JSONObject();
				try 
				{			
					// Sends the inverse of the old state as an int: an old true sends 0, an old
					// false sends 1.
					obj.put("newsletter", setNewJSONStateFromOldState(oldState));
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}		
				Profile.get().changeUserProfileSettings((ImageButton)v, UserProfileSettingsFragment.this, obj);
				// onSettingsChanged returns true in this class, so the stored status is updated
				// right after the request is handed to Profile.
				if(onSettingsChanged())
					Profile.get().getUserProfileSettings().setNewsletterStatus(setNewJSONStateFromOldState(oldState));
			} 
    	});
		
		discountNewsletterSwitch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) 
			{
				boolean oldState = Profile.get().getUserProfileSettings().getDiscountNewsletterStatus();
				setSwitchState((ImageButton)v, !oldState);
				JSONObject obj = new JSONObject();
				try 
				{			
					// Same flow as the newsletter switch, using the discount newsletter key and
					// status.
					obj.put("discount_newsletter", setNewJSONStateFromOldState(oldState));
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}			
				Profile.get().changeUserProfileSettings((ImageButton)v, UserProfileSettingsFragment.this, obj);
				if(onSettingsChanged())
					Profile.get().getUserProfileSettings().setDiscountNewsletterStatus(setNewJSONStateFromOldState(oldState));
			} 
    	});
		
		reminderRatingSwitch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) 
			{
				boolean oldState = Profile.get().getUserProfileSettings().getRemiderRatingMailStatus();
				setSwitchState((ImageButton)v, !oldState);
				JSONObject obj = new JSONObject();
				try 
				{			
					// Same flow again for the rating reminder key and status.
					obj.put("reminder_rating", setNewJSONStateFromOldState(oldState));
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}			
				Profile.get().changeUserProfileSettings((ImageButton)v, UserProfileSettingsFragment.this, obj);	
				if(onSettingsChanged())
				{
					Profile.get().getUserProfileSettings().setRemiderRatingMailStatus(setNewJSONStateFromOldState(oldState));
					System.out.println(obj.toString());
				}
			} 
    	});	
		
		selectPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view) 
			{
				openPhotoGalleryApps();
			}
		});
		
		takePhoto.setOnClickListener(new View.OnClickListener()
		{
		
			@Override
			public void onClick(View view) 
			{
				openPhotoCameraApps();
			}
		});
		
		fabm.animateToMinimizedState();
		fabm.forceDisplay();
		return view;
	}
	
    public void openPhotoGalleryApps()
	{
		// ACTION_GET_CONTENT with an image type lets any app that offers openable images supply
		// one. The result arrives under SELECT_IMAGE_REQUEST_CODE.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, SELECT_IMAGE_REQUEST_CODE);
    }
    
    public void openPhotoCameraApps()
    {
    	// The hardware is checked again here because this method is public and can be called apart
    	// from the button.
    	if(Utils.checkCameraHardware(getActivity().getBaseContext()))
    	{
	 		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

			ContentValues values = new ContentValues();
			// Inserting a titled MediaStore row gives the camera app a content URI to write into,
			// passed below as EXTRA_OUTPUT.
			values.put(MediaStore.MediaColumns.TITLE, "IMG_" + timeStamp + ".jpg");
			try{
	            // Kept in a field because the TAKE_IMAGE result branch reads the photo location
	            // from here, not from the returned intent.
	            this.fileUri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}catch(UnsupportedOperationException e){
				e.printStackTrace();
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			startActivityForResult(intent, TAKE_IMAGE_REQUEST_CODE);
    	}
    }
	
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
        if(imagePath != null) {
            outState.putString(AVATAR_IMAGE_PATH, imagePath);
        }
        // croppedAvatar may be null here; onCreate restores the value only when the key is
        // present.
        outState.putParcelable(AVATAR_IMAGE, croppedAvatar);
		outState.putString(AVATAR_SIGNATURE, sign);
		// The whole counter array is saved. onCreate clears the upload slot when it restores it.
		outState.putIntArray(IMAGE_UPLOADING, waitingForResponse);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		boolean photoSelected = false;
		// On a cancelled result, any crop file left from an earlier crop result is removed.
		if(resultCode == Activity.RESULT_CANCELED)
		{
			if(picFile != null)
				picFile.delete();
		}
		if (resultCode == Activity.RESULT_OK) {
			Bundle extras = null;
			if(requestCode == SELECT_IMAGE_REQUEST_CODE)
			{
				try {
					// A gallery pick returns its image URI in the result intent. If data is null,
					// the NullPointerException is caught and photoSelected stays false.
					picUri = data.getData();
						if (picUri != null) 
							photoSelected = true;
						else 
							photoSelected = false;
				} 
				catch (final NullPointerException e) {e.printStackTrace();	}
			}
			else if(requestCode == TAKE_IMAGE_REQUEST_CODE)
			{
				try
				{
					// For a capture, the image location is the URI created in openPhotoCameraApps.
					picUri = fileUri;
					if (picUri != null) 
						photoSelected = true;
					else 
						photoSelected = false;
				}
				catch (final NullPointerException e) {e.printStackTrace(); }
			}
			else if(requestCode == CROP_IMAGE_REQUEST_CODE)
			{
				// The crop result sets up the upload rather than a new selection, so it must not
				// start another crop.
				photoSelected = false;
				extras = data.getExtras(); 
				// This local variable shadows the picUri field, so the field keeps the URI of the
				// photo before cropping.
				Uri picUri = (Uri)extras.getParcelable(AVATAR_URI);
				Log.d(TAG, "Uri: " + picUri);
				// picFile points at the cropped file, so the upload sends it and
				// onServerUploadResult deletes it after a successful upload.
				picFile = new File(Utils.getPath(mContext, picUri));
				cropWidth = extras.getInt(AVATAR_WIDTH);
				cropHeight = extras.getInt(AVATAR_HEIGHT);
				cropLeft = extras.getInt(AVATAR_LEFT_POINT);
				cropTop = extras.getInt(AVATAR_TOP_POINT);
				// The loading screen is raised right after the request is made, and
				// onServerUploadResult lowers it.
				Profile.get().requestUploadImageData(picFile, this);
				showUploadingScreen(UPLOAD_PIC);
			}

			if(photoSelected)
			{
				try 
				{
					imagePath = Utils.getPath(mContext, picUri);
					// validatePic returns true on an error and has already shown its dialog, so
					// the crop only starts for a picture that passed.
					if(!validatePic(imagePath))
					{
						final ExifInterface exif = new ExifInterface(imagePath);
						// The EXIF orientation, or 0 when the tag is absent, is passed to the crop
						// activity so it can show the photo upright.
						orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
						startCropImageIntent();
					}
				} 
				catch (final IOException e) {e.printStackTrace();}
			}
		}
	}

    /**
     * check if the selected picture has appropriate width, height and ratio
     * to be used as avatar. Shows an error dialog and returns true if not.
     */
	private boolean validatePic(String imgPath){
        boolean error = false;
        String result = null;
        // With inJustDecodeBounds set, decodeFile fills in only the width and height and does not
        // allocate pixel memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        String title = "Bildgr\u00f6\u00dfe Fehler";
        // 20000000 is the product of the sides, so for example 5000x4000 passes exactly and
        // 5000x4001 fails.
        if ((imageWidth * imageHeight) > 20000000){
            error = true;
            result = "Das Bild darf maximal 20 Megapixel haben";
        }
        if (imageWidth < 100 || imageHeight < 100){
            error = true;
            result = "Das Bild muss mindestens 100x100 Pixel gro&szlig; sein.";
        }
        // This is integer division: 1000x150 gives 6 and is rejected, 900x200 gives 4 and passes.
        // Only the width-to-height side is checked. When several checks fail, the last message set
        // here is the one shown.
        if(imageWidth / imageHeight >= 5){
            error = true;
            result = "Das Bild ist zu flach.";
        }
        if(error && result != null){
            setErrorDialog(title, result);
        }
        return error;
    }

    /**
     * manages the loading screen!
     * @param index
     * when index = KEEP_SHOWING, keep the uploadingScreen displayed !
     * when index = FAILURE, the loading failed (no network, error, ...)
     */
	private void showUploadingScreen(int index){
        // Every change is skipped while the fragment is detached, because resources and views
        // cannot be used then.
        if(isAdded()){
            boolean show = true;
            if(index == FAILURE){
                show = false;
                Log.e(TAG,"You cannot call showUploadingScreen(index) with index = FAILURE");
            } else if(index != KEEP_SHOWING){
                // Each slot is capped at 1, so repeated starts of the same request type count
                // once, and one matching hide clears it.
                if(waitingForResponse[index] < 1){
                    waitingForResponse[index]++;
                }
            }
            // The screen is only drawn when some slot is non-zero. A KEEP_SHOWING call with all
            // counters at zero therefore changes nothing.
            if (!uploadingScreenMustBeHidden() && show) {
                int disabledColor = getResources().getColor(R.color.button_disabled);
                userProfileImage.setVisibility(View.INVISIBLE);
                viewStub.setVisibility(View.VISIBLE);
                selectPhoto.setEnabled(false);
                selectPhoto.setBackgroundColor(disabledColor);
                if (thereIsCamera) {
                    takePhoto.setEnabled(false);
                    takePhoto.setBackgroundColor(disabledColor);
                }
            }
        }
	}

    /**
     * index == FAILURE: Set all elements of waitingForResponse to 0
     * index == KEEP_SHOWING: not allowed, only logs an error.
     * index is valid: waitingForResponse[index] --
     */
	private void hideUploadingScreen(int index){
        if(isAdded()) {
            // FAILURE clears every slot, because a network or processing error ends all pending
            // waits at once.
            if (index == FAILURE) {
                for (int i = 0; i < waitingForResponse.length; i++) {
                    waitingForResponse[i] = 0;
                }

            } else if (index == KEEP_SHOWING)
                Log.e(TAG, "You cannot call hideUploadingScreen(index) with index = KEEP_SHOWING");
            else if (waitingForResponse[index] > 0) {
                waitingForResponse[index]--;
            }
            // The image and buttons come back only when no slot is still pending. For example, a
            // finished download leaves the screen up while an upload is still counted.
            if (uploadingScreenMustBeHidden()) {
				int enabledColor = getResources().getColor(R.color.button_orange);
                viewStub.setVisibility(View.GONE);
                userProfileImage.setVisibility(View.VISIBLE);
  				selectPhoto.setEnabled(true);
  				selectPhoto.setBackgroundColor(enabledColor);
                if (thereIsCamera) {
                    takePhoto.setEnabled(true);
                    takePhoto.setBackgroundColor(enabledColor);
                }
            }
        }
	}

    /**
     * check if the uploading screen must be hidden on not.
     * if all values are 0 (it means that no request is waiting for response),
     * then hide the screen.
     */
    private boolean uploadingScreenMustBeHidden(){
        boolean hide = true;
        for(int i=0; i< waitingForResponse.length; i++){
            if(waitingForResponse[i] != 0)
            {
                hide = false;
                // Setting i past the end stops the loop at the first non-zero slot.
                i = waitingForResponse.length;
            }
        }
        return hide;
    }
	
/**
 * starts the PhotoCropActivity for crop photo mask
 */
    private void startCropImageIntent(){
        Intent intent = new Intent(mContext, PhotoCropActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("imageOrientation", orientation);
        intent.putExtra("scale", true);
        if(isAdded()){
            // The minimum crop size comes from the avatar dimension resources and can only be read
            // while the fragment is attached.
            intent.putExtra("minimumX",(int) getResources().getDimension(R.dimen.avatar_width));
            intent.putExtra("minimumY",(int) getResources().getDimension(R.dimen.avatar_height));
        }
        // A 1:1 aspect makes the crop mask square.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("dashLines", 0); // remove the dashlines in the cropmask.
        if(isAdded()) {
            // The crop result comes back to this fragment's onActivityResult under
            // CROP_IMAGE_REQUEST_CODE.
            UserProfileSettingsFragment.this.startActivityForResult(intent, CROP_IMAGE_REQUEST_CODE);
        }
    }
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		// The cast requires the host activity to be a StartActivity. mContext is used later for
		// the content resolver, path lookups and the crop intent.
		mContext = (StartActivity)activity;
	}

	@Override
	public String getTitle() 
	{
		 return "Profileinstellungen";
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
	{
	       
	}
	
	

	@Override
	public void onNewArguments(Bundle args)
	{
		//Nothing to do here!
	}
	

    /**
     * Shows the on or off image of the switch
     */
	private void setSwitchState(ImageButton b, boolean state)
	{
		if(state)
		{
			b.setImageResource(R.drawable.switch_on);
		}	
		else
		{
			b.setImageResource(R.drawable.switch_off);
		}
	}

	@Override
	public boolean onSettingsChanged() 
	{
		return true;
	}


	public int setNewJSONStateFromOldState(boolean oldState) 
	{
		// Returns the inverted state as the int sent in the JSON: false gives 1 and true gives 0.
		if(!oldState)
			return 1;
		return 0;
	}

	@Override
	public void onProfileStateChanged(Profile.ProfileState fromState, Profile.ProfileState toState)
	{
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		
	}
	
	/**
	 * Displays an error message if something went wrong in the image transformation.
	 */
	@Override
	public void onImageProcessError(String error) 
	{
		// An image processing error ends every pending wait, so the loading screen is cleared
		// before the dialog opens.
		hideUploadingScreen(FAILURE);
		String title = "Fehler";
		setErrorDialog(title, error);
	}

	@Override
	public void onAvatarDownloaded(Bitmap bm, String url) 
	{
		// The bitmap is cached and shown only when both the bitmap and the URL are present. The
		// counter is lowered in every case, so a failed download still removes the loading screen.
		if(bm != null && url != null)
		{
            croppedAvatar = bm;
			userProfileImage.setImageBitmap(bm);
		}
        hideUploadingScreen(RETRIEVE_AVATAR);
	}

	@Override
	public void onServerUploadResult(boolean is_error, String result, Avatar avatar, String filePath) 
	{
		if(is_error)
		{
			String title = "Bildgr\u00f6\u00dfe Fehler";
			setErrorDialog(title,result);
		}
	
		else
		{
			// Delete the uploaded cropped file
			picFile.delete();
			
			// The signature returned with the uploaded avatar is passed with the stored crop size
			// to saveCroppedImageData, and the left and top offsets are sent as 0.
			sign = avatar.getCropSignature();
			imagePath = filePath;
			Profile.get().saveCroppedImageData(cropWidth, cropHeight, 0, 0, sign, this);
		}
        // Runs after both error and success, so the upload wait always ends here.
        hideUploadingScreen(UPLOAD_PIC);
	}

	@Override
	public void onNetworkManagerFailure(String s) 
	{
		hideUploadingScreen(FAILURE);
		// Like other failures, this clears all counters before the no-network dialog appears.
		DialogBuilderFactory.showNoNetworkDialog(getActivity());
	}
	
	public DialogInterface.OnClickListener createPositiveButtonDialogListener() 
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
           
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				serverDialog.dismiss();
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// popBackStack is queued rather than run at once, so the entry count stays fixed
				// during the loop and one pop is queued per entry.
				for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
			        fm.popBackStack();
				}
			}
       	};
       	return listener;
	}

	public void setErrorDialog(String title, String message)
	{
        if(isAdded()){
		    DialogInterface.OnClickListener listener = createPositiveButtonDialogListener();
            AlertDialog.Builder builder = DialogBuilderFactory.buildLoadedImageErrorDialog(getActivity(), message, title, listener);
		    // The created dialog is stored before showing so the positive button listener has a
		    // dialog to dismiss. The message is only shown while the fragment is attached.
		    serverDialog = builder.create();
		    DialogBuilderFactory.showCustomDialog(builder);
        }
	}
}
