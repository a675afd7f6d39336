/*
 * Static helpers shared across the app, all reading the static context, which must be set before
 * any of them is called. initialize fills the screen size, density and time-zone offset fields
 * that layout code and parseFutureDate read, and logs whether a messaging token exists. The other
 * helpers load fonts from assets with fallbacks, tint a mask bitmap with a color over an optional
 * background, open a browser or show a toast, turn a date into relative text, crop an image to the
 * screen's aspect ratio and read the package version.
 */
package dk.dortenix.autoapps.UtilityGroup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.uacba.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Utility {

    /**
     * Nothing here assigns it; helpers that call methods on it throw NullPointerException until it
     * is set.
     */
    public static Context context;

    /**
     * Zero until initialize runs; cropBitmapForBackground scales by these.
     */
    public static int deviceWidth = 0, deviceHeight = 0;
    /**
     * Pixels per density-independent unit; 1 until initialize runs.
     */
    public static float deviceScale = 1;
    /**
     * Milliseconds the default zone is ahead of UTC, sampled once at the moment initialize runs.
     */
    public static long timeZoneOffset = 0;

    public static void initialize()
    {
        loadDeviceSize();
        loadTimeZone();
        checkDeviceToken();
    }

    /**
     * Example: a 1080 by 1920 pixel display at density 3 gives deviceWidth 1080, deviceHeight 1920
     * and deviceScale 3.
     */
    private static void loadDeviceSize()
    {
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metric);

        deviceWidth = metric.widthPixels;
        deviceHeight = metric.heightPixels;
        deviceScale = metric.density;
    }

    private static void loadTimeZone()
    {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar timeUTC = GregorianCalendar.getInstance(timeZone);
        // getOffset includes any daylight-saving shift in force at that instant.
        timeZoneOffset = timeZone.getOffset(timeUTC.getTimeInMillis());
    }

    private static void checkDeviceToken()
    {
        // Returns null until the instance ID has been generated, hence the check before logging.
        // The token itself is not logged, as it is sent to the server as a credential.
        String token = FirebaseInstanceId.getInstance().getToken();
        if(token != null)
            Log.i("autoapp_log", "Device token is available");
    }

    // =======================================

    // Load font by name
    public static Typeface parseFont(String fontName)
    {
        // Tries an .otf asset, then a .ttf asset, then falls back to Typeface.create with the
        // plain family name.
        Typeface font = getCustomFont("fonts/" + fontName + ".otf");

        if(font == null)
            font = getCustomFont("fonts/" + fontName + ".ttf");

        if(font == null)
            font = Typeface.create(fontName, Typeface.NORMAL);

        return font;
    }

    private static Typeface getCustomFont(String path) {
        Typeface font = null;
        try
        {
            // createFromAsset throws when the asset is missing; the exception is swallowed, and
            // the null result lets parseFont try the next form.
            font = Typeface.createFromAsset(context.getAssets(), path);
        }
        catch(Exception e){}
        return font;
    }

    // =======================================

    // Create Bitmap from drawable
    @Nullable
    public static Bitmap createMaskImage(int maskId, int color)
    {
        // The null literal selects the overload with a Bitmap background, since an int parameter
        // cannot take null.
        return createMaskImage(maskId, color, null);
    }

    // Create masked and colored Bitmap
    @Nullable
    public static Bitmap createMaskImage(int maskId, int color, int backgroundId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decoded as ARGB_8888 like the mask, then passed on as the background Bitmap.
        Bitmap background = BitmapFactory.decodeResource(context.getResources(), backgroundId, options);

        return createMaskImage(maskId, color, background);
    }

    // Create masked and colored Bitmap
    @Nullable
    public static Bitmap createMaskImage(int maskId, int color, @Nullable Bitmap background)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), maskId, options);

        return createMaskImage(mask, color, background);
    }

    // Create masked and colored Bitmap
    @Nullable
    public static Bitmap createMaskImage(@Nullable Bitmap mask, int color)
    {
        return createMaskImage(mask, color, null);
    }

    // Create masked and colored Bitmap
    @Nullable
    public static Bitmap createMaskImage(@Nullable Bitmap mask, int color, @Nullable Bitmap background)
    {
        Bitmap image = null;

        if(mask != null)
        {
            // A mutable copy receives the rewritten pixels while the original mask is still read.
            Bitmap alphaMask = mask.copy(Bitmap.Config.ARGB_8888, true);

            int w = alphaMask.getWidth();
            int h = alphaMask.getHeight();

            // Build alpha mask: fully transparent pixels stay cleared,
            // other pixels get alpha from the inverted lowest color byte
            int pixel;
            long unsignedPixel;
            for(int y=0;y<h;y++)
            {
                for(int x=0;x<w;x++)
                {
                    pixel = mask.getPixel(x,y);
                    unsignedPixel = pixel;
                    // getPixel packs ARGB into a signed int; adding 2^32 gives its unsigned value,
                    // so opaque pixels, which are negative ints, compare as large numbers.
                    if(unsignedPixel < 0)
                        unsignedPixel += 4294967296L;

                    // Values up to 0xFFFFFF have alpha 0 and stay transparent. Otherwise the RGB
                    // bytes are kept and the alpha becomes 255 minus the blue byte: opaque black
                    // 0xFF000000 gets alpha 255 and opaque white 0xFFFFFFFF gets alpha 0, so dark
                    // mask areas show the color.
                    if(unsignedPixel <= 16777215)
                        pixel = 0;
                    else
                        pixel = (int)(unsignedPixel%16777216 + (255-unsignedPixel%256)*16777216);

                    alphaMask.setPixel(x, y, pixel);
                }
            }

            image = Bitmap.createBitmap(alphaMask.getWidth(), alphaMask.getHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(image);
            // Setup mask
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_IN keeps the color already drawn only where the mask has alpha, scaled by that
            // alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Fill with color
            canvas.drawColor(color);
            // Draw mask
            canvas.drawBitmap(alphaMask, 0, 0, paint);
            // Reset Xfer mode
            paint.setXfermode(null);

            // The background is drawn unscaled at the origin with the tinted image over it, in an
            // image the size of the mask.
            if(background != null)
            {
                Bitmap withBackground = Bitmap.createBitmap(alphaMask.getWidth(), alphaMask.getHeight(),
                        Bitmap.Config.ARGB_8888);

                Canvas drawer = new Canvas(withBackground);
                // Draw background
                drawer.drawBitmap(background, 0, 0, paint);
                // Append image
                drawer.drawBitmap(image, 0, 0, paint);

                image = withBackground;
            }
        }

        return image;
    }

    // =======================================

    // Function to open url in device web browser
    public static void showBrowser(Uri uri)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(browserIntent);
    }

    public static void showToast(int id)
    {
        Toast toast = Toast.makeText(context, id, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToast(String string)
    {
        Toast toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
        toast.show();
    }

    // =======================================

    // Function to create date info about time from now to future date
    public static String parseFutureDate(Date date)
    {
        String result = null;

        if(date != null)
        {
            Date now = Calendar.getInstance().getTime();

            // Shifting by the zone offset before dividing by the day length in milliseconds makes
            // the day numbers change at local midnight, so range counts calendar days rather than
            // 24-hour spans.
            long dateDay = (date.getTime() + Utility.timeZoneOffset) / 86400000;
            long todayDay = (now.getTime() + Utility.timeZoneOffset) / 86400000;

            long range = dateDay - todayDay;

            // Example: a date 45 days ahead falls in the 31 to 59 branch and becomes one month and
            // 15 days.
            if(range < 0)
                result = context.getString(R.string.time_past);
            else if(range == 0)
                result = LocaleKey.Today.getLocaleValue();
            else if(range == 1)
                result = LocaleKey.InText + " 1 " + LocaleKey.Day.getLocaleValue();
            else if(range <= 30) // less or equal to 1 month
                result = LocaleKey.InText + " " + range + " " + LocaleKey.Days.getLocaleValue();
            else if(range <= 59) // longer then 1 month but less or equal 1 month and 29 days
                result = LocaleKey.InText + " 1 " + LocaleKey.Month.getLocaleValue() + " " + (range - 30) + " " + LocaleKey.Days.getLocaleValue();
            else
            {
                // Past 59 days the month count is rounded: 100 days gives 3 months, 350 days
                // rounds 11.67 to 12 and gives one year, and 400 days gives 13 months, shown as
                // their whole years, 1.
                int months = Math.round((float) range / 30);

                if(months <= 11)
                    result = LocaleKey.InText + " " + months + " " + LocaleKey.Months.getLocaleValue();
                else if(months == 12)
                    result = LocaleKey.InText + " 1 " + LocaleKey.Year.getLocaleValue();
                else
                    result = LocaleKey.InText + " " + (months / 12) + " " + LocaleKey.Year.getLocaleValue();
            }
        }

        return result;
    }

    // Create future date info for given resource (@sourceId) adding future date info
    public static String parseFutureDate(int sourceId, Date date, String stringInfo)
    {
        String result = null;

        String futureDateInfo = parseFutureDate(date);

        // Null when the date is null; otherwise the resource is formatted with the relative text
        // and stringInfo as its two arguments.
        if(futureDateInfo != null)
            result = context.getString(sourceId, futureDateInfo, stringInfo);

        return result;
    }

    // =======================================

    // Create bitmap cropped for background
    @Nullable
    public static Bitmap cropBitmapForBackground(@Nullable Bitmap source)
    {
        Bitmap result = null;

        if(source != null)
        {
            int fullWidth = source.getWidth();
            // The height the source needs to match the screen's aspect ratio at its own width;
            // example: a 1080 by 1920 screen and a source 540 wide give 960.
            int neededHeight = deviceHeight * fullWidth / deviceWidth;

            result = source;

            // Only a taller source is cropped, keeping its top rows; a shorter one is returned as
            // the same object, unscaled.
            if(source.getHeight() > neededHeight)
            {
                Bitmap screenImage = Bitmap.createBitmap(fullWidth, neededHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(screenImage);
                canvas.drawBitmap(source, new Rect(0, 0, fullWidth, neededHeight), new Rect(0, 0, fullWidth, neededHeight), null);
                result = screenImage;
            }
        }

        return result;
    }

    // =======================================

    public static String getVersionName()
    {
        // Stays an empty string if the package lookup throws.
        String result = "";
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionName;
        }
        catch (Exception e){}

        return result;
    }

    public static int getBuildNumber()
    {
        // Stays 0 if the package lookup throws.
        int result = 0;

        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionCode;
        }
        catch (Exception e){}

        return result;
    }
}
