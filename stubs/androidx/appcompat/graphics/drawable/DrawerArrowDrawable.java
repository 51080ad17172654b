// Stand-in for the support library's drawer toggle icon: three solid bars that turn with the
// drawer position (0 = closed, 1 = open).
package androidx.appcompat.graphics.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DrawerArrowDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private float position;

    public DrawerArrowDrawable(Context context) {
        size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Sets the drawer position, from 0 (closed) to 1 (open). */
    public void setProgress(float progress) {
        progress = Math.max(0f, Math.min(1f, progress));
        if (progress != this.position) {
            this.position = progress;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        float bar = height / 8f;
        canvas.save();
        // This stub only turns three bars through up to half a turn. The support library's
        // drawable morphs them into an arrow and takes colour and size from the theme.
        canvas.rotate(position * 180f, bounds.exactCenterX(), bounds.exactCenterY());
        for (int row = 0; row < 3; row++) {
            float top = bounds.top + height / 4f + row * height / 4f - bar / 2f;
            canvas.drawRect(bounds.left + width / 6f, top, bounds.right - width / 6f, top + bar, paint);
        }
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
