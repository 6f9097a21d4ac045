// Small replacement for AndroidTagView (co.lujun.androidtagview), not the real library:
// one tag shown as a rounded, clickable text view inside a TagContainerLayout.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

public class TagView extends TextView {
    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onTagCrossClick(int position);
    }

    public TagView(Context context, String text) {
        super(context);
        setText(text);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(pad * 2);
        bg.setColor(0x22000000);
        bg.setStroke(1, 0x55000000);
        setBackground(bg);
    }
}
