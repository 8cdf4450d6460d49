/*
 * Checks with Robolectric's native graphics that AdIcon and AdIcon2 clip what they draw to a
 * rounded mask, and that CornerView paints only the corner its cornerType attribute picks. Each
 * check renders a view into an ARGB bitmap and reads single pixels. The centre must carry the
 * picture's colour, and a point one pixel in from the top-left must be fully transparent. drawn
 * clears the bitmap between two draws, so only the second, masked frame is read.
 */
package com.syrorel.alauncher.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.syrorel.ilauncherhd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode is needed so that Canvas drawing really fills the bitmap pixels that
 * getPixel reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdIconTest {

    /** Draws the view twice, as it masks its picture on a first draw, and returns what shows. */
    static Bitmap drawn(ImageView view) {
        view.layout(0, 0, 110, 110);
        Bitmap out = Bitmap.createBitmap(110, 110, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        // Erasing between the passes drops whatever the first pass left, so a leftover colour in a
        // corner cannot pass for the mask's work.
        out.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(out));
        return out;
    }

    @Test
    public void adIconsCutTheirPictureToTheMaskShape() {
        AdIcon icon = new AdIcon(RuntimeEnvironment.getApplication());
        Bitmap red = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        icon.setImageDrawable(new android.graphics.drawable.BitmapDrawable(icon.getResources(), red));
        Bitmap shown = drawn(icon);
        // Pixel (55, 55) is the centre of the 110 by 110 layout, and (1, 1) sits inside the mask's
        // rounded top-left corner, so its alpha must be 0.
        assertEquals(Color.RED, shown.getPixel(55, 55));
        assertEquals("the mask's round corner", 0, Color.alpha(shown.getPixel(1, 1)));

        AdIcon2 icon2 = new AdIcon2(RuntimeEnvironment.getApplication());
        ColorDrawable blue = new ColorDrawable(Color.BLUE);
        blue.setBounds(0, 0, 110, 110);
        icon2.setImageDrawable(blue);
        shown = drawn(icon2);
        assertEquals(Color.BLUE, shown.getPixel(55, 55));
        assertEquals(0, Color.alpha(shown.getPixel(1, 1)));

        // a picture set after the first draw replaces the masked one
        Bitmap green = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // Both kinds of icon get a new bitmap after their first masked draw, and the centre must
        // turn green instead of keeping the earlier red or blue.
        for (ImageView view : new ImageView[]{icon, icon2}) {
            view.setImageBitmap(green);
            assertEquals(Color.GREEN, drawn(view).getPixel(55, 55));
        }

        // with no picture, AdIcon2 masks its background
        AdIcon2 plain = new AdIcon2(RuntimeEnvironment.getApplication());
        plain.setBackground(new ColorDrawable(Color.YELLOW));
        shown = drawn(plain);
        assertEquals(Color.YELLOW, shown.getPixel(55, 55));
        assertEquals(0, Color.alpha(shown.getPixel(1, 1)));
    }

    @Test
    public void eachCornerTypePaintsItsOwnCornerOfTheView() {
        // Each pair is the pixel just inside the corner that type index + 1 paints in the 40 by 40
        // view: top-left, top-right, bottom-left, then bottom-right, with 39 as the last pixel
        // index.
        int[][] corners = {{0, 0}, {39, 0}, {0, 39}, {39, 39}};
        for (int type = 1; type <= 4; type++) {
            CornerView view = new CornerView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.cornerColor, "#ffff0000")
                    .addAttribute(R.attr.cornerType, String.valueOf(type)).build());
            view.layout(0, 0, 40, 40);
            Bitmap out = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(out));
            assertEquals("type " + type, Color.RED, out.getPixel(corners[type - 1][0], corners[type - 1][1]));
            // The centre must stay transparent, so a type that filled the whole view would fail
            // even though its corner is red.
            assertEquals("type " + type, Color.TRANSPARENT, out.getPixel(20, 20));
        }
    }
}
