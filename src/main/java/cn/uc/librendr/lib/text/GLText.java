/*
 * Draws a string with Android's Canvas into a transparent bitmap, uploads it as level 0 of a GL
 * texture and builds the texture's mipmaps. It needs a current GL context on the calling thread
 * and a texture id the caller owns. The returned width and height let the caller size the quad
 * that shows the text.
 */
package cn.uc.librendr.lib.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextPaint;
import android.text.TextUtils;

import cn.uc.librendr.lib.log.Logger;

/**
 * Utility class for drawing text using Android API
 * and then converting it to an OpenGL texture.
 */
public class GLText {

    /**
     * Draw String to an OpenGL texture
     *
     * @param textureId the texture the text bitmap is uploaded to
     * @param text the text to draw
     * @param fontSizePx the font size in pixels
     * @param colorRGBA color to draw text with
     * @return {width, height} of the texture content, or null on failure
     */
    public static int[] drawTextOnTexture(int textureId, String text, int fontSizePx, int colorRGBA) {

        // Null or empty text returns null before any bitmap or GL call.
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        // change font size
        if (fontSizePx < 8) {
            // The size is clamped to 8..500 px, e.g. 4 becomes 8 and 900 becomes 500, which bounds
            // the bitmap height.
            fontSizePx = 8;
        } else if (fontSizePx > 500) {
            fontSizePx = 500;
        }

        // create a paint, configured to our needs
        Paint textPaint = new TextPaint();
        textPaint.setTextSize(fontSizePx);
        textPaint.setFakeBoldText(false);
        textPaint.setAntiAlias(true);
        textPaint.setColor(colorRGBA);

        // initialize texture height and width
        int textWidth = (int) textPaint.measureText(text);
        // The width is raised to the next even number with at least one spare pixel: 101 becomes
        // 102 and 100 also becomes 102, leaving room for the 1 px x padding.
        if (textWidth % 2 == 0) {
            textWidth = textWidth + 2;
        } else {
            textWidth = textWidth + 1;
        }
        // add padding for letters below baseline
        final int textHeight = fontSizePx + 2;

        // create the bitmap we want to render to
        Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);

        bitmap.eraseColor(Color.TRANSPARENT);
        int paddingX = 1;
        // The baseline sits at 1 + 0.8 of the font size, e.g. 41 for 50 px, leaving about a fifth
        // of the height, plus the 2 px padding, for descenders.
        float paddingY = 1 + fontSizePx * 0.8f;

        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, paddingX, paddingY, textPaint);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        try {
            // Each GL step is checked right after it runs; the first error returns null, and the
            // finally block still recycles the bitmap.
            int error = GLES10.glGetError();
            if (error != GLES10.GL_NO_ERROR) {
                Logger.error("glBindTexture failed: %d", error);
                return null;
            }

            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, 0);
            error = GLES10.glGetError();
            if (error != GLES10.GL_NO_ERROR) {
                Logger.error("texImage2D failed: %d", error);
                return null;
            }
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            error = GLES10.glGetError();
            if (error != GLES10.GL_NO_ERROR) {
                Logger.error("glGenerateMipmap failed: %d", error);
                return null;
            }
        } finally {
            // Recycling is safe after upload because texImage2D has already copied the pixels into
            // GL memory.
            bitmap.recycle();
        }

        return new int[]{textWidth, textHeight};
    }

}
