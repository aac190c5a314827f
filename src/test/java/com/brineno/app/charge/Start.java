package com.brineno.app.charge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;

/** The start: launches the app as Android does, prints the screen on top and saves its picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The stand-in server listens before the application is created, as a phone's backend would. */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch.setClassName(launch.getPackage(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.name);
        Activity activity = TestSupport.follow(launch);
        // Follows the screens the app opens by itself, waiting for its timers and requests.
        for (Intent next = settle(activity); next != null; next = settle(activity)) {
            activity = TestSupport.follow(next);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("On top: " + activity.getClass().getName());
        for (String text : TestSupport.texts(root)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }

    private static Intent settle(Activity activity) {
        TestSupport.settle(3000);
        return TestSupport.next(activity);
    }
}
