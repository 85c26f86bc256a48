package org.galvivik.podcastarmchairexpert;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import feedhost.FeedHost;

import static org.junit.Assert.assertTrue;

/**
 * The app's start: the feed host stand-in, then the list screen through its real lifecycle in
 * Robolectric with the host's part (AppHost). Prints what the screen shows and writes a screenshot
 * to target/start-screenshot.png. Run it with the README's start command, which draws it with
 * Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE); in the test suite it runs in
 * the same sandbox as the other tests, which share the feed host.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        FeedHost.start();
        AppHost.install();
        Podcast35742 activity = Robolectric.buildActivity(Podcast35742.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
        AppHost.run(500);

        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Screen: " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
        }

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertTrue(list.getChildCount() > 0);
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (text.length() > 0) {
                    sb.append(sb.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return sb.toString();
    }
}
