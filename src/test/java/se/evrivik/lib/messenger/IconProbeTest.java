package se.evrivik.lib.messenger;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class IconProbeTest {

    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppRun run = AppRun.withPlugins(plugins(
                internal("home", "Start", "Grid", "{\"category_name\":\"home\",\"icon_enabled\":1,\"icon_bg_enabled\":0}",
                        "\"category\":\"\",\"home_screen\":1"),
                internal("2", "About us", "About", "{}", "\"list_index\":1", "\"icon\":\"/img/a.png\"")));
        Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        Files.createDirectories(run.server.content().resolve("img"));
        Files.write(run.server.content().resolve("img/a.png"), out.toByteArray());
        run.launch();
        run.waitForText("About us");
        run.settle(); run.settle();
        System.out.println("ICON1 " + icons(run.activity.getWindow().getDecorView()) + " " + run.server.received("/img"));
        run.controller.pause().stop().destroy();
        run.stop();
        run.launch();
        run.waitForText("About us");
        run.settle(); run.settle();
        System.out.println("ICON2 " + icons(run.activity.getWindow().getDecorView()));
    }

    static String icons(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            sb.append(v.getResources().getResourceEntryName(v.getId() == View.NO_ID ? android.R.id.content : v.getId())).append("=").append(d == null ? "null" : d.getClass().getSimpleName() + (d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : "")).append(" ");
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(icons(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
