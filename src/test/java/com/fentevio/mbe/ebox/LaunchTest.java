/*
 * Launches the app as the launcher would, by taking the package manager's launch intent and
 * starting its activity, then checks that every login control is visible and saves the drawn
 * window as target/first-screen.png. The portal server is started with port 0 only when no
 * ebox.url property was given. The finally block stops that server and clears the property, so
 * later tests in the same JVM do not point at a stopped server.
 */
package com.fentevio.mbe.ebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app the way Android does, through the manifest's launcher activity, against the
 * portal named by -Debox.url or, when none is named, a stand-in started here; saves the first
 * screen as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherOpensLoginScreen() throws Exception {
        PortalTestCase.createProviders();
        PortalServer portal = null;
        if (System.getProperty("ebox.url") == null) {
            portal = PortalServer.start(0);
            System.setProperty("ebox.url", portal.url());
        }
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The manifest's launcher entry must name LoginActivity. A package with no launcher
            // entry gives a null intent, and this line then fails with a NullPointerException
            // rather than an assertion message.
            assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

            // Robolectric's setup() runs create, start, post-create, resume and visible, so the
            // views are attached and laid out before isShown is checked.
            Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
            int[] controls = {R.id.ecrGetCountry, R.id.ecrEmail, R.id.ecrPass, R.id.ecrBtnLogin,
                    R.id.ecrRegister, R.id.ecrForgot, R.id.ecrActivateAccount};
            for (int id : controls) {
                assertTrue(activity.findViewById(id).isShown());
            }
            PortalTestCase.waitUntil(() -> true);

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. PNG is lossless, so the quality of
            // 100 passed to compress has no effect.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream does not create the target directory, so it must already exist.
            try (FileOutputStream out = new FileOutputStream(new File("target", "first-screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // portal is non-null only when this test set ebox.url itself, so a URL passed in with
            // -D is left as it was.
            if (portal != null) {
                System.clearProperty("ebox.url");
                portal.stop();
            }
        }
    }
}
