/*
 * Runs the app once as a launcher would, rather than testing it. It binds AdsService, opens the
 * main screen and waits for the ad to show with its icon loaded. It then prints each file row, the
 * empty-state text and the ad, and draws the whole window to target/main-screen.png. Native
 * graphics mode is needed for drawing to produce real pixels, and the qualifiers fix the screen
 * size.
 */
package com.ixdalio.filetonet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdalio.filetonet.domain.StoredFile;
import com.ixdalio.filetonet.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts FileToNet in its host as the launcher would (the README's start command; not a test):
 * TestFileToNet has started the stand-in servers and pointed the settings at them; this binds
 * AdsService as Android would, opens the main screen, prints what it shows and draws it to a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends TestSupport {

    @Test
    public void start() throws Exception {
        bindAdsService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View ads = main.findViewById(R.id.adsBlock);
        ImageView icon = main.findViewById(R.id.adsIcon);
        // The icon may arrive later than the text, so both are waited for before drawing.
        waitUntil(() -> ads.getVisibility() == View.VISIBLE && icon.getDrawable() != null);

        GridView rows = main.findViewById(R.id.filesList);
        for (int i = 0; i < rows.getCount(); i++) {
            StoredFile file = (StoredFile) rows.getItemAtPosition(i);
            System.out.println("Row: " + file.getFileName() + ", " + file.getFileSize() + " B, " + file.getStatus());
        }
        // The add-file text is visible only when there are no rows.
        if (main.findViewById(R.id.add_file_wrapper).getVisibility() == View.VISIBLE) {
            System.out.println("No files: " + ((TextView) main.findViewById(R.id.add_file_wrapper)).getText());
        }
        System.out.println("Ad: " + ((TextView) main.findViewById(R.id.adsText)).getText() + " - "
                + ((TextView) main.findViewById(R.id.adsDescription)).getText());

        View screen = main.getWindow().getDecorView();
        // At xhdpi's density of 2, the 360 by 640 dp screen gives a bitmap of 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect. The target folder
            // must already exist under the working directory, or FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/main-screen.png");
    }
}
