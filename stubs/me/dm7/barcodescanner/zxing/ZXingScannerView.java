/*
 * Stand-in for the camera barcode scanner view (me.dm7.barcodescanner:zxing, not served).
 * It has no camera: a scan is the host's call of ResultHandler.handleResult(Result) on the
 * handler set here.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.Result;

public class ZXingScannerView extends FrameLayout {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ResultHandler resultHandler;
    public boolean cameraStarted;

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }
}
