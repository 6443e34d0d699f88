package com.garvavia.AVC;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.Server;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the in-process stand-in server and waiting for the app's background requests. */
public final class Harness {
    private static Server server;

    /** Starts the stand-in server once per test JVM on a free port and points Constant at it. */
    public static Server server() {
        if (server == null) {
            try {
                server = Server.start(0, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Constant.setBase("http://localhost:" + server.port() + "/api/");
            Constant.baseSocket = "http://localhost:" + server.socketPort();
        }
        return server;
    }

    /** Runs the main looper, with short sleeps, until the condition holds (10 s at most). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Waits until no CustomProgressBar shows, i.e. the app's requests have come back. */
    public static void settle() throws Exception {
        Thread.sleep(50);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof CustomProgressBar && d.isShowing()) return false;
                }
                return true;
            }
        });
    }

    /** The texts of the TextViews under a view that show on screen, in tree order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
