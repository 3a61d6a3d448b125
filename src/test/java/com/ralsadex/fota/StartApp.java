package com.ralsadex.fota;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.FileOutputStream;

/**
 * The start (not part of the plain test run): Robolectric, as the phone, creates FotaApp from the
 * manifest; this launches LauncherBootActivity, creates the FotaClientActivity it starts, prints
 * the main screen's texts and writes a PNG of its window to target/fota-main.png.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowSystemProperties.override("ro.tct.curef", System.getProperty("curef", "TEST-CU"));
        ShadowSystemProperties.override("ro.tct.sys.ver", System.getProperty("version", "v1.0"));
        Robolectric.buildActivity(LauncherBootActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FotaClientActivity activity = Robolectric.buildActivity(FotaClientActivity.class, next)
                .setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (int id : new int[] {R.id.firmwareInfo, R.id.information, R.id.action}) {
            TextView view = activity.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                System.out.println(view.getText());
            }
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/fota-main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: target/fota-main.png");
    }
}
