package com.welmeria.app;

import android.app.Application;

import com.welmeria.app.util.Common;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Readies, before any screen, service or receiver runs, what they use: the storage and the
 * image loader.
 */
public class WelmeriaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Common.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
