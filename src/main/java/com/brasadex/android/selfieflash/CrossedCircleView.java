/*
 * Draws a white ring with a transparent centre and a white X inside the hole. Each onDraw first
 * paints onto a fresh ARGB bitmap the size of the view, then copies that bitmap onto the view's
 * canvas at the origin. The clearing paint only erases pixels of that bitmap, so what lies behind
 * the view shows through the hole.
 */
package com.brasadex.android.selfieflash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

class CrossedCircleView extends View {
    private static final String TAG = CrossedCircleView.class.getSimpleName();
    Paint fillpaint;
    Paint clearPaint;
    Canvas canvas;
    Bitmap bitmap;
    /**
     * CLEAR transfer mode set on clearPaint, so any shape drawn with that paint turns the covered
     * pixels fully transparent instead of adding colour.
     */
    PorterDuffXfermode clearMode;

    public CrossedCircleView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        fillpaint = new Paint();
        clearPaint = new Paint();
        clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        clearPaint.setXfermode(clearMode);
    }

    @Override
    protected void onDraw(Canvas androidCanvas) {
        int width = getWidth();
        int height = getHeight();
        super.onDraw(androidCanvas);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        fillpaint.setStyle(Paint.Style.FILL);
        fillpaint.setColor(Color.WHITE);
        // Both centre coordinates use the width, so the ring sits in a width-by-width square at
        // the top of the view. For example, a width of 370 gives centre (185, 185), outer radius
        // 185 and hole radius 370*10/37 = 100.
        canvas.drawCircle(width / 2, width / 2, width / 2, fillpaint);

        // punch a transparent hole into the filled circle
        canvas.drawCircle(width / 2, width / 2, width * 10 / 37, clearPaint);
        fillpaint.setStyle(Paint.Style.STROKE);
        fillpaint.setStrokeWidth(10);
        // Each stroke of the X spans 20 px either side of the centre on both axes, in fixed pixels
        // that do not scale with the view.
        canvas.drawLine(width / 2 - 20, width / 2 - 20, width / 2 + 20, width / 2 + 20, fillpaint);
        canvas.drawLine(width / 2 + 20, width / 2 - 20, width / 2 - 20, width / 2 + 20, fillpaint);
        androidCanvas.drawBitmap(bitmap, 0, 0, fillpaint);
    }
}
