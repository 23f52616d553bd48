/*
 * Checks the size that GLText.drawTextOnTexture returns. Index 1 is a height that follows the font
 * size, index 0 is a positive even width, and empty text gives null instead of a size.
 */
package cn.uc.librendr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import cn.uc.librendr.lib.text.GLText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLTextTest {

    @Test
    public void drawsTextSizedByTheClampedFontSize() {
        int[] size = GLText.drawTextOnTexture(1, "Victory", 40, Color.WHITE);
        assertEquals(42, size[1]);
        assertTrue(size[0] > 0 && size[0] % 2 == 0);
        // Sizes 2 and 900 fall outside the accepted range, so both are pulled to its ends and give
        // heights 10 and 502, against 42 for size 40.
        assertEquals(10, GLText.drawTextOnTexture(1, "Victory", 2, Color.WHITE)[1]);
        assertEquals(502, GLText.drawTextOnTexture(1, "Victory", 900, Color.WHITE)[1]);
        assertNull(GLText.drawTextOnTexture(1, "", 40, Color.WHITE));
    }
}
