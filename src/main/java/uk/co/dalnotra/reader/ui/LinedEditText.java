/*
 * Edit text that draws a horizontal rule under every text line and fills the rest of its height
 * with rules at the same spacing.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import uk.co.dalnotra.socrates.R;

public class LinedEditText extends AppCompatEditText {
    public Rect bounds = new Rect();
    public Paint linePaint = new Paint();

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs, androidx.appcompat.R.attr.editTextStyle);
        this.linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.linePaint.setColor(ContextCompat.getColor(context, R.color.note_lines));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Enough rules to fill the view, or one per text line if there are more. A height of 300
        // and a line height of 50 give 6 rules, but 8 text lines give 8.
        int lines = this.getHeight() / this.getLineHeight();
        if(this.getLineCount() > lines) {
            lines = this.getLineCount();
        }

        Rect r = this.bounds;
        Paint paint = this.linePaint;
        // Rules start at the first line's baseline and are drawn one pixel below each baseline.
        // They are painted before the text so the text stays on top.
        int baseLine = this.getLineBounds(0, r);

        for(int i = 0; i < lines; ++i) {
            canvas.drawLine(r.left, baseLine + 1, r.right, baseLine + 1, paint);
            baseLine += this.getLineHeight();
        }

        super.onDraw(canvas);
    }
}
