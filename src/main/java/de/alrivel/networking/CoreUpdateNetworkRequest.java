/*
 * Abstract binary request that writes its response to the named file in the app's private core
 * directory and, only when the write succeeds, asks DeviceInformation to update the shop core from
 * the context.
 */
package de.alrivel.networking;

import android.content.Context;

import de.alrivel.android.utils.DeviceInformation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class CoreUpdateNetworkRequest extends NetworkRequest {

    private Context context;
    private String fileName;

    public CoreUpdateNetworkRequest(Context context, String fileName){
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public ResponseTypeFormat getResponseTypeFormat() {
        return ResponseTypeFormat.BINARY;
    }

    @Override
    public void binaryRequestCompleted(byte[] data) {
        // getDir creates the directory when it is missing, so only opening or writing the file can
        // fail.
        File dir = context.getDir("core", Context.MODE_PRIVATE);

        File file = new File(dir.getPath() + File.separator + fileName);

        BufferedOutputStream dest = null;
        try {
            dest = new BufferedOutputStream(new FileOutputStream(file));
            dest.write(data);
            dest.flush();
            dest.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Returning skips updateShopCore, so it runs only after a complete write.
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (dest != null) {
                try {
                    dest.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        DeviceInformation.getInstance().updateShopCore(context);
    }

    @Override
    public void requestFailed(Exception reason) {

    }
}
