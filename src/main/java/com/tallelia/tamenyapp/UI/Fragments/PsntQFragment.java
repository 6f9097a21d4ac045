/*
 * Builds the patient's list of their own unanswered questions from CHTS/PBLCQ, filtered by askr
 * equal to the current channel. Each row uses AllQFragment's QViewHelper on the card_qsn_noansr
 * layout. It shows the question text, which opens EditQActivity for that qid, plus the specialty
 * name, a relative date and, when there is one, an image that opens full screen in
 * ViewImgActivity. A loading dialog and bar stay up until the first row is bound, and the listener
 * is removed on destroy.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.EditQActivity;
import com.tallelia.tamenyapp.UI.ViewImgActivity;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.MyViews.MyProgressDialog;
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;

/**
 * Lists the signed-in patient's public questions that no doctor has answered yet (CHTS/PBLCQ).
 */
public class PsntQFragment extends Fragment {

    private FirebaseRecyclerAdapter<QModel, AllQFragment.QViewHelper> mFirebaseAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_allqaa, container, false);
        MyProgressDialog.INSTANCE.startLoading(getActivity(), true);
        final View progress = view.findViewById(R.id.contactsprogressBar);
        progress.setVisibility(View.VISIBLE);
        mFirebaseAdapter = new FirebaseRecyclerAdapter<QModel, AllQFragment.QViewHelper>(
                QModel.class,
                R.layout.card_qsn_noansr,
                AllQFragment.QViewHelper.class,
                App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQ").orderByChild("askr").equalTo(App.mChannel())) {

            @Override
            protected void populateViewHolder(AllQFragment.QViewHelper viewHolder, final QModel model, int position) {
                MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                progress.setVisibility(View.GONE);
                viewHolder.qtxt.setText(model.getQsnTxt());
                viewHolder.qtxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener captures this row's model, so a recycled row gets a new
                        // listener with the new qid on each bind.
                        startActivity(new Intent(getActivity(), EditQActivity.class).putExtra("qid", model.getqid()));
                    }
                });
                // The specialty id indexes the specialties string array directly, so it must lie
                // between 0 and the array's length minus one, or this throws.
                viewHolder.qspecialty.setText(getResources().getStringArray(R.array.specialties)[model.getSpecialtyID()]);
                // Questions without a server timestamp fall back to the qsnDate stored with them.
                if (model.getServerDateLong() != null) {
                    viewHolder.date.setText(Myfun.serverDateinterval(model.getServerDateLong()));
                } else {
                    viewHolder.date.setText(Myfun.dateinterval(model.getQsnDate()));
                }
                if (model.getQimg() != null) {
                    viewHolder.qimgview.setVisibility(View.VISIBLE);
                    // thumbnail(0.1f) first shows a copy at a tenth of the full size while the
                    // full image loads.
                    Glide.with(App.getAppContext()).load(model.getQimg()).thumbnail(0.1f).into(viewHolder.qimgview);
                    viewHolder.qimgview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(getActivity(), ViewImgActivity.class).putExtra("theurl", model.getQimg()));
                        }
                    });
                } else {
                    // Rows are recycled, so the image must be hidden explicitly, or a previous
                    // question's picture would show here.
                    viewHolder.qimgview.setVisibility(View.GONE);
                }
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
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
    }
}
