package com.milerio.inventory;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.milerio.license2.stub.RefusingLicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The start command (README): Robolectric, as the Android host, creates the application, resolves the launcher
 * activity from the manifest's MAIN/LAUNCHER intent and sets it up, follows the screens it hands over to, and
 * saves a picture of what the screen shows to target/start-screen.png. Not a test: run by name only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private RefusingLicenseServer licenceServer;

    @Before
    public void startLicenceServer() throws Exception {
        // The licence server stand-in on this machine, at the URL the app's settings name.
        licenceServer = RefusingLicenseServer.start(RuntimeEnvironment.getApplication().getString(R.string.commons_MOAS_server_url));
    }

    @After
    public void stopLicenceServer() {
        // Null when start threw in @Before.
        if (licenceServer != null) {
            licenceServer.stop();
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the lookup to this app's own activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        // The resolved class name is set explicitly, since setUp loads the activity class from the
        // component.
        intent.setClassName(app, launcher.activityInfo.name);

        Activity activity = setUp(intent);
        // A finishing screen hands over to the one it started (the welcome tour on a first start).
        for (int i = 0; i < 5 && activity.isFinishing(); i++) {
            // At most five hand-overs are followed; a finishing screen that started nothing ends
            // the chain and is the one drawn.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            activity = setUp(next);
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view's size after visible(); createBitmap throws if width or height is 0.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only in NATIVE graphics mode, set on the class.
        screen.draw(new Canvas(picture));
        File file = new File(buildDirectory(), "start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + "; screen saved to " + file.getAbsolutePath());
    }

    /** The build directory (target/), where the build put the resource package that Robolectric reads. */
    private static File buildDirectory() throws IOException {
        Properties config = new Properties();
        // The build writes this file; without it the stream is null and load throws.
        try (InputStream in = StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        // The picture goes into the directory that holds the resource package.
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }

    @SuppressWarnings("unchecked")
    private static Activity setUp(Intent intent) throws ClassNotFoundException {
        // The cast only holds for activity classes; the launcher intent and hand-overs name
        // activities.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // As on Android, an activity that finishes in onCreate goes straight to onDestroy.
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
        }
        // Runs work posted during the lifecycle, so isFinishing and the started intents reflect
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
