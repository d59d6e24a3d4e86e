/*
 * Chooses how the crop screen scales a bitmap on smartphones. scaleImage picks a factor from the
 * aspect ratio, the orientation, the fragment's empty available size and its minimum crop side. It
 * adds a horizontal or vertical panning scroll view to the fragment when the scaled image will not
 * fit, and caps upscaling through scaleToAvoidResolutionLoss. The factor is written back to the
 * fragment before the scaled copy is returned. The other methods size the crop square limits and
 * set up the action bar; preview repositioning is a no-op here.
 */
package eu.janmuller.android.simplecropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;

import de.alrivel.R;
import de.alrivel.android.utils.Utils;

public class CropImageSmartphoneBehaviour implements CropImageBehaviour{

    /**
     * The upper bound scaleToAvoidResolutionLoss puts on the scale factor; the constructor fixes
     * it at 2.
     */
    final float maxScale;
    
    public CropImageSmartphoneBehaviour() {
        maxScale = 2.0f;
    }
    @Override
    public int calculateMaximumCropSize(CropImageView view, float availableWidth, float availableHeight, boolean horizontalScrolling) {
        int imageWidth = view.getWidth();
        int imageHeight = view.getHeight();
        float realAvailableHeight = availableHeight;
        float realAvailableWidth = availableWidth;
        
        // Scrolling removes Utils.dp(10) from both available sides. Otherwise, available 400x600
        // with a 500x500 view gives min(400,500) and min(600,500), so the result is 400.
        if(horizontalScrolling) {
            realAvailableHeight -= Utils.dp(10);
            realAvailableWidth -= Utils.dp(10);
        }
        int minWidth = Math.min((int) realAvailableWidth, imageWidth);
        int minHeight = Math.min((int) realAvailableHeight, imageHeight);
        
        return Math.min(minWidth, minHeight);
    }

    @Override
    public int calculateMinimumCropSize(float screenFactor, int minimumCropSideDp, boolean isLandscapeMode) {
        int winner = minimumCropSideDp;
        float screenDensity = Utils.dp(100)/100.0f;
        
        // At or below screenDensity the input is kept. Above 1 it is multiplied by
        // screenFactor/screenDensity, so 100 with density 1.5 and factor 3 gives 200. Between
        // density and 1 it is divided, so 100 with factor 0.8 gives 125.
        if(!(screenFactor <= screenDensity)) {
            if(screenFactor > 1.0f) {
                winner = (int) (winner * (screenFactor/screenDensity));
            }
            else {
                winner = (int) (winner / screenFactor);
            }        
        }
        
        return winner;
    }

    @Override
    public Bitmap scaleImage(Bitmap bitmap, CropImageFragment frag, boolean isLandscapeMode) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int availableWidth = (int) frag.getEmptyAvailableWidth();
        int availableHeight = (int) frag.getEmptyAvailableHeight();
        float minimumCropSide = frag.getMinimumCropSide();
        
        // A ratio above 1 means wider than tall, and its inverse above 1 means taller than wide; a
        // ratio of exactly 1 takes the square branch.
        float imageRatio = (float)width / height;
        float scale;
        
        if(imageRatio > 1) { // wider than tall
            if(isLandscapeMode) {
                int boundBoxInDp = availableWidth;
                // Fits the width first. If the height then exceeds the minimum crop side, it
                // refits to the available height, and if that is too small it falls back to the
                // fixed factor with horizontal panning. For example, 2000x1000 in 800x400 with
                // minimum 300 gives 0.4 both times and no scroll.
                scale = (float) boundBoxInDp / width;
                
                if(height * scale > minimumCropSide) {
                    scale = (float) availableHeight / height;
                    
                    if(height * scale < minimumCropSide) {
                        scale = Utils.dp(100)/100.0f;
                        // 0: horizontal panning
                        frag.setScroll(frag.addMainScrollView(0));
                        frag.getScroll().setOnFlingListener(frag);
                    }
                }
            }
            else {
                // Here the scale divides the available height by the image width. If the height
                // ends up below the minimum crop side, an image no taller than the available
                // height gets the fixed factor; otherwise its height is scaled to exactly the
                // minimum.
                scale = (float) availableHeight / width;
                
                if(height * scale < minimumCropSide) {
                    if(height <= availableHeight) {
                        scale = Utils.dp(100)/100.0f;
                    }
                    else {
                        scale = minimumCropSide / height;
                    }
                }
                // The capped factor is used only for the overflow test. The same cap is applied to
                // scale at the end, so the test matches the final size.
                float finalScale = scaleToAvoidResolutionLoss(scale, height, width, minimumCropSide);
                
                if(width * finalScale > availableWidth) {
                    frag.setScroll(frag.addMainScrollView(0));
                    frag.getScroll().setOnFlingListener(frag);
                }
            }
        }
        else if (1.0f / imageRatio > 1){ // taller than wide
            if(isLandscapeMode) {
                // Mirrors the portrait wide case with the axes swapped; overflowing height adds
                // vertical panning.
                scale = (float) availableWidth / height;
                
                if(width * scale < minimumCropSide) {
                    if(width <= availableWidth) {
                        scale = Utils.dp(100)/100.0f;
                    }
                    else {
                        scale = minimumCropSide / width;
                    }
                }
                float finalScale = scaleToAvoidResolutionLoss(scale, height, width, minimumCropSide);
                
                if(height * finalScale > availableHeight) {
                    // 1: vertical panning
                    frag.setScroll(frag.addMainScrollView(1));
                    frag.getScroll().setOnFlingListener(frag);
                }
            }
            else {
                int boundBoxInDp = availableHeight;
                // Fits the available height; a width then too narrow to crop falls back to the
                // fixed factor with vertical panning.
                scale = (float) boundBoxInDp / height;
                
                if(width * scale < minimumCropSide) {
                    scale = Utils.dp(100)/100.0f;
                    frag.setScroll(frag.addMainScrollView(1));
                    frag.getScroll().setOnFlingListener(frag);
                }
            }
        }
        else { // square
            // A square image is fitted to the smaller available side.
            int boundBoxInDp = Math.min(availableWidth, availableHeight);
            scale = (float) boundBoxInDp / width;
        }
        
        // Every branch passes through this cap.
        scale = scaleToAvoidResolutionLoss(scale, height, width, minimumCropSide);
        
        frag.setImageScalingFactor(scale);
        
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        
        // The matrix scales the whole source bitmap by the same factor on both axes, and the final
        // true enables filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,true);
    }

	/**
	 * Acts only above maxScale: it clamps to 2, then raises the scale so each side reaches
	 * minimumCropSide, with width checked last. For example, scale 3, height 100, width 120 and
	 * minimum 250 clamp to 2, rise to 2.5 for the height, and the width of 300 then passes.
	 */
	private float scaleToAvoidResolutionLoss(float scale, int height, int width,
			float minimumCropSide) {
		// avoids resolution loss over a defined maximum.
        if (scale > maxScale) {
            scale = maxScale;
            
            if(height * scale < minimumCropSide) {
                scale = minimumCropSide / height;
            }
            if(width * scale < minimumCropSide) {
                scale = minimumCropSide / width;
            }
        }
		return scale;
	}
    
	@Override
	public void setActionBarFunctionality(ActionBar actionBar) {
		// shows the action bar with a custom centered title
        actionBar.show();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
		// setDisplayOptions replaces every display option bit, so afterwards only the custom-view
		// flag is set.
		actionBar.setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_centered_title);
	}

    @Override
    public void replacePreviewAndImage(ImageView image, RelativeLayout previewRelLayout, boolean isLandscapeMode) {
        // not necessary
    }

    @Override
    public boolean isPreviewMovedOverImage(Bitmap bitmap, Boolean isLandscapeMode) {
        // not necessary
        return false;
    }
}
