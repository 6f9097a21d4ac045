/*
 * Lists posts from the Firebase Realtime Database under CHTS/POSTS in a reversed RecyclerView,
 * with toolbar filters by topic and by time period. onViewCreated shows all posts. The topic
 * dialog sets Filter and rebuilds in mode 1. The time popup points the shared ref field at a
 * CHTS/POSTSBYDATE node and rebuilds in mode 2. Each setUpAdapter call stops the listening
 * Firebase adapters, creates a new adapter and shares the app-wide progress indicator, which it
 * turns on and the new adapter turns off. onDestroy stops whichever adapters are left.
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
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.Adapters.topicsSubscribeAdapter;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.MyViews.MyProgressDialog;
import com.tallelia.tamenyapp.Utils.TimeLineHelper;
import com.tallelia.tamenyapp.Utils.models.PostModel;
import com.tallelia.tamenyapp.Utils.models.mTopic;
import com.firebase.ui.database.FirebaseIndexRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AllPostsFragment extends Fragment {

    private Dialog dialog;
    private LinearLayoutManager mLinearLayoutManager;
    private FirebaseRecyclerAdapter<PostModel, TimeLineHelper.CardViewHelper> mFirebaseAdapter;
    /**
     * Adapter for one topic (mode 1); the three adapter fields can all be non-null at once, but
     * only the one last set on recyclerView is shown.
     */
    private FirebaseRecyclerAdapter<PostModel, TimeLineHelper.CardViewHelper> mFirebaseAdapterfilterd;
    /**
     * Index adapter for the date filters (mode 2): it reads keys from ref and joins them to posts.
     */
    private FirebaseIndexRecyclerAdapter<PostModel, TimeLineHelper.CardViewHelper> mFirebaseAdapter2;

    private RecyclerView recyclerView ;
    /**
     * Read only by mode 2; it starts at CHTS/POSTS and is reassigned by each date choice in the
     * popup. Choosing "all" leaves it as it was.
     */
    private Query ref = App.mFirebaseDatabaseReference().child("CHTS").child("POSTS");
    /**
     * Topic index from the specialties array, compared as a string with each post's topicId in
     * mode 1; 0 until the user picks a topic.
     */
    int Filter = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called and the filter icons do not appear.
        setHasOptionsMenu(true);

        dialog = new Dialog(getActivity());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter_content, menu);
        MenuItem filter = menu.findItem(R.id.filter_time);

        Drawable timeIcon = filter.getIcon();

        // mutate() gives this item its own drawable state, so the tint does not change other uses
        // of the same icon resource; SRC_IN keeps the icon's shape and replaces its colour.
        timeIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);

        filter.setIcon(timeIcon);

        filter = menu.findItem(R.id.filter_topic);

        Drawable topicIcon = filter.getIcon();

        topicIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);

        filter.setIcon(topicIcon);

        super.onCreateOptionsMenu(menu, inflater);

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.filter_topic:
                filterspecialty();
                return true;
            case R.id.filter_time:

                showPopup();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }





    public void showPopup() {

        // The popup is anchored to the toolbar view of the time filter item, looked up in the
        // activity's layout.
        PopupMenu popup = new PopupMenu(getActivity(), getActivity().findViewById(R.id.filter_time));
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.trend_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {


                    // Every key below is built from the current device date in the default time
                    // zone and locale, at the moment of the click.
                    Date ndate = new Date();
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTime(ndate);
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    // WEEK_OF_YEAR depends on the locale's first day of week, and DAY_OF_YEAR
                    // starts at 1 on the first day of the year.
                    int week = calendar.get(Calendar.WEEK_OF_YEAR);
                    int day =  calendar.get(Calendar.DAY_OF_YEAR);

                    switch (item.getItemId()) {
                        case R.id.day:
                            ref = App.mFirebaseDatabaseReference().child("CHTS").child("POSTSBYDATE").child("day").child(String.valueOf(year)).child(String.valueOf(day));
                            setUpAdapter(2);
                            return true;
                        case R.id.week:
                            ref= App.mFirebaseDatabaseReference().child("CHTS").child("POSTSBYDATE").child("week").child(String.valueOf(year)).child(String.valueOf(week));
                            setUpAdapter(2);
                            return true;
                        case R.id.month:
                            // Calendar.MONTH counts from 0, so the third month of the year reads
                            // month/<year>/2.
                            ref = App.mFirebaseDatabaseReference().child("CHTS").child("POSTSBYDATE").child("month").child(String.valueOf(year)).child(String.valueOf(month));
                            setUpAdapter(2);
                            return true;
                        case R.id.year:
                            // Only the year is used in the path here, and the node name is "Year",
                            // spelled as the database expects it.
                            ref = App.mFirebaseDatabaseReference().child("CHTS").child("POSTSBYDATE").child("Year").child(String.valueOf(year));
                            setUpAdapter(2);
                            return true;
                        // Shows all posts again with the mode 0 query; ref and Filter keep their
                        // last values.
                        case R.id.all:
                            setUpAdapter(0);
                            return true;
                        default:
                            return false;
                    }
                }
            });

            popup.show();
        }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_allqaa, container, false);

        // Shows the loading indicator before any adapter exists; setUpAdapter turns it on again,
        // and the first bound row or data load turns it off.
        MyProgressDialog.INSTANCE.startLoading(getActivity(),true);
        recyclerView = (RecyclerView) view.findViewById(R.id.contactsRecyclerView);

        return view;

    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so recyclerView is set; setUpAdapter needs it for every mode.
        setUpAdapter(0);



    }


    // mode: 0 = all posts, 1 = posts of the chosen topic, 2 = posts indexed under ref
    private void setUpAdapter(int mode) {

        // The indicator is turned off when a row is bound, or in onDataChanged once the query has
        // loaded, so an empty result turns it off too.
        MyProgressDialog.INSTANCE.startLoading(getActivity(),true);
        // The adapter of the list shown before stops listening before another one replaces it.
        if (mFirebaseAdapter != null) mFirebaseAdapter.cleanup();
        if (mFirebaseAdapter2 != null) mFirebaseAdapter2.cleanup();
        if (mFirebaseAdapterfilterd != null) mFirebaseAdapterfilterd.cleanup();





        // A new layout manager is made on each rebuild because a RecyclerView layout manager
        // cannot be attached to two views; the old one is dropped.
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setStackFromEnd(true);
        // With reverse layout, adapter position 0 is drawn at the bottom, so the last item, which
        // has the latest date in mode 0, is drawn at the top.
        mLinearLayoutManager.setReverseLayout(true);

         // setHasFixedSize lets RecyclerView skip re-measuring itself when items change, and the
         // cache keeps up to 20 off-screen rows already bound when scrolling back.
         recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);

        recyclerView.setLayoutManager(mLinearLayoutManager);





        if (mode == 0) {


            // Mode 0 orders by "date" ascending, and limitToLast keeps the N largest dates. N is
            // the Remote Config long "recycler_items_limit", narrowed to int.
            mFirebaseAdapter = new FirebaseRecyclerAdapter<PostModel, TimeLineHelper.CardViewHelper>
                    (PostModel.class, R.layout.card_post,
                            TimeLineHelper.CardViewHelper.class, App.mFirebaseDatabaseReference().child("CHTS").child("POSTS")
                            .orderByChild("date")
                            .limitToLast((int)App.mFirebaseRemoteConfig.getLong("recycler_items_limit"))
                    ) {


                @Override
                protected void populateViewHolder(TimeLineHelper.CardViewHelper viewHolder, PostModel model, int position) {
                    // Hides the loading indicator as soon as the first row is bound, without
                    // waiting for the whole result.
                    MyProgressDialog.INSTANCE.startLoading(getActivity(),false);
                    TimeLineHelper.populatePost(viewHolder, model, position,getActivity());
                }

                @Override
                protected void onDataChanged() {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(),false);
                }
            };


            // The observer only calls the base method; it adds no behaviour for inserted rows.
            mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);

                }
            });


            recyclerView.setAdapter(mFirebaseAdapter)   ;// Set the adapter

        //filterd
        }else if (mode == 1) {

            // Mode 1 orders by topicId and keeps only posts whose topicId equals Filter as a
            // string; for Filter 4 it matches "4". limitToLast then keeps up to N of those, in key
            // order, since topicId is equal for all of them.
            mFirebaseAdapterfilterd = new FirebaseRecyclerAdapter<PostModel, TimeLineHelper.CardViewHelper>
                    (PostModel.class, R.layout.card_post,
                            TimeLineHelper.CardViewHelper.class, App.mFirebaseDatabaseReference().child("CHTS").child("POSTS")
                            .orderByChild("topicId")
                            .equalTo(String.valueOf(Filter))
                            .limitToLast((int)App.mFirebaseRemoteConfig.getLong("recycler_items_limit"))

                    ) {


                @Override
                protected void populateViewHolder(TimeLineHelper.CardViewHelper viewHolder, PostModel model, int position) {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(),false);
                    TimeLineHelper.populatePost(viewHolder, model, position,getActivity());
                }

                @Override
                protected void onDataChanged() {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(),false);
                }
            };


            mFirebaseAdapterfilterd.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);

                }
            });


            // The topic adapter replaces whichever adapter was shown before, and scrolling starts
            // again from the top.
            recyclerView.setAdapter(mFirebaseAdapterfilterd);// Set the adapter



        }
        else if (mode == 2) {
            // The index adapter reads post keys from ref, the newest by date up to the limit, and
            // loads each post under CHTS/POSTS by that key.
            mFirebaseAdapter2 = new FirebaseIndexRecyclerAdapter<PostModel, TimeLineHelper.CardViewHelper>
                    (PostModel.class,R.layout.card_post, TimeLineHelper.CardViewHelper.class,
                            ref.orderByValue().limitToLast((int)App.mFirebaseRemoteConfig.getLong("recycler_items_limit")),
                            App.mFirebaseDatabaseReference().child("CHTS").child("POSTS").limitToFirst((int)App.mFirebaseRemoteConfig.getLong("recycler_items_limit"))
                    ) {


                @Override
                protected void populateViewHolder(TimeLineHelper.CardViewHelper viewHolder, PostModel model, int position) {
                    // The row content is filled the same way as in the other modes, so a post
                    // looks the same under every filter.
                    MyProgressDialog.INSTANCE.startLoading(getActivity(),false);
                    TimeLineHelper.populatePost(viewHolder, model, position,getActivity());
                }

                @Override
                protected void onDataChanged() {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(),false);
                }
            };


            mFirebaseAdapter2.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);

                }
            });
            // Items appear as each post under CHTS/POSTS loads for a key found under ref.
            recyclerView.setAdapter(mFirebaseAdapter2);// Set the adapter


        }

    }



    /**
     * Opens a dialog with a three-column grid of topics, one per entry of R.array.specialties;
     * picking one rebuilds the list filtered to that topic.
     */
    private void filterspecialty(){

        ArrayList<mTopic> list = new ArrayList<>();
        // The dialog reuses the list layout, so the RecyclerView found here belongs to the dialog,
        // not to the fragment's recyclerView field.
        dialog.setContentView(R.layout.fragment_allqaa);
        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.contactsRecyclerView);
        final String[] specialtiesList = getResources().getStringArray(R.array.specialties);
        // The adapter gets the list while it is still empty; the loop below fills that same list
        // before the adapter is attached, so all topics show.
        topicsSubscribeAdapter adapter = new topicsSubscribeAdapter(getActivity(), list, true) {
            @Override
            public void OnItemClick(String s) {
                // The topic adapter passes the chosen topic as text, which must parse as a whole
                // number; a non-numeric value makes parseInt throw NumberFormatException.
                Filter= Integer.parseInt(s);
                // The mode 0 adapter stops listening here as well as in setUpAdapter; it was
                // created in onViewCreated, so it is not null at this point.
                mFirebaseAdapter.cleanup(); ;
                setUpAdapter(1);
                dialog.dismiss();


            }
        };
        // A topic's id is its index in the specialties array, which is the number later compared
        // with topicId. Const.iconsList needs at least as many entries as that array.
        for (int i=0; i<specialtiesList.length; i++){
            list.add(new mTopic(i, specialtiesList[i], Const.iconsList[i]));
        }

        LinearLayoutManager dLinearLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(dLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // The cache size is the topic count, so every grid cell stays bound while the dialog is
        // scrolled.
        recyclerView.setItemViewCacheSize(specialtiesList.length);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setAdapter(adapter);
        dialog.setTitle(getActivity().getString(R.string.choose_speciality));
        dialog.show();

    }




   @Override
    public void onDestroy() {
       super.onDestroy();

        // Each adapter that was created stops its database listeners here, so none is left calling
        // back into a destroyed fragment.
        if (mFirebaseAdapter != null) mFirebaseAdapter.cleanup();
        if (mFirebaseAdapter2 != null) mFirebaseAdapter2.cleanup();
        if (mFirebaseAdapterfilterd != null) mFirebaseAdapterfilterd.cleanup();
    }


}
