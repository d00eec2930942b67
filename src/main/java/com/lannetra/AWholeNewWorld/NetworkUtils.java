/*
 * Answers connectivity questions from a static application context, so no screen needs to pass its
 * own; both checks read the active network from ConnectivityManager.
 */
package com.lannetra.AWholeNewWorld;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for code that has no context at hand. The app hands in its context with
 * setContext (AudioCacheService does so in onCreate); until then there is no network.
 */
public final class NetworkUtils
{
    static Context context;

    private NetworkUtils()
    {
    }

    public static void setContext(Context c)
    {
        // Keeping the application context rather than the caller's avoids holding a screen alive.
        context = c.getApplicationContext();
    }

    private static ConnectivityManager getManager()
    {
        return context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkAvailable()
    {
        ConnectivityManager manager = getManager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads start by themselves only on a connected network that is not metered.
     */
    public static boolean isAutoDownloadEnabled()
    {
        // getManager() cannot be null here, since isNetworkAvailable() is true only when a manager
        // exists.
        return isNetworkAvailable() && !getManager().isActiveNetworkMetered();
    }
}
