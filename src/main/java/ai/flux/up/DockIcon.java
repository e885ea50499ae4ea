/*
 * Draws a small outline icon chosen by kind: chat, images, workspace, profile, or a grid of four
 * squares for any other value. All shapes use one stroke Paint on a 24-unit grid that onDraw
 * scales to the view's size.
 */
package ai.flux.up;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class DockIcon extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String kind;

    DockIcon(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units, so it scales with the view: for example, 1.65 × 48/24 = 3.3
        // px in a 48 px view.
        paint.setStrokeWidth(1.65f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The icon is decorative, so it is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Icons are drawn on a 24x24 grid
        canvas.scale(getWidth() / 24f, getHeight() / 24f);
        if (kind.equals("chat")) {
            canvas.drawRoundRect(3, 4, 21, 17, 4, 4, paint);
            Path tail = new Path();
            tail.moveTo(6, 17);
            tail.lineTo(6, 21);
            tail.lineTo(11, 17);
            canvas.drawPath(tail, paint);
            // With a round cap each point renders as a dot at x = 8, 12 and 16.
            for (int x = 8; x <= 16; x += 4) canvas.drawPoint(x, 10, paint);
        } else if (kind.equals("images")) {
            canvas.drawRoundRect(3, 4, 21, 20, 3, 3, paint);
            Path mountains = new Path();
            mountains.moveTo(5, 17);
            mountains.lineTo(10, 12);
            mountains.lineTo(14, 16);
            mountains.lineTo(17, 13);
            mountains.lineTo(21, 17);
            canvas.drawPath(mountains, paint);
            canvas.drawCircle(16, 9, 1.2f, paint);
        } else if (kind.equals("workspace")) {
            Path folder = new Path();
            folder.moveTo(3, 8);
            folder.lineTo(3, 5);
            folder.lineTo(10, 5);
            folder.lineTo(12, 8);
            folder.lineTo(21, 8);
            folder.lineTo(21, 20);
            folder.lineTo(3, 20);
            folder.close();
            canvas.drawPath(folder, paint);
        } else if (kind.equals("profile")) {
            canvas.drawCircle(12, 12, 10, paint);
            canvas.drawCircle(12, 9, 3, paint);
            // The oval spans y 14 to 25 and the arc runs clockwise from 200° to 340°, its upper
            // part, forming the shoulders; the part past y 24 falls outside the grid.
            canvas.drawArc(5, 14, 19, 25, 200, 140, false, paint);
        } else {
            // x and y each take 4 and 14, placing four 6×6 squares.
            for (int x = 4; x < 20; x += 10)
                for (int y = 4; y < 20; y += 10) canvas.drawRoundRect(x, y, x + 6, y + 6, 1.5f, 1.5f, paint);
        }
        canvas.restore();
    }
}
