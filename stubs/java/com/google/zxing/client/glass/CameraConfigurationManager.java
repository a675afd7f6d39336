// Stand-in for the zxing Glass client's CameraConfigurationManager, because that client is not
// served here (only zxing core is). Sets the android.hardware.Camera preview up for decoding:
// NV21 frames, the largest supported preview size up to 1280x720, continuous focus if offered.
package com.google.zxing.client.glass;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.List;

public final class CameraConfigurationManager
{
    public static void configure(Camera camera)
    {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int pixels = size.width * size.height;
                if (pixels <= 1280 * 720 && (best == null || pixels > best.width * best.height)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
    }
}
