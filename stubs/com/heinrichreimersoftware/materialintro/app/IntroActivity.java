// Small replacement for material-intro (com.heinrichreimersoftware.materialintro), not the real library:
// an activity showing slides in a ViewPager with back/next buttons; next on the last slide finishes it.
package com.heinrichreimersoftware.materialintro.app;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps slides in a list that the pager adapter turns into views, keyed by slide in pages; the
 * back and next buttons move the pager, asking navigationPolicy first.
 */
public class IntroActivity extends AppCompatActivity {
    private final List<SimpleSlide> slides = new ArrayList<>();
    private final Map<Object, View> pages = new HashMap<>();
    private boolean fullscreen;
    private NavigationPolicy navigationPolicy;
    private ViewPager pager;
    private Button back, next;
    private LinearLayout root;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SimpleSlide slide = slides.get(position);
            View v = slide.createView(IntroActivity.this);
            container.addView(v);
            pages.put(slide, v);
            return slide;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.remove(object));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return pages.get(object) == view;
        }

        @Override
        public int getItemPosition(Object object) {
            int i = slides.indexOf(object);
            return i < 0 ? POSITION_NONE : i;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        if (fullscreen) getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);
        root.addView(pager, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        back = new Button(this);
        back.setText("\u2039");
        next = new Button(this);
        next.setText("\u203A");
        bar.addView(back);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(next);
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = pager.getCurrentItem();
                // Only these buttons consult navigationPolicy; swiping the pager ignores it,
                // whereas the library's policy also blocks swipes.
                if (p > 0 && (navigationPolicy == null || navigationPolicy.canGoBackward(p))) pager.setCurrentItem(p - 1);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = pager.getCurrentItem();
                if (navigationPolicy != null && !navigationPolicy.canGoForward(p)) return;
                if (p < slides.size() - 1) pager.setCurrentItem(p + 1);
                else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The background and status bar colours change at once when a page is selected;
                // the library blends them while the pages scroll.
                colorFor(position);
            }
        });
    }

    private void colorFor(int position) {
        if (position >= slides.size()) return;
        SimpleSlide s = slides.get(position);
        if (s.getBackground() != 0) root.setBackgroundColor(ContextCompat.getColor(this, s.getBackground()));
        if (s.getBackgroundDark() != 0) getWindow().setStatusBarColor(ContextCompat.getColor(this, s.getBackgroundDark()));
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setButtonBackVisible(boolean visible) {
        back.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setButtonNextVisible(boolean visible) {
        next.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setNavigationPolicy(NavigationPolicy navigationPolicy) {
        this.navigationPolicy = navigationPolicy;
    }

    public boolean addSlide(SimpleSlide slide) {
        slides.add(slide);
        adapter.notifyDataSetChanged();
        if (slides.size() == 1) colorFor(0);
        return true;
    }

    public boolean removeSlide(Object slide) {
        boolean removed = slides.remove(slide);
        if (removed) adapter.notifyDataSetChanged();
        return removed;
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    public int getCount() {
        return slides.size();
    }
}
