package eu.janmuller.android.simplecropimage;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;

/**
 * Device-specific behaviour of the crop screen; CropImageSmartphoneBehaviour is one
 * implementation.
 */
public interface CropImageBehaviour {
    /**
     * Returns the scaled bitmap. The smartphone implementation also stores the scale factor on
     * frag and may add a panning scroll view to it.
     */
    public Bitmap scaleImage(Bitmap bitmap, CropImageFragment frag, boolean isLandscapeMode);
    /**
     * Configures the action bar shown on the crop screen.
     */
    public void setActionBarFunctionality(ActionBar actionBar);
    
    /**
     * Deals with the different scroll views and preview image to match with the cropOverlay.
     * @param image the image to be cropped
     * @param previewRelLayout the relative layout object that contains the scroll views.
     * to be moved on crop!
     * @param isLandscapeMode sets whether you are in landscape mode.
     */
    public void replacePreviewAndImage(final ImageView image, final RelativeLayout previewRelLayout, final boolean isLandscapeMode);
    
    /**
     * Determines whether the preview should be moved over the image.
     * @param bitmap the full-scaled picture unscaled available space or difference between scaled image + available space
     * @param isLandscapeMode flag for orientation.
     */
    public boolean isPreviewMovedOverImage(final Bitmap bitmap, final Boolean isLandscapeMode);
    
    /**
     * sets the minimum CropArea for a specific device instance.
     * @param screenFactor how many times taller / wider a screen is compared to the standard screen (100px width / 100px height)
     * @param minimumCropSideDp how many px the minimum edge length shall be
     * @param isLandscapeMode flag for orientation. When orientation is in landscape mode, use height / width instead.
     * @return conversion of minimumCropSideDp to px.
     */
    public int calculateMinimumCropSize(float screenFactor, int minimumCropSideDp, boolean isLandscapeMode);
    
    /**
     * sets the maximum CropArea for a specific device instance.
     * @param view the corresponding CropImageView.
     * @param availableWidth unused space in width.
     * @param availableHeight unused space in height
     * @param horizontalScrolling deals whether the image is partially extended horizontaly.
     * @return the crop size in pixel that is the largest possible for this element.
     */
    public int calculateMaximumCropSize(CropImageView view, float availableWidth, float availableHeight, boolean horizontalScrolling);
}
