// Stand-in for the zxing Glass client's DecodeRunnable, because that client is not served here
// (only zxing core is). startScanning() takes the camera's preview frames (NV21); run() decodes
// them on its thread with zxing core's QRCodeReader and hands the first QR code found to the
// ResultHandler, on that thread, once per startScanning(). Ends on stop() or interrupt.
package com.google.zxing.client.glass;

import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public final class DecodeRunnable implements Runnable, Camera.PreviewCallback
{
    public interface ResultHandler
    {
        void getResult(Result result);
    }

    private final ResultHandler handler;
    private final Camera camera;
    // Holds at most one frame: frames coming while one is decoded are dropped.
    private final BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(1);
    private final QRCodeReader reader = new QRCodeReader();
    private volatile boolean running = true;
    private volatile boolean scanning;
    private volatile int width;
    private volatile int height;

    public DecodeRunnable(ResultHandler handler, Camera camera)
    {
        this.handler = handler;
        this.camera = camera;
    }

    public void startScanning()
    {
        Camera.Size size = camera.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;
        scanning = true;
        camera.setPreviewCallback(this);
    }

    public void stop()
    {
        running = false;
        scanning = false;
        camera.setPreviewCallback(null);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        if (scanning && data != null) {
            frames.offer(data);
        }
    }

    @Override
    public void run()
    {
        while (running) {
            byte[] data;
            try {
                data = frames.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (data == null || !scanning) {
                continue;
            }
            Result result = decode(data, width, height);
            if (result != null && scanning) {
                scanning = false;
                handler.getResult(result);
            }
        }
    }

    private Result decode(byte[] data, int width, int height)
    {
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
