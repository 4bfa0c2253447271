/*
 * Starts the server, then builds the activity that the manifest declares as launcher, found
 * through getLaunchIntentForPackage. It waits until the page on screen has a filled list, waits
 * two seconds more, draws the window into a bitmap and writes it to target/main-screen.png. Native
 * graphics mode makes the drawing produce real pixels, and the qualifiers fix the screen at 411 by
 * 780 dp.
 */
package net.selleren.epg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the stand-in EPG API, launches the launcher activity under Robolectric,
 * waits until the main screen has loaded its tab from the server and writes a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h780dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Api.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The adapter is asked for the page at the current item, which is the one on screen.
        Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        Api.waitUntil(() -> {
            RecyclerView list = shown.getView().findViewById(R.id.recycler_view);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        // Picasso delivers the icons a moment later
        long end = System.currentTimeMillis() + 2000;
        // The condition depends only on the clock, so this simply waits until end has passed.
        Api.waitUntil(() -> System.currentTimeMillis() > end);
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png);
    }
}
