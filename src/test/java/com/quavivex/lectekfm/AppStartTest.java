/*
 * Launches MainActivity against the local API server, waits until its pager shows content, and
 * checks the home screen: the three bottom tab labels, a visible search bar, a first banner child
 * and four pager pages. It then renders the whole window to a 480x800 PNG under target/ in native
 * graphics mode.
 */
package com.quavivex.lectekfm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.quavivex.lectekfm.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start: MainActivity as the launcher opens it, against the API stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTest {

    @Test
    public void startShowsBottomBarAndHomeTab() throws Exception {
        final MainActivity activity = startApp();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.main_vp);
        // More than three visible non-empty texts under the pager is taken as its pages being
        // filled; waitUntil fails the test after 10 s otherwise.
        waitUntil(() -> pager.getAdapter() != null && texts(pager).size() > 3);
        View decor = activity.getWindow().getDecorView();
        List<String> texts = texts(decor);
        System.out.println("Screen texts: " + texts);
        // The tab labels are searched among all texts of the window, not just the bottom bar.
        assertTrue(texts.contains("推荐") && texts.contains("分类") && texts.contains("我的"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_search).getVisibility());
        assertNotNull(((ConvenientBanner) activity.findViewById(R.id.banner)).getChildAt(0));
        assertEquals(4, pager.getAdapter().getCount());
        // Runs only after every assertion passed, so the image shows a checked screen.
        save(decor, new File("target/start-screen.png"));
    }

    private static void save(View view, File file) {
        try {
            // The view is measured and laid out at exactly the bitmap's size, so drawing fills the
            // whole 480x800 image.
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No screen image here: " + e);
        }
    }
}
