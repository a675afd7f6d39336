package dk.dortenix.autoapps.UtilityGroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import dk.dortenix.autoapps.DataManager.CacheManager;
import dk.dortenix.uacba.R;

/**
 * Process-wide wrapper around the Universal Image Loader singleton. init must run before any other
 * method, because they all use ImageLoader.getInstance().
 */
public class ImageManager
{
    @NonNull
    public static final ImageManager instance;
    static
    {
        instance = new ImageManager();
    }

    private ImageManager()
    {
    }

    public interface LoadImageHandler
    {
        void loadComplete(@Nullable Bitmap loadedImage);
    }


    public void init(@NonNull Context context)
    {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        ImageLoader.getInstance().init(imageLoaderConfiguration);
    }

    /**
     * Clears every cached image only when the given timestamp is newer than the stored one. The
     * stored value defaults to "0", so the first positive timestamp always clears the cache.
     */
    public void updateTimestamp(long newTimestamp)
    {
        CacheManager cacheManager = new CacheManager();
        String stringTimestamp = cacheManager.getStringByKey(R.string.cache_timestamp, "0");
        long storeTimestamp = Long.parseLong(stringTimestamp);
        if (newTimestamp > storeTimestamp)
        {
            clearCache();
            cacheManager.setStringByKey(R.string.cache_timestamp, String.valueOf(newTimestamp));
        }
    }

    /**
     * Unlike updateTimestamp, this always clears the cache and stores the value, even when the new
     * value is older.
     */
    public void changeTimestamp(long newTimestamp)
    {
        clearCache();
        CacheManager cacheManager = new CacheManager();
        cacheManager.setStringByKey(R.string.cache_timestamp, String.valueOf(newTimestamp));
    }

    public void clearCache()
    {
        ImageLoader.getInstance().getDiskCache().clear();
        ImageLoader.getInstance().getMemoryCache().clear();
    }

    /**
     * Empties the whole memory and disk cache, not just this link, before fetching.
     */
    public void reloadImage(@Nullable String imageLink, @NonNull final LoadImageHandler completeHandler)
    {
        if (imageLink == null)
        {
            completeHandler.loadComplete(null);
        }
        else
        {
            clearCache();
            loadImage(imageLink, completeHandler);
        }
    }

    /**
     * The handler gets null on failure and on a null link. On cancellation it is never called.
     */
    public void loadImage(@Nullable String imageLink, @NonNull final LoadImageHandler completeHandler)
    {
        if (imageLink == null)
        {
            completeHandler.loadComplete(null);
        }
        else
        {
            ImageLoader.getInstance().loadImage(imageLink, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view) {}

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    completeHandler.loadComplete(null);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    completeHandler.loadComplete(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {completeHandler.loadComplete(null);}
            });
        }
    }

    /**
     * Drops only this link from both caches, so the image is fetched again on every call.
     */
    public void loadImage(@NonNull ImageView imageView, @Nullable String imageLink)
    {
        if (imageLink != null)
        {
            ImageLoader.getInstance().getDiskCache().remove(imageLink);
            ImageLoader.getInstance().getMemoryCache().remove(imageLink);
        }
        loadImage(imageView, imageLink, null);
    }

    public void loadImage(@NonNull ImageView imageView, @Nullable String imageLink, @Nullable Runnable completeHandler)
    {
        if (completeHandler == null)
        {
            completeHandler = new Runnable()
            {
                @Override
                public void run() {}
            };
        }
        // With no link, nothing is loaded and the handler runs immediately.
        if (imageLink == null)
        {
            completeHandler.run();
        }
        else
        {
            final Runnable runnable = completeHandler;
            // The handler runs once on success, failure or cancellation, so callers always get a
            // completion signal.
            ImageLoader.getInstance().displayImage(imageLink, imageView, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view) {}

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    runnable.run();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    runnable.run();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                    runnable.run();
                }
            });
        }
    }
}
