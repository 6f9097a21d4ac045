/*
 * Lists question entries from the database path CHTS/PBLCQA whose chosen child field equals the
 * current channel value (App.mChannel()), shown in a vertical list. onCreateView inflates the
 * layout and shows a loading dialog and a progress text. onViewCreated then picks the child field
 * from Const.isAdoc and builds a FirebaseRecyclerAdapter on that query. The first bound row or the
 * first data change closes the dialog. The adapter is kept in a field so it can be cleaned up when
 * the view is rebuilt and in onDestroy.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.app.Dialog;
import android.content.Intent;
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
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.UI.EActivity.ViewQActivity;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.MyViews.MyProgressDialog;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView;
import com.tallelia.tamenyapp.Utils.TimeLineHelper;
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;

public class MyQFragment extends Fragment {

    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Survives view recreation because the fragment instance does; setUpAdapter and onDestroy both
     * call cleanup on it.
     */
    private FirebaseRecyclerAdapter<QModel, TimeLineHelper.CardViewHelper> mFirebaseAdapter;
    private RecyclerView mContactsRecyclerView;
    private MyTextView contactsprogressBar;
    Dialog dialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialog = new Dialog(getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_allqaa, container, false);
        initView(view);
        // Opened with true here and closed with false from populateViewHolder or onDataChanged,
        // whichever runs first.
        MyProgressDialog.INSTANCE.startLoading(getActivity(), true);
        contactsprogressBar.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Const.isAdoc decides which field ("ansrDr" or "askr") must equal the current channel for
        // an entry to be listed.
        if (Const.isAdoc) {
            setUpAdapter("ansrDr");
        } else {
            setUpAdapter("askr");
        }

    }

    private void setUpAdapter(final String userChild) {
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        // A view created again (back stack) builds a new adapter; the old one stops listening.
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
        // orderByChild(userChild).equalTo(App.mChannel()) keeps only children of CHTS/PBLCQA whose
        // userChild value equals the channel value.
        mFirebaseAdapter = new
                FirebaseRecyclerAdapter<QModel, TimeLineHelper.CardViewHelper>(
                QModel.class,
                R.layout.card_qsn,
                TimeLineHelper.CardViewHelper.class,
                App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQA").orderByChild(userChild).equalTo(App.mChannel())) {

            @Override
            protected void populateViewHolder(final TimeLineHelper.CardViewHelper viewHolder, final QModel model, final int position) {
                // Runs on every bind, so the dialog and progress text are hidden again for each
                // row; only the first call changes anything visible.
                MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                contactsprogressBar.setVisibility(View.GONE);

                // TimeLineHelper.populateQ fills the card from the model.
                TimeLineHelper.populateQ(viewHolder, model, position, getActivity());


            }

            @Override
            protected void onDataChanged() {
                // With no questions populateViewHolder never runs, so the loading dialog is
                // closed here too; the "nothing here" text stays.
                MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
            }

        };

        mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

            }
        });

        // Fixed size tells the RecyclerView that item changes don't alter its own size; up to 20
        // off-screen item views are kept for rebinding.
        mContactsRecyclerView.setHasFixedSize(true);
        mContactsRecyclerView.setItemViewCacheSize(20);
        mContactsRecyclerView.setDrawingCacheEnabled(true);
        mContactsRecyclerView.setLayoutManager(mLinearLayoutManager);
        mContactsRecyclerView.setAdapter(mFirebaseAdapter);

    }


    /**
     * Opens ViewQActivity for one question, passing its qid and isarray=false as extras.
     */
    private void openq(QModel model) {
        Intent intent = new Intent(getActivity(), ViewQActivity.class);
        intent.putExtra("qid", model.getqid());
        intent.putExtra("isarray", false);
        startActivity(intent);


    }

    /**
     * The "privat" extra is the string "yes" or "false", not a boolean. The intent is always
     * built, but the activity starts only when scnduser is non-null.
     */
    public void openProfile(String scnduser, boolean isPrivate) {
        final Intent intent = new Intent(App.getAppContext(), ProfileActivity.class);
        intent.putExtra("scnduser", scnduser);
        if (isPrivate) {
            intent.putExtra("privat", "yes");
        } else {
            intent.putExtra("privat", "false");
        }
        if (scnduser != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the adapter's database listener so no more callbacks reach a destroyed fragment.
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
    }

    /**
     * Must run before setUpAdapter and before the progress text is shown, since both use these
     * views.
     */
    private void initView(View view) {
        contactsprogressBar = view.findViewById(R.id.contactsprogressBar);
        mContactsRecyclerView = view.findViewById(R.id.contactsRecyclerView);
    }
}
