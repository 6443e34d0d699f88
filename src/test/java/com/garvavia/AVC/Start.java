/*
 * Starts the app once and records what its first screen shows. A null reply from systemsConfigs is
 * taken as no backend, and then Server is started on the ports named in baseUrl and baseSocket.
 * MainActivity is set up and settled, its decor view is drawn into a bitmap saved as
 * target/start.png, and every text found is printed.
 */
package com.garvavia.AVC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.Webservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.URL;

import server.Server;

/** The app's start (./start): the stand-in server when none answers, MainActivity, a screenshot and its texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        if (Webservice.Get(Constant.systemsConfigs, "") == null) {
            Server.start(new URL(Constant.baseUrl).getPort(), new URL(Constant.baseSocket).getPort());
        }
        // GraphicsMode NATIVE makes the drawing below produce real pixels.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png; it shows:");
        for (String text : Harness.texts(root)) System.out.println("  " + text);
    }
}
