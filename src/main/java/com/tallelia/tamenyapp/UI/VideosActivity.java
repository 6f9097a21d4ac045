/*
 * Lists videos from the database path CHTS/VIDS in a RecyclerView, with a player box laid over the
 * list. onCreate finds the list, the box and the Youtube.VideoFragment, hides the box, sizes it
 * through layoutIt and binds a FirebaseRecyclerAdapter whose rows TimeLineHelper.populateVid
 * fills. layoutIt runs again on fullscreen and configuration changes, so the isFullscreen field
 * and the current orientation together decide the player's size and place. onClickClose pauses
 * playback and slides the box away, hiding it when the animation ends, and onDestroy stops the
 * adapter listening.
 */
package com.tallelia.tamenyapp.UI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.TimeLineHelper;
import com.tallelia.tamenyapp.Utils.Youtube.Youtube;
import com.tallelia.tamenyapp.Utils.models.VideoModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class VideosActivity extends AppCompatActivity implements YouTubePlayer.OnFullscreenListener,
        YouTubeThumbnailView.OnInitializedListener {

    private static final int RECOVERY_DIALOG_REQUEST = 1;
    /**
     * Gap in dp taken off the player width in landscape.
     */
    private static final int LANDSCAPE_VIDEO_PADDING_DP = 5;
    /**
     * Duration of the slide-out animation in onClickClose.
     */
    private static final int ANIMATION_DURATION_MILLIS = 300;

    private RecyclerView recyclerView;
    private View videoBox;
    Youtube.VideoFragment videoFragment;
    final Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailViewToLoaderMap = null;
    /**
     * Last value reported by onFullscreen; layoutIt checks it before orientation.
     */
    private boolean isFullscreen;
    private FirebaseRecyclerAdapter<VideoModel, TimeLineHelper.CardViewHelper> mFirebaseAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    @Override
    public void onFullscreen(boolean isFullscreen) {
        // The field must be stored before relayout, because layoutIt reads the field rather than a
        // parameter.
        this.isFullscreen = isFullscreen;
        layoutIt();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);

        recyclerView = (RecyclerView) findViewById(R.id.grid);

        videoBox = findViewById(R.id.video_box);
        // The player is found through getFragmentManager, the platform manager rather than the
        // support one, so it has to be declared as a platform fragment.
        videoFragment =
                (Youtube.VideoFragment) getFragmentManager().findFragmentById(R.id.video_fragment_container);
        // The box starts hidden; onClickClose hides it again after sliding it away.
        videoBox.setVisibility(View.INVISIBLE);

        // layoutIt dereferences videoBox and videoFragment, so it must run after both are assigned
        // above.
        layoutIt();
        setUpAdapter();
    }

    /**
     * Picks the player and box sizes from three cases. Fullscreen fills the screen. Portrait spans
     * the width at the bottom. Landscape puts a narrower box at the right, centred vertically. The
     * box's parent must give it FrameLayout params for setLayoutSizeAndGravity to work.
     */
    private void layoutIt() {
        boolean isPortrait =
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isFullscreen) {
            // When in fullscreen, the player should be laid out across the whole screen.
            videoBox.setTranslationY(0); // Reset any translation that was applied in portrait.
            setLayoutSize(videoFragment.getView(), MATCH_PARENT, MATCH_PARENT);
            setLayoutSizeAndGravity(videoBox, MATCH_PARENT, MATCH_PARENT,
                    Gravity.TOP | Gravity.LEFT);
        } else if (isPortrait) {
            setLayoutSize(videoFragment.getView(),
                    MATCH_PARENT,
                    WRAP_CONTENT);
            setLayoutSizeAndGravity(videoBox, MATCH_PARENT, WRAP_CONTENT,
                    Gravity.BOTTOM);
        } else {
            videoBox.setTranslationY(0); // Reset any translation that was applied in portrait.
            // screenWidthDp is in dp, so it is converted to pixels to match the layout params.
            int screenWidth = dpToPx(getResources().getConfiguration().screenWidthDp);

            // Three quarters of the width less the padding. For example, 1280 px at density 2
            // gives 1280 - 320 - dpToPx(5) = 1280 - 320 - 10 = 950 px.
            int videoWidth = screenWidth - (screenWidth/4) - dpToPx(LANDSCAPE_VIDEO_PADDING_DP);
            setLayoutSize(videoFragment.getView(), videoWidth, WRAP_CONTENT);
            setLayoutSizeAndGravity(videoBox, videoWidth, WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Binds the list to the CHTS/VIDS child. Each VideoModel fills a card_vid row through
     * TimeLineHelper.CardViewHelper, and the adapter keeps listening until onDestroy calls
     * cleanup.
     */
    private void setUpAdapter(){

        mLinearLayoutManager = new LinearLayoutManager(this);

        mFirebaseAdapter = new FirebaseRecyclerAdapter<VideoModel,
                TimeLineHelper.CardViewHelper>(VideoModel.class, R.layout.card_vid
                , TimeLineHelper.CardViewHelper.class, App.mFirebaseDatabaseReference().child("CHTS").child("VIDS")) {

            @Override
            protected void populateViewHolder(TimeLineHelper.CardViewHelper viewHolder, VideoModel videoModel,
                                              int position)
            {
                TimeLineHelper.populateVid(viewHolder,videoModel,position,VideosActivity.this);
            }

        };


        mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

            }
        });


        // setHasFixedSize tells RecyclerView that item changes never resize the list itself, and
        // up to 10 off-screen rows stay bound so scrolling back does not rebind them.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setAdapter(mFirebaseAdapter);

    }

    public void onClickClose(View view) {
        // Called with the clicked View. Playback is paused first so it stops before the box slides
        // down by its own height and is hidden once the animation ends.
        videoFragment.pause();

        ViewPropertyAnimator animator = videoBox.animate()
                .translationYBy(videoBox.getHeight())
                .setDuration(ANIMATION_DURATION_MILLIS);

        runOnAnimationEnd(animator, new Runnable() {
            @Override
            public void run() {
                videoBox.setVisibility(View.INVISIBLE);

            }
        });

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void runOnAnimationEnd(ViewPropertyAnimator animator, final Runnable runnable) {
        // API 16 and later use withEndAction. Older versions get an animator listener that runs
        // the same Runnable in onAnimationEnd.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            animator.withEndAction(runnable);
        } else {
            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    runnable.run();
                }
            });
        }
    }

    private static void setLayoutSize(View view, int width, int height) {
        // Changes the view's existing params and sets them back so the view requests a new layout.
        // The view must already have layout params.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    private static void setLayoutSizeAndGravity(View view, int width, int height, int gravity) {
        // The cast throws unless the view's parent gives it FrameLayout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        params.gravity = gravity;
        view.setLayoutParams(params);
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5
        // + 0.5 = 8 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutIt();
    }


    @Override
    public void onInitializationSuccess(YouTubeThumbnailView thumbnailView,
                                        YouTubeThumbnailLoader thumbnailLoader) {

    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView thumbnailView,
                                        YouTubeInitializationResult error) {


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cleanup stops the adapter listening to the database once the activity is gone.
        mFirebaseAdapter.cleanup();
    }


}
