package eu.janmuller.android.simplecropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;

import de.alrivel.R;
import de.alrivel.android.utils.Utils;
import de.alrivel.android.views.CompatibleButton;

/**
 * Tablet crop behaviour: fits the bitmap to the window, enforces a minimum crop side and, when the
 * image is too tall to fit, switches to a scroll view.
 */
public class CropImageTabletBehaviour implements CropImageBehaviour {

    /**
     * Only the view's smaller side counts; the bitmap size and the camera flag are not used.
     */
    public int calculateMaximumCropSize(CropImageView iv, float bWidth, float bHeight, boolean from_camera){
        return Math.min(iv.getWidth(), iv.getHeight());
    }

    public int calculateMinimumCropSize(float image_scaling_factor, int MINIMUM_CROP_SIDE, boolean is_last_image_captured){
        int cropSide = MINIMUM_CROP_SIDE;
        // Example: a minimum of 100 on a density 2 screen gives 50, and a scaling factor of 0.25
        // makes it 200.
        float minimum_side_size_in_px = (float)MINIMUM_CROP_SIDE/(Utils.dp(100)/100f); //This value represent the size expressed in dp //
        minimum_side_size_in_px = minimum_side_size_in_px / image_scaling_factor; // corrected to consider that we have changed to image to keep it into the windows size //
        int minimum_side_to_be_integer_values = Math.round(minimum_side_size_in_px);
        // The minimum is only raised, never lowered, and only when the image was shrunk; otherwise
        // MINIMUM_CROP_SIDE is returned as given.
        if(image_scaling_factor<1){ // i.e. scaling factor is less than the one is 1:1 comparison with the dp of the user screen
            if(minimum_side_to_be_integer_values>=MINIMUM_CROP_SIDE){
                cropSide = minimum_side_to_be_integer_values;
            }
        }
        return cropSide;
    }

    public void setActionBarFunctionality(ActionBar bar){
        bar.hide();
    }

    public Bitmap scaleImage(Bitmap mBitmap, CropImageFragment frag, boolean from_camera){
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        float screenDensity = Utils.dp(100) / 100f; // ratio between px and dp on this screen //
        float scalingFactor = 1f;
        boolean modifyImage = false;
        float MINIMUM_CROP_SIDE = frag.getMinimumCropSide();
        Bitmap newB = fitImageToWindowsSize( mBitmap,(int) frag.getMaxWindowsWidthInDp(), (int)frag.getMaxWindowsHeightInDp(),(int)frag.getMaxAvailableWidthInDp(),(int)frag.getMaxAvailableHeightInDp());
        if(newB.getHeight()<MINIMUM_CROP_SIDE){
            scalingFactor = screenDensity;
            modifyImage=true;
        }
        // This runs after the height check, so a narrow image overrides the density factor.
        // Example: minimum 100, width 50 gives a factor of 2.
        if(newB.getWidth()<MINIMUM_CROP_SIDE){

            scalingFactor = MINIMUM_CROP_SIDE/newB.getWidth();
            modifyImage=true;

            float potential_height = newB.getHeight() * scalingFactor;
        	/*
        	 * If the scaled height does not fit into the available height, the image is scaled by the screen density
        	 * instead and shown inside a scroll view, with the crop button restyled.
        	 */
            float max_height = Math.min(frag.getMaxAvailableHeightInDp(),frag.getMaxWindowsHeightInDp());
            if(potential_height>max_height){
                scalingFactor=screenDensity;
                modifyButtonAppearance(frag.getCropButton());
                frag.setScroll(frag.addImageScrollView(1));
                frag.getScroll().setOnFlingListener(frag);
            }
        }
        if(modifyImage){
            Matrix m = new Matrix();
            m.postScale(scalingFactor, scalingFactor);

            // The scale is applied to the original bitmap, not to the fitted one.
            newB =  Bitmap.createBitmap(mBitmap, 0, 0, width, height, m, true);
        }
        // Stored even when unchanged at 1, so later crop sizes always see the factor in use.
        frag.setImageScalingFactor(scalingFactor);//Set the value of the scaling factor
        return newB;
    }

    public void  replacePreviewAndImage(ImageView mImage, RelativeLayout rl, boolean from_camera){
        Bitmap mBitmap = ((BitmapDrawable)mImage.getDrawable()).getBitmap();
        if(mBitmap!=null){
            if(isPreviewMovedOverImage ( mBitmap, from_camera)){
                rl.removeView(mImage);
                RelativeLayout.LayoutParams rlp =  new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.BELOW, R.id.preview);
                // Adding 0.5 before rounding lifts a whole pixel count by one, e.g. 20 becomes 21.
                rlp.setMargins(0, (int)Math.round((float)Utils.dp(10)+0.5), 0, 0);
                rl.addView(mImage, rlp);
            }
        }
    }

    /**
     * A null flag throws on unboxing.
     */
    public  boolean  isPreviewMovedOverImage(Bitmap mBitmap, Boolean from_camera){
        boolean is_image_landscape=false;
        boolean result=true;
        // A square image counts as portrait.
        if(mBitmap.getWidth()>mBitmap.getHeight()) {
            is_image_landscape = true;
        } else{
            is_image_landscape = false;
        }
		/*
		 * Result is true only when the flag is false and the image is landscape
		 */
        if(from_camera || !is_image_landscape){
            result=false;
        }
        return result;
    }

    /**
     * Limits are the smaller of the window and user values. An image that already fits is returned
     * as is.
     */
    public Bitmap fitImageToWindowsSize(Bitmap mBitmap, int windows_width_in_dp, int windows_height_in_dp, int user_width_in_dp, int user_height_in_dp){
        Bitmap mB= mBitmap;
        float current_height =  mB.getHeight();
        float max_height = Math.min(windows_height_in_dp,user_height_in_dp);
        float current_width =  mB.getWidth();
        float max_width = Math.min(windows_width_in_dp,user_width_in_dp);
        // Example: 2000x1000 with limits 800x600 becomes 1200x600 here.
        if(current_height>max_height){
            float m=max_height/current_height;
            float desired_max_width=(m*current_width); // width scaled by the same factor as the height
            mB = Utils.createScaledBitmap(mBitmap, (int)(desired_max_width), (int)max_height, true);
            current_width= mB.getWidth();
            current_height= mB.getHeight();
        }
        // Equal width also rescales. Continuing the example, 1200x600 becomes 800x401, since 400
        // plus 0.5 rounds up.
        if(current_width>=max_width){
            float m=max_width/current_width;
            float desired_max_height=(m*current_height);
            // If the height would overflow again, the width is left wider than the limit.
            if(Math.round(desired_max_height+0.5)<=max_height){ // check whether the height scaled is < than the one in windows
                mB = Utils.createScaledBitmap(mB, (int)(max_width), (int)Math.round(desired_max_height+0.5), true);
            }
        }
        return mB;
    }

    private void modifyButtonAppearance(CompatibleButton button){
        button.setText("Speichern");
        button.setGravity(Gravity.CENTER);
        button.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        int padding= Utils.dp(8);
        button.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams rlpButton = new RelativeLayout.LayoutParams(
                Utils.dp(100), Utils.dp(100));
        // Button becomes a 100dp square centred in its parent.
        rlpButton.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        rlpButton.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        button.setLayoutParams(rlpButton);
    }

}
