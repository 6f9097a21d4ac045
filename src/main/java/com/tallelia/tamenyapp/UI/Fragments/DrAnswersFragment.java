/*
 * Shows a doctor's answered public questions in a plain vertical list. The adapter queries
 * CHTS/PBLCQA for entries whose ansrDr equals the stored scnduser and fills each card_qsn row
 * through TimeLineHelper.populateQ. A loading dialog and progress bar stay up until the first row
 * is bound, and the listener is removed on destroy.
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
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;

/**
 * Lists the public questions a doctor (scnduser) has answered.
 */
public class DrAnswersFragment extends Fragment {

    private FirebaseRecyclerAdapter<QModel, TimeLineHelper.CardViewHelper> mFirebaseAdapter;
    /**
     * The query in onCreateView reads this id once; changing it afterwards does not change the
     * list shown.
     */
    private String scnduser;

    /**
     * Must be called before the view is created.
     */
    public void setscnduser(String scnduser) {
        this.scnduser = scnduser;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_allqaa, container, false);
        MyProgressDialog.INSTANCE.startLoading(getActivity(), true);
        final View progress = view.findViewById(R.id.contactsprogressBar);
        progress.setVisibility(View.VISIBLE);
        mFirebaseAdapter = new FirebaseRecyclerAdapter<QModel, TimeLineHelper.CardViewHelper>(
                QModel.class,
                R.layout.card_qsn,
                TimeLineHelper.CardViewHelper.class,
                App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQA").orderByChild("ansrDr").equalTo(scnduser)) {

            @Override
            protected void populateViewHolder(TimeLineHelper.CardViewHelper viewHolder, QModel model, int position) {
                // This is called for each bound row; after the first call the dialog and bar are
                // already hidden, and with no answers they stay visible.
                MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                progress.setVisibility(View.GONE);
                TimeLineHelper.populateQ(viewHolder, model, position, getActivity());
            }
        };
        RecyclerView recyclerView = view.findViewById(R.id.contactsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mFirebaseAdapter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null when the fragment is destroyed before onCreateView; cleanup detaches
        // it from the query.
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
    }
}
