/*
 * Shows a camera preview and decodes QR codes from it, with the surface lifecycle driving the
 * camera. When the surface is created, the camera is opened and configured, the preview is started
 * and a decode thread is launched. When the surface is destroyed, the thread and runnable are
 * stopped and the camera is released. A decoded result is posted to the UI thread and handed to
 * delegate as text, and the surface callbacks that share the camera and decoder fields are
 * synchronized on the page.
 */
package dk.dortenix.autoapps.DisplayElement.Module.LoyaltyModule;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.Result;
import com.google.zxing.client.glass.CameraConfigurationManager;
import com.google.zxing.client.glass.DecodeRunnable;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePage;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.uacba.R;

import java.io.IOException;

public class ScanQRCodePage extends ModulePage implements SurfaceHolder.Callback {
    public interface Delegate {
        void findQRCode(String code);
        void cameraError(Exception error);
    }

    public Delegate delegate;
    private Camera camera;
    private DecodeRunnable decodeRunnable;
    private Thread decodeThread;

    public ScanQRCodePage() {
        super(R.layout.loyalty_scan_page);
        //Camera preview
        SurfaceView surfaceView = (SurfaceView)findViewById(R.id.surface_view);
        //Handling SurfaceHolder callbacks
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // The page registers itself so that camera setup and teardown follow the surface's create
        // and destroy calls.
        surfaceHolder.addCallback(this);
    }

    @Override
    public String getName() {
        return "Loyalty Scan QRcode";
    }

    @Override
    public Integer getTitleID() {
        return R.string.loyalty_scan_title;
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        Log.i("autoapp_log", "Surface created");
        initCamera(holder);
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing happens
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("autoapp_log", "Surface destroyed");
        //Stop decode thread
        if (decodeThread != null) {
            // Decoding is stopped before the camera is released, and each field is nulled so the
            // next surfaceCreated starts from scratch.
            decodeThread.interrupt();
            decodeThread = null;
        }
        if (decodeRunnable != null) {
            decodeRunnable.stop();
            decodeRunnable = null;
        }
        //Stop camera
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void initCamera(SurfaceHolder holder) {
        //Open camera
        if (camera == null) {
            // An already open camera is reused without being reconfigured; only the preview and
            // the decoder are started again.
            try {
                camera = Camera.open();
                // Without a back-facing camera open returns null instead of throwing.
                if (camera == null) {
                    throw new IllegalStateException("No back-facing camera");
                }
            } catch (Exception exception) {
                if (delegate != null) {
                    delegate.cameraError(new ApplicationException(LocaleKey.LoyaltyCameraError.getLocaleValue()));
                }
                return;
            }
            CameraConfigurationManager.configure(camera);
        }
        //Start camera preview
        if (camera == null) {
            throw new IllegalStateException("Camera is null");
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException exception) {
            Log.e("autoapp_log", "Cannot start preview", exception);
        }
        //Init decoding thread (QRcode scanner)
        decodeRunnable = new DecodeRunnable(new DecodeRunnable.ResultHandler() {
            @Override
            public void getResult(Result result) {
                setResult(result);
            }
        }, camera);
        decodeThread = new Thread(decodeRunnable);
        // The thread is started before startScanning is called on the runnable.
        decodeThread.start();
        decodeRunnable.startScanning();
    }

    /**
     * Reached from the decoder's result handler; posting moves the delegate call onto the UI
     * thread whichever thread calls this.
     */
    void setResult(final Result result) {
        Log.i("autoapp_tag", "Scan QR code: " + result);
        //Forward QR code value
        post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.findQRCode(result.getText());
                }
            }
        });
    }
}
