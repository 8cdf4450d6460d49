package com.syrorel.alauncher.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdIconTest {

    /** Draws the view twice, as it masks its picture on a first draw, and returns what shows. */
    static Bitmap drawn(ImageView view) {
        view.layout(0, 0, 110, 110);
        Bitmap out = Bitmap.createBitmap(110, 110, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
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
        assertEquals(Color.RED, shown.getPixel(55, 55));
        assertEquals("the mask's round corner", 0, Color.alpha(shown.getPixel(1, 1)));

        AdIcon2 icon2 = new AdIcon2(RuntimeEnvironment.getApplication());
        ColorDrawable blue = new ColorDrawable(Color.BLUE);
        blue.setBounds(0, 0, 110, 110);
        icon2.setImageDrawable(blue);
        shown = drawn(icon2);
        assertEquals(Color.BLUE, shown.getPixel(55, 55));
        assertEquals(0, Color.alpha(shown.getPixel(1, 1)));
    }
}
