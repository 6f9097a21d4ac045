/*
 * Shows a scrolling list of video cards read from the Firebase Realtime Database under CHTS, and
 * lets the user narrow it by topic or by time range from two options-menu actions. Every change of
 * source, including the first load, goes through setUpAdapter, which clears the adapters it holds,
 * builds a new reversed linear layout and binds one of three FirebaseUI adapters. The fields ref
 * and Filter carry the chosen time-index path and topic id into setUpAdapter, so they are set just
 * before it is called with mode 2 or mode 1. A shared progress dialog is started whenever a load
 * begins and switched off from the adapters' bind and data-change callbacks.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.Adapters.topicsSubscribeAdapter;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.MyViews.MyProgressDialog;
import com.tallelia.tamenyapp.Utils.TimeLineHelper;
import com.tallelia.tamenyapp.Utils.Youtube.Youtube;
import com.tallelia.tamenyapp.Utils.models.VideoModel;
import com.tallelia.tamenyapp.Utils.models.mTopic;
import com.firebase.ui.database.FirebaseIndexRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

public class AllVidsFragment extends Fragment implements YouTubeThumbnailView.OnInitializedListener {
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Query behind the mode 2 index adapter; each popup choice that calls setUpAdapter(2)
     * overwrites it with a CHTS/VIDSBYDATE path first, so setUpAdapter never reads this initial
     * path through the shown calls.
     */
    private Query ref = App.mFirebaseDatabaseReference().child("CHTS").child("POSTS");
    private FirebaseRecyclerAdapter<VideoModel, TimeLineHelper.CardViewHelper> mFirebaseAdapter;
    final Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailViewToLoaderMap = null;
    private FirebaseIndexRecyclerAdapter<VideoModel, TimeLineHelper.CardViewHelper> mFirebaseAdapter2;
    private FirebaseRecyclerAdapter<VideoModel, TimeLineHelper.CardViewHelper> mFirebaseAdapterfilterd;
    Youtube.VideoFragment videoFragment;
    Dialog dialog;
    /**
     * Topic id chosen in the topic dialog; mode 1 matches topicID against its string form, so
     * picking the entry with id "3" queries topicID equal to "3".
     */
    int Filter =0;
    private boolean isFullscreen;
    private static final int ANIMATION_DURATION_MILLIS = 300;
    private static final int LANDSCAPE_VIDEO_PADDING_DP = 5;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // One Dialog per fragment, reused by filterspecialty each time the topic picker opens; its
        // content view is set again on every opening.
        dialog = new Dialog(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both filter icons get the same SRC_IN tint; mutate() gives each drawable its own state,
        // so the tint does not spread to other users of the same icon resource.
        inflater.inflate(R.menu.filter_content, menu);

        MenuItem item = menu.findItem(R.id.filter_time);
        Drawable timeIcon = item.getIcon();
        timeIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        item.setIcon(timeIcon);


        MenuItem topicItem = menu.findItem(R.id.filter_topic);
        Drawable topicIcon = topicItem.getIcon();
        topicIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        topicItem.setIcon(topicIcon);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // The topic item opens the picker dialog and the time item opens the range popup; both
        // report the event as handled, and any other id goes to the default handling.
        switch (item.getItemId()) {
            case R.id.filter_topic:

               filterspecialty();
                consumed = true;
                break;
            case R.id.filter_time:


               showPopup();

                consumed = true;
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    public  void showPopup() {

        // The popup is anchored to the filter_time view found in the activity's hierarchy and
        // offers the ranges from trend_menu.
        PopupMenu popup = new PopupMenu(getActivity(), getActivity().findViewById(R.id.filter_time));
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.trend_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Calendar fields come from the moment of the click, not from when the popup was
                // built. Calendar.MONTH is zero-based, so the first month gives key "0", and
                // WEEK_OF_YEAR follows the default locale's week rules.
                Date ndate = new Date();
                Calendar calendar = GregorianCalendar.getInstance(); // creates a new calendar instance
                calendar.setTime(ndate);  // assigns calendar to given date
                int year = calendar.get(Calendar.YEAR);
                int month =  calendar.get(Calendar.MONTH) ;
                int week =  calendar.get(Calendar.WEEK_OF_YEAR);
                int day =  calendar.get(Calendar.DAY_OF_YEAR);

                switch (item.getItemId()) {
                    case R.id.day:
                        // Day range reads the index at CHTS/VIDSBYDATE/day/<year>/<day of year>,
                        // so the year and day keys together name one calendar day.
                        ref =  App.mFirebaseDatabaseReference()
                                .child("CHTS")
                                .child("VIDSBYDATE").child("day").child(String.valueOf(year)).child(String.valueOf(day));

                        setUpAdapter(2);


                        return true;
                    case R.id.week:
                        // Week range reads CHTS/VIDSBYDATE/week/<year>/<week of year>.
                        ref =  App.mFirebaseDatabaseReference()
                                .child("CHTS")
                                .child("VIDSBYDATE").child("week").child(String.valueOf(year)).child(String.valueOf(week));

                        setUpAdapter(2);
                        return true;
                    case R.id.month:
                        ref =  App.mFirebaseDatabaseReference()
                                .child("CHTS")
                                .child("VIDSBYDATE").child("month").child(String.valueOf(year)).child(String.valueOf(month));
                        setUpAdapter(2);

                        return true;
                    case R.id.year:
                        // Year range uses the capitalised segment "Year" and stops at the year
                        // key, with no further child.
                        ref =  App.mFirebaseDatabaseReference()
                                .child("CHTS")
                                .child("VIDSBYDATE").child("Year").child(String.valueOf(year));
                        setUpAdapter(2);

                        return true;
                    case R.id.all:
                        // "All" ignores ref and reloads the full video list.
                        setUpAdapter(0);

                        return true;

                    default:
                        return false;
                }
            }
        });

        popup.show(); //showing popup menu
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_allqaa, container, false);
        // Starts the loading indicator as soon as the view exists; the adapter built in
        // onViewCreated switches it off once data arrives.
        MyProgressDialog.INSTANCE.startLoading(getActivity(), true);
        recyclerView = (RecyclerView) view.findViewById(R.id.contactsRecyclerView);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The first list shown is the full, date-ordered one; the filters only replace it later.
        setUpAdapter(0);

    }
    /**
     * mode picks the source: 0 lists all of VIDS by date, 1 lists VIDS whose topicID equals Filter,
     * and 2 uses ref as a key index into VIDS. Any other value leaves the recycler's current
     * adapter in place.
     */
    private void setUpAdapter(int mode) {
        // Loading is shown before each rebuild and hidden again by populateViewHolder or
        // onDataChanged, so it can clear even when the query has no rows to bind.
        MyProgressDialog.INSTANCE.startLoading(getActivity(), true);
        // The adapter of the list shown before stops listening before another one replaces it.
        if (mFirebaseAdapter != null) mFirebaseAdapter.cleanup();
        if (mFirebaseAdapter2 != null) mFirebaseAdapter2.cleanup();
        if (mFirebaseAdapterfilterd != null) mFirebaseAdapterfilterd.cleanup();
        // A fresh layout manager is built on every call. With reverseLayout the last adapter item
        // sits at the top, and stackFromEnd keeps the view anchored there, so the newest of an
        // ascending query appears first.
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setStackFromEnd(true);
        mLinearLayoutManager.setReverseLayout(true);
        // Fixed size, a 20-view cache and the drawing cache are applied again on every rebuild;
        // setting them repeatedly has the same effect as setting them once.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setLayoutManager(mLinearLayoutManager);


        // limitToLast takes recycler_items_limit from Remote Config, cast from long to int. With a
        // limit of 50, date ordering keeps the 50 videos with the greatest date values.
        if(mode == 0)
        {
            // Set up FirebaseRecyclerAdapter with the Query
            mFirebaseAdapter = new FirebaseRecyclerAdapter<VideoModel, TimeLineHelper.CardViewHelper>(VideoModel.class, R.layout.card_vid, TimeLineHelper.CardViewHelper.class,

                    App.mFirebaseDatabaseReference().child("CHTS").child("VIDS")
                            .orderByChild("date").limitToLast((int) App.mFirebaseRemoteConfig.getLong("recycler_items_limit"))) {


                @Override
                protected void populateViewHolder(TimeLineHelper.CardViewHelper viewHolder, VideoModel model, int position) {
                    // Every bind turns the progress dialog off, then TimeLineHelper.populateVid
                    // fills the card from the VideoModel and its position.
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                    TimeLineHelper.populateVid(viewHolder, model, position,getActivity());
                }

                @Override
                protected void onDataChanged() {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                }
            };


            mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {


                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);


                }
            });
            recyclerView.setAdapter(mFirebaseAdapter);


        }   else  if(mode == 1)
        {
            // Topic mode filters VIDS server-side by topicID. Every match has the same topicID, so
            // ties fall back to key order, and limitToLast keeps the matches with the greatest
            // keys.
            mFirebaseAdapterfilterd = new FirebaseRecyclerAdapter<VideoModel,
                    TimeLineHelper.CardViewHelper>(VideoModel.class, R.layout.card_vid, TimeLineHelper.CardViewHelper.class,
                    App.mFirebaseDatabaseReference().child("CHTS")
                            .child("VIDS")
                            .orderByChild("topicID")
                            .equalTo(String.valueOf(Filter))
                            .limitToLast((int) App.mFirebaseRemoteConfig.getLong("recycler_items_limit"))) {
                @Override
                protected void populateViewHolder(TimeLineHelper.CardViewHelper viewHolder, VideoModel model, int position) {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                    TimeLineHelper.populateVid(viewHolder, model, position,getActivity());

                }

                @Override
                protected void onDataChanged() {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                }
            };


            mFirebaseAdapterfilterd.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {


                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);


                }
            });



            recyclerView.setAdapter(mFirebaseAdapterfilterd);
        }  else   if(mode == 2)
        {




            // The index adapter reads keys from ref and loads each one as a child of CHTS/VIDS
            // into a VideoModel. orderByValue ranks the index entries by their stored values, and
            // limitToLast keeps the entries with the largest values.
            mFirebaseAdapter2 = new FirebaseIndexRecyclerAdapter<VideoModel, TimeLineHelper.CardViewHelper>(VideoModel.class, R.layout.card_vid, TimeLineHelper.CardViewHelper.class,

                    ref.orderByValue().limitToLast((int) App.mFirebaseRemoteConfig.getLong("recycler_items_limit")),
                    App.mFirebaseDatabaseReference().child("CHTS").child("VIDS")

            )   {


                @Override
                protected void populateViewHolder(TimeLineHelper.CardViewHelper viewHolder, VideoModel model, int position) {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                    TimeLineHelper.populateVid(viewHolder, model, position,getActivity());
                }

                @Override
                protected void onDataChanged() {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                }
            };



            mFirebaseAdapter2.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {


                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);


                }
            });
            recyclerView.setAdapter(mFirebaseAdapter2);
        }


    }

    /**
     * Builds the topic picker: one mTopic per entry of the specialties array, using the array
     * index as id and the icon at the same index of Const.iconsList, so that list needs at least
     * as many entries as the array.
     */
    private   void filterspecialty() {


        ArrayList<mTopic> list = new ArrayList<>();
        // The picker reuses the fragment's list layout only to get a RecyclerView inside the
        // dialog; this local recyclerView hides the field of the same name.
        dialog.setContentView(R.layout.fragment_allqaa);

        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.contactsRecyclerView);
        String[] specialtiesList = getResources().getStringArray(R.array.specialties);
        topicsSubscribeAdapter adapter = new topicsSubscribeAdapter(getActivity(), list, true) {
            @Override
            public void OnItemClick(String id) {

                // The chosen id becomes Filter before setUpAdapter(1) reads it. Integer.parseInt
                // throws NumberFormatException if the id is not a plain integer. The dialog closes
                // only after the list has been rebuilt.
                Filter = Integer.parseInt(id);
                mFirebaseAdapter.cleanup();
                setUpAdapter(1);
                dialog.dismiss();

            }
        };
        // The list is filled after the adapter is constructed but before it is attached to the
        // RecyclerView.
        for (int i = 0; i < specialtiesList.length; i++) {
            list.add(new mTopic(i, specialtiesList[i], Const.iconsList[i]));
        }

        // A three-column grid, with a view cache equal to the number of topics, so every topic
        // cell can stay cached.
        LinearLayoutManager dLinearLayoutManager = new GridLayoutManager(getActivity(),3);
        recyclerView.setLayoutManager(dLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(specialtiesList.length);
        recyclerView.setDrawingCacheEnabled(true);


        recyclerView.setAdapter(adapter);

        dialog.setTitle(getActivity().getString(R.string.choose_speciality));

        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Each adapter that was ever built is cleaned up here, so none of them keeps listening to
        // the database after the fragment is destroyed.
        super.onDestroy();
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
        if (mFirebaseAdapter2 != null) {
            mFirebaseAdapter2.cleanup();
        }
        if (mFirebaseAdapterfilterd != null) {
            mFirebaseAdapterfilterd.cleanup();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {

    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

    }


}
