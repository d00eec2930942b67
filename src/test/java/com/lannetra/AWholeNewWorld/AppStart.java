/*
 * Robolectric entry point that opens the app's screens with no outside network. It starts
 * StandInServer on the podcast and stream ports, serving stubs/media, and makes every MediaPlayer
 * report a 10-second track. It also routes bindService for AudioService to a real created service.
 * Each launcher activity is then opened by open, which runs the services the screen starts and
 * prints the toolbar title, each row's visible texts and the controls' texts. It then renders the
 * window to a PNG. The server is stopped even when a screen fails.
 */
package com.lannetra.AWholeNewWorld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start command (not part of `mvn -B test`): runs the stand-in server and opens each
 * launcher entry of the manifest, prints what the screen shows and saves target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        final StandInServer server = new StandInServer(new File("stubs/media"), "episode-2.ogg",
                StandInServer.PODCAST_PORT, StandInServer.STREAM_PORT);
        server.start();
        try {
            final Application app = RuntimeEnvironment.getApplication();
            // The host's part: MediaPlayer is told each source is a 10 s track.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
            final AudioService player = Robolectric.buildService(AudioService.class).create().get();
            // Binding to AudioService from any screen now connects to this service's binder. The
            // intent passed here only reaches onBind.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(new Intent("com.exampledev.AWholeNewWorld.audio.action.START")));
            final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // Matches activities in this package with MAIN and LAUNCHER, so each launcher entry in
            // the manifest is opened once.
            for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                final Intent intent = new Intent(launcher).setClassName(app, entry.activityInfo.name);
                open(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent);
            }
        } finally {
            server.stop();
        }
    }

    private void open(Class<? extends Activity> screen, Intent intent) throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so the window is laid out
        // before it is drawn.
        final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs the work posted to the main thread, such as service connections and broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        // Services the screen starts: the playlist managers (IntentServices) run as the app would.
        Intent started;
        // Loops until no started service is left, because handling one may queue another. A
        // started service that is not an IntentService is taken off the queue but not run.
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            final Class<?> service = Class.forName(started.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                // Runs onHandleIntent synchronously on the test thread, then destroys the service.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create().handleIntent().destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        final View root = activity.getWindow().getDecorView();
        // The cast requires every launcher screen to be an AppCompatActivity with a support action
        // bar.
        System.out.println("== " + screen.getSimpleName() + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // Only rows the RecyclerView has laid out are children, so rows below the visible area are
        // not printed.
        final ViewGroup rows = activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("row " + (i + 1) + ": " + texts(rows.getChildAt(i), new ArrayList<>()));
        }
        System.out.println("controls: " + texts(activity.findViewById(R.id.music_controls), new ArrayList<>()));
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create it.
        final File png = new File("target", screen.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png);
    }

    /** The texts of the shown views under view: a TextView's text, another view's content description. */
    private static List<String> texts(View view, List<String> out) {
        // A view that is not VISIBLE prunes its whole subtree, so a row's hidden now-playing mark
        // is left out.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null) {
            out.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
