// Small replacement for material-intro (com.heinrichreimersoftware.materialintro), not the real library:
// a slide with title, description, image, background colours and an optional call-to-action button.
package com.heinrichreimersoftware.materialintro.slide;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Holds the builder's settings and turns them into a plain view tree in createView, which the
 * intro's pager adapter adds.
 */
public class SimpleSlide {
    private CharSequence title, description;
    private int titleRes, descriptionRes, ctaLabelRes, image, background, backgroundDark;
    private boolean scrollable;
    private View.OnClickListener ctaListener;

    public int getBackground() {
        return background;
    }

    public int getBackgroundDark() {
        return backgroundDark;
    }

    /** Builds this slide's page. */
    public View createView(Context c) {
        LinearLayout page = new LinearLayout(c);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        int pad = (int) (24 * c.getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        if (image != 0) {
            ImageView img = new ImageView(c);
            img.setImageResource(image);
            img.setAdjustViewBounds(true);
            page.addView(img);
        }
        TextView t = new TextView(c);
        t.setText(titleRes != 0 ? c.getText(titleRes) : title);
        t.setTextSize(24);
        t.setGravity(Gravity.CENTER);
        page.addView(t);
        TextView d = new TextView(c);
        d.setText(descriptionRes != 0 ? c.getText(descriptionRes) : description);
        d.setGravity(Gravity.CENTER);
        page.addView(d);
        if (ctaLabelRes != 0) {
            Button b = new Button(c);
            b.setText(ctaLabelRes);
            b.setOnClickListener(ctaListener);
            page.addView(b);
        }
        View v = page;
        if (scrollable) {
            ScrollView s = new ScrollView(c);
            s.setFillViewport(true);
            s.addView(page);
            v = s;
        }
        if (background != 0) v.setBackgroundColor(ContextCompat.getColor(c, background));
        return v;
    }

    public static class Builder {
        private final SimpleSlide s = new SimpleSlide();

        public Builder title(CharSequence title) {
            s.title = title;
            return this;
        }

        public Builder title(int titleRes) {
            s.titleRes = titleRes;
            return this;
        }

        public Builder description(CharSequence description) {
            s.description = description;
            return this;
        }

        public Builder description(int descriptionRes) {
            s.descriptionRes = descriptionRes;
            return this;
        }

        public Builder image(int image) {
            s.image = image;
            return this;
        }

        public Builder background(int background) {
            s.background = background;
            return this;
        }

        public Builder backgroundDark(int backgroundDark) {
            s.backgroundDark = backgroundDark;
            return this;
        }

        public Builder scrollable(boolean scrollable) {
            s.scrollable = scrollable;
            return this;
        }

        public Builder buttonCtaLabel(int label) {
            s.ctaLabelRes = label;
            return this;
        }

        public Builder buttonCtaClickListener(View.OnClickListener listener) {
            s.ctaListener = listener;
            return this;
        }

        public SimpleSlide build() {
            // Every call returns the same slide, so builder calls made afterwards change slides
            // already built; the library makes a new slide on each build.
            return s;
        }
    }
}
