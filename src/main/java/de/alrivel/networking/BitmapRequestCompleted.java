/*
 * Callback that places a loaded bitmap into an ImageView held through a weak reference, so a
 * pending request does not keep the view alive. setHash tags the view with the request's key when
 * the callback is attached. On completion the bitmap is shown only if that tag still matches,
 * which stops a view reused for another image from receiving a late bitmap meant for the old one.
 */
package de.alrivel.networking;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import de.alrivel.R;
import de.alrivel.android.utils.Utils;

import java.lang.ref.WeakReference;

public class BitmapRequestCompleted {

    WeakReference<ImageView> imageToFill;

    private String imageHash;

    @Override
    public boolean equals(Object o) {
        // Two callbacks are equal when both lack a view or both refer to the same view object,
        // including two whose views were both collected.
        return (o!=null && (o instanceof BitmapRequestCompleted)
                && (((BitmapRequestCompleted)o).imageToFill == null ? imageToFill == null
                    : imageToFill != null && ((BitmapRequestCompleted)o).imageToFill.get() == imageToFill.get()));
    }

    public BitmapRequestCompleted (){

    }

    public BitmapRequestCompleted(ImageView imageToFill){
        this.imageToFill = new WeakReference<ImageView>(imageToFill);
    }

    public void requestCompleted(NetworkRequest request, Bitmap bitmap){
        if (imageToFill != null && bitmap != null){
            final ImageView realImageToFill = imageToFill.get();

            if (realImageToFill != null){
                String tag = (String) realImageToFill.getTag(R.id.tag_shoplogo_hash);

                if (tag == null || imageHash == null || tag.equals(imageHash)){
                    final int targetWidth = realImageToFill.getWidth();
                    final int targetHeight = realImageToFill.getHeight();

                    // Downscales only when the bitmap is more than twice the view's size in either
                    // dimension and the view has a nonzero area; a 400x300 bitmap in a 150x150
                    // view gives 150 < 200, so it is scaled to 150x150, while a view of width 0
                    // keeps the original.
                    final Bitmap bitmapFinal = (( targetWidth < bitmap.getWidth()*0.5 || targetHeight < bitmap.getHeight()*0.5) && (targetWidth * targetHeight > 0)) ? Utils.createScaledBitmap(bitmap, targetWidth, targetHeight, false) : bitmap;

                    if (Looper.myLooper() == Looper.getMainLooper())
                        realImageToFill.setImageBitmap(bitmapFinal);
                    else{
                        realImageToFill.post(new Runnable(){
                            public void run(){
                                realImageToFill.setImageBitmap(bitmapFinal);
                            }
                        });
                    }
                }
            }
        }
    }

    public void requestFailed(Exception ex){
        ex.printStackTrace();
    }

    public void setHash(String cachingIdentifier) {
        imageHash = cachingIdentifier;

        if (imageToFill != null){
            ImageView realImageToFill = imageToFill.get();

            if (realImageToFill != null)
                realImageToFill.setTag(R.id.tag_shoplogo_hash, cachingIdentifier);
        }
    }

}
