/*
 * Shows the bookmarks list with one card layout per entry type. A FirebaseRecyclerAdapter streams
 * the date-sorted bookmark query. getItemViewType turns each entry's type letter into an index,
 * onCreateViewHolder inflates the card at that index, and populateViewHolder fills it with the
 * matching TimeLineHelper method. A loading dialog and progress bar stay up until the first row is
 * filled, and the adapter's listener is removed when the fragment is destroyed.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.MyViews.MyProgressDialog;
import com.tallelia.tamenyapp.Utils.TimeLineHelper;
import com.tallelia.tamenyapp.Utils.models.Model;
import com.firebase.ui.database.FirebaseRecyclerAdapter;

/**
 * Lists the signed-in user's bookmarks (USRS/DATAUSRS/<me>/BOOKMARKS, written by Myfun.Bookmark),
 * newest first. Each entry's type picks its card: "q" question, "p" post, "v" video, "t" test.
 */
public class BookmarksFragment extends Fragment {

    /**
     * A letter's position in this string is the view type, and that type indexes CARDS in the same
     * order: "v" gives 2, so card_vid.
     */
    private static final String TYPES = "qpvt";
    private static final int[] CARDS = {R.layout.card_qsn, R.layout.card_post, R.layout.card_vid, R.layout.card_test};
    private FirebaseRecyclerAdapter<Model, TimeLineHelper.CardViewHelper> mFirebaseAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_allqaa, container, false);
        MyProgressDialog.INSTANCE.startLoading(getActivity(), true);
        final View progress = view.findViewById(R.id.contactsprogressBar);
        progress.setVisibility(View.VISIBLE);
        mFirebaseAdapter = new FirebaseRecyclerAdapter<Model, TimeLineHelper.CardViewHelper>(
                Model.class,
                R.layout.card_post,
                TimeLineHelper.CardViewHelper.class,
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("BOOKMARKS").orderByChild("date")) {

            @Override
            protected void populateViewHolder(TimeLineHelper.CardViewHelper viewHolder, Model model, int position) {
                // This runs for every bound row, but only the first call changes anything; with no
                // bookmarks it never runs, so the loading dialog and bar stay visible.
                MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                progress.setVisibility(View.GONE);
                switch (getItemViewType(position)) {
                    case 0:
                        TimeLineHelper.populateQFromBaseModel(viewHolder, model, position, getActivity());
                        break;
                    case 1:
                        TimeLineHelper.populatePostFromBaseModel(viewHolder, model, position, getActivity());
                        break;
                    case 2:
                        TimeLineHelper.populateVidFromBaseModel(viewHolder, model, position, getActivity());
                        break;
                    // Type 3, the test card, is the only other value getItemViewType returns.
                    default:
                        TimeLineHelper.populateTestFromBaseModel(viewHolder, model, position, getActivity());
                        break;
                }
            }

            @Override
            public TimeLineHelper.CardViewHelper onCreateViewHolder(ViewGroup parent, int viewType) {
                return new TimeLineHelper.CardViewHelper(LayoutInflater.from(parent.getContext()).inflate(CARDS[viewType], parent, false));
            }

            @Override
            public int getItemViewType(int position) {
                String type = getItem(position).getType();
                // A missing or unknown type falls back to 1, the post card, so CARDS is never
                // indexed out of range.
                return type == null || TYPES.indexOf(type) < 0 ? 1 : TYPES.indexOf(type);
            }
        };
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // The query sorts by date ascending; reversing the layout and stacking from the end puts
        // the last, newest entry at the top.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        RecyclerView recyclerView = view.findViewById(R.id.contactsRecyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mFirebaseAdapter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before its view was ever created; cleanup
        // stops the adapter listening to the database.
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
    }
}
