/*
 * Shows a live list of the newest questions stored under the channel's special-question branch of
 * the Firebase Realtime Database, through a FirebaseRecyclerAdapter built once the fragment's view
 * exists. Each bound row is either collapsed, when it has no asker or is marked hidden (such rows
 * are also deleted or moved to a hidden branch), or filled with text, specialty, date, image and
 * asker details, the last fetched per bind with one-shot reads. Taps on a question first read the
 * user's verified flag and only then open the answer screen, while taps on the asker open a
 * profile as private or public. A specialty picker reuses the single Dialog created in onCreate,
 * and onDestroy cleans up whichever adapters were built.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.EActivity.AnswerAQActivity;
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.UI.VerifyActivity;
import com.tallelia.tamenyapp.UI.ViewImgActivity;
import com.tallelia.tamenyapp.Utils.Adapters.topicsSubscribeAdapter;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.MyViews.MyProgressDialog;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.PsntModel;
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.tallelia.tamenyapp.Utils.models.mTopic;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class AllSpecialQFragment extends Fragment {
    /**
     * Set from the string passed to the specialty dialog's item callback and parsed as an int, so
     * "4" stores 4 and the activity title becomes the fifth specialty name.
     */
    int Filter = 0;
    /**
     * One Dialog per fragment, created in onCreate and reused by filterspecialty, which replaces
     * its content on each call.
     */
    Dialog dialog;
    private RecyclerView mPQRecyclerView;
    private MyTextView myTextView;
    // Firebase instance variables
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Three adapter slots; setUpMyQAdapter fills mFirebaseAdapterSpecial, and every cleanup of
     * these slots is null-guarded so a slot left unset is skipped.
     */
    private FirebaseRecyclerAdapter<QModel, QViewHelper> mFirebaseAdapter, mFirebaseAdapterfilterd, mFirebaseAdapterSpecial;
    private MenuItem allfilter, nofilter, minefilter;
    private ImageView clearfilret;
    private boolean sortByNew = false;
    MenuItem filter, order;
    String specialty_filter;

    public void setSpecialty_filter(String specialty_filter) {
        this.specialty_filter = specialty_filter;

    }


    public AllSpecialQFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment attached, since getActivity() supplies the dialog's context; onCreate
        // runs after attach, so the activity is present here.
        dialog = new Dialog(getActivity());
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_allqaa, container, false);
        // Loading starts here with true; setUpMyQAdapter calls it again with false once the list
        // is being built.
        MyProgressDialog.INSTANCE.startLoading(getActivity(), true);
        mPQRecyclerView = (RecyclerView) view.findViewById(R.id.contactsRecyclerView);
        // Placeholder text that stays visible until the first row is bound, when
        // populateViewHolder hides it.
        myTextView = (MyTextView) view.findViewById(R.id.contactsprogressBar);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is built only after the view hierarchy exists, since it writes into
        // mPQRecyclerView and myTextView found in onCreateView.
        setUpMyQAdapter();
    }


    private void setUpMyQAdapter() {


        myTextView.setVisibility(View.VISIBLE);
        MyProgressDialog.INSTANCE.startLoading(getActivity(), false);

        // Guarded because the title needs the host activity; a detached fragment skips retitling
        // but still builds the list.
        if (isAdded())
            getActivity().setTitle(getString(R.string.special_q_title));
        mLinearLayoutManager = new LinearLayoutManager(getContext());


        // Up to 20 offscreen rows are kept bound, which avoids rebinding them and re-reading
        // their askers on small scrolls.
        mPQRecyclerView.setItemViewCacheSize(20);
        mPQRecyclerView.setDrawingCacheEnabled(true);
        mPQRecyclerView.setLayoutManager(mLinearLayoutManager);

        // The query takes children of CHTS/DRS_SPECIAL_Q under the current channel ordered by
        // serverDate and keeps the last N, where N is the remote config long recycler_items_limit
        // cast to int; with N = 50 the 50 largest serverDate values are listed, in ascending
        // order.
        mFirebaseAdapterSpecial = new FirebaseRecyclerAdapter<QModel,
                QViewHelper>(QModel.class, R.layout.card_qsn_noansr,
                QViewHelper.class, App.mFirebaseDatabaseReference()
                .child("CHTS").child("DRS_SPECIAL_Q").child(App.mChannel())
                .orderByChild("serverDate")
                .limitToLast((int) App.mFirebaseRemoteConfig.getLong("recycler_items_limit"))


        ) {

            @Override
            protected void populateViewHolder(QViewHelper viewHolder, final QModel model, final
            int position) {

                // Any bound row, even one that is collapsed below, means data has arrived, so the
                // placeholder text is hidden.
                myTextView.setVisibility(View.GONE);

                // Rows with no asker or marked hidden are not displayed: they are collapsed at the
                // end of this branch, and each is also taken out of the live branch.
                if ((model.getAskr() == null) || (model.isHidden())) {
                    if (model.getAskr() == null) {
                        // A row with no asker is deleted outright, with no copy kept anywhere.
                        getRef(position).removeValue();
                    }
                    if (model.isHidden()) {
                        // The copy to the hidden branch is written first, and the row is removed
                        // only in the completion callback, and only when the copy succeeded. The
                        // reference is taken at bind time, since rows may move before the write
                        // finishes.
                        final DatabaseReference ref = getRef(position);
                        App.mFirebaseDatabaseReference().child("CHTS").child("hidden").child("DRS_SPECIAL_Q").child(model.getId()).setValue(model).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) ref.removeValue();
                            }
                        });

                    }
                    // Besides GONE, the params are set to 0 by 0 so the row takes no space in the
                    // list; populateCommon restores visibility and size when a holder is reused
                    // for a visible row.
                    RecyclerView.LayoutParams param =
                            (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    viewHolder.itemView.setVisibility(View.GONE);
                    param.height = 0;
                    param.width = 0;
                    viewHolder.itemView.setLayoutParams(param);
                } else {
                    // Visible rows bind through populateSpecial, which wires taps to the
                    // special-question path.
                    populateSpecial(viewHolder, model, position);

                }
            }

            @Override
            public void onBindViewHolder(QViewHelper viewHolder, int position) {
                super.onBindViewHolder(viewHolder, position);
            }
        };

        mFirebaseAdapterSpecial.registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {

                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        super.onItemRangeInserted(positionStart, itemCount);
                    }

                    @Override
                    public void onItemRangeRemoved(int positionStart, int itemCount) {
                        super.onItemRangeRemoved(positionStart, itemCount);

                    }
                });

        // The adapter's database listeners stay active until cleanup is called on it in onDestroy.
        mPQRecyclerView.setAdapter(mFirebaseAdapterSpecial);
    }

    /**
     * Binds the shared fields through populateCommon, then points both the question text and the
     * more icon at openSpecialQActivity, which adds the isSpecial extra.
     */
    private void populateSpecial(QViewHelper viewHolder, final QModel model, final int position) {
        populateCommon(viewHolder, model, position);
        viewHolder.qtxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSpecialQActivity(model.getqid());
            }
        });
        viewHolder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSpecialQActivity(model.getqid());
            }
        });
    }

    /**
     * Same binding as populateSpecial, but taps go to openQactivity, whose intent carries no
     * isSpecial extra.
     */
    private void populateIt(QViewHelper viewHolder, final QModel model, final int position) {
        populateCommon(viewHolder, model, position);
        viewHolder.qtxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQactivity(model.getqid());
            }
        });
        viewHolder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQactivity(model.getqid());
            }
        });
    }

    private void populateCommon(final QViewHelper viewHolder, final QModel model, int position) {
        // A holder last used for a hidden row was collapsed; it gets the card's own size back.
        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
        viewHolder.itemView.setVisibility(View.VISIBLE);
        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewHolder.itemView.setLayoutParams(param);
        // getQsnTxt() is dereferenced directly, so a question without text throws a
        // NullPointerException during binding.
        viewHolder.qtxt.setText(model.getQsnTxt().toString());
        // getSpecialtyID indexes the specialties resource array directly, so an ID of 2 shows the
        // third entry and an ID outside the array throws.
        viewHolder.qspecialty.setText(getActivity().getResources().getStringArray(R.array.specialties)[model.getSpecialtyID()]);
        // The server timestamp is preferred when present; rows without it fall back to formatting
        // qsnDate.
        if (model.getServerDateLong() != null)
            viewHolder.date.setText(Myfun.serverDateinterval(model.getServerDateLong()));
        else
            viewHolder.date.setText(Myfun.dateinterval(model.getQsnDate()));


        // The else branch hides the image view so a reused holder does not keep showing a previous
        // row's picture; thumbnail(0.1f) shows a copy at a tenth of the full size while the full
        // image loads.
        if (model.getQimg() != null) {
            viewHolder.qimgview.setVisibility(View.VISIBLE);
            Glide.with(App.getAppContext())
                    .load(model.getQimg())
                    .thumbnail(0.1f)
                    .into(viewHolder.qimgview);
            viewHolder.qimgview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ViewImgActivity.class);
                    // The viewer gets the image URL under the key theurl.
                    intent.putExtra("theurl", model.getQimg());
                    startActivity(intent);
                }
            });
        } else viewHolder.qimgview.setVisibility(View.GONE);


        // A public asker's name and photo are read once per bind from their user record, and
        // tapping either opens the profile as public.
        if (!model.isAskedPrivate()) {
            viewHolder.psntname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(model.getAskr(), false);
                }
            });
            viewHolder.psntimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(model.getAskr(), false);
                }
            });
            // Photo and name are two independent single reads that may complete in either order; a
            // null value leaves that view as it already was.
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getAskr()).
                    child("this").child("photourl").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        Glide.with(App.getAppContext())
                                .load(dataSnapshot.getValue())
                                .thumbnail(0.1f)
                                .into(viewHolder.psntimg);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getAskr()).
                    child("this").child("displayname").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        viewHolder.psntname.setText(dataSnapshot.getValue().toString());
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            // Private askers open with isPrivate true and are shown by age and a gender icon
            // rather than by name and photo.
            viewHolder.psntname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(model.getAskr(), true);
                }
            });
            viewHolder.psntimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openProfile(model.getAskr(), true);
                }
            });

            // Reads the asker's record under USRS/PSNT once and maps it to PsntModel; when no
            // record exists, neither view is changed.
            App.mFirebaseDatabaseReference().child("USRS").child("PSNT").
                    child(model.getAskr())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                PsntModel psntModel = dataSnapshot.getValue(PsntModel.class);
                                if (psntModel.getBirthDate() != null &&
                                        psntModel.getGender() != null) {
                                    // The year is taken as the third slash-separated field of the
                                    // birth date, so a value shaped d/m/y yields y; the age is the
                                    // current calendar year minus y with no month or day
                                    // adjustment, so a birth year 30 below the current one shows
                                    // "30 Yr". A value with fewer than three fields or a
                                    // non-numeric third field throws.
                                    int birthYear = Integer.valueOf(psntModel.getBirthDate().toString().split("/")[2]);
                                    int year = GregorianCalendar.getInstance().get(GregorianCalendar.YEAR);
                                    viewHolder.psntname.setText((year - birthYear) + " Yr");
                                    // Any gender string that contains f after lowercasing gets the
                                    // female icon: "Female" becomes "female" and matches, while
                                    // "Male" becomes "male" and does not.
                                    if (psntModel.getGender().toLowerCase().contains("f")) {
                                        viewHolder.psntimg.setImageResource(R.drawable.ic_female);
                                    } else {
                                        viewHolder.psntimg.setImageResource(R.drawable.ic_male);
                                    }
                                } else {
                                    // A record lacking birth date or gender gets a generic person
                                    // icon, and the name text is left unchanged.
                                    viewHolder.psntimg.setImageResource(R.drawable.ic_person_black_100dp);

                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }
    }

    /**
     * Reads the verified flag under USRS/DCRS for the current channel once; only an existing true
     * value opens AnswerAQActivity with the question ID under the key qestion. A missing flag and
     * a false flag both show the same snackbar whose action opens VerifyActivity, and a cancelled
     * read does nothing.
     */
    private void openQactivity(final String id) {
        App.mFirebaseDatabaseReference().child("USRS").child("DCRS").child(App.mChannel()).
                child("verified").
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            boolean isverified = dataSnapshot.getValue(boolean.class);
                            if (isverified) {
                                Intent intent = new Intent(getActivity(),
                                        AnswerAQActivity.class);
                                intent.putExtra("qestion", id);
                                // REORDER_TO_FRONT brings an AnswerAQActivity already in the task
                                // forward instead of stacking another copy.
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);

                            } else {
                                Myfun.SnackbarIt2(getActivity().getString(R.string.drnotverified),
                                        getActivity(),
                                        getString(R.string.verify), new Intent(getActivity(), VerifyActivity.class));
                            }
                        } else {
                            Myfun.SnackbarIt2(getActivity().getString(R.string.drnotverified),
                                    getActivity(),
                                    getString(R.string.verify), new Intent(getActivity(), VerifyActivity.class));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Same verification gate as openQactivity; the difference is the extra isSpecial set to true.
     */
    private void openSpecialQActivity(final String id) {
        App.mFirebaseDatabaseReference().child("USRS").child("DCRS").child(App.mChannel()).
                child("verified").
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            boolean isverified = dataSnapshot.getValue(boolean.class);
                            if (isverified) {
                                Intent intent = new Intent(getActivity(),
                                        AnswerAQActivity.class);
                                intent.putExtra("qestion", id);
                                intent.putExtra("isSpecial", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);

                            } else {
                                Myfun.SnackbarIt2(getActivity().getString(R.string.drnotverified),
                                        getActivity(),
                                        getString(R.string.verify), new Intent(getActivity(), VerifyActivity.class));
                            }
                        } else {
                            Myfun.SnackbarIt2(getActivity().getString(R.string.drnotverified),
                                    getActivity(),
                                    getString(R.string.verify), new Intent(getActivity(), VerifyActivity.class));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }



    /**
     * Fills the shared dialog with a grid of every specialty, each paired with the icon at the
     * same index of Const.iconsList, which therefore needs at least as many entries as the
     * specialties array.
     */
    private void filterspecialty() {

        final ArrayList<mTopic> list = new ArrayList<>();
        dialog.setContentView(R.layout.fragment_allqaa);
        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.contactsRecyclerView);
        final String[] specialtiesList = getResources().getStringArray(R.array.specialties);

        final topicsSubscribeAdapter adapter = new topicsSubscribeAdapter(getActivity(),
                list, true) {
            @Override
            public void OnItemClick(String s) {
                // Picking a cell stores the parsed index in Filter, cleans up mFirebaseAdapter if
                // it is set, closes the dialog and retitles the activity with that specialty's
                // name.
                Filter = Integer.parseInt(s);
                if (mFirebaseAdapter != null) {
                    mFirebaseAdapter.cleanup();
                }

                dialog.dismiss();

                getActivity().setTitle(specialtiesList[Integer.parseInt(s)]);
            }
        };


        for (int i = 0; i < specialtiesList.length; i++) {
            list.add(new
                    mTopic(i, specialtiesList[i], Const.iconsList[i]));
        }

        // GridLayoutManager extends LinearLayoutManager, so it fits this variable; it lays the
        // specialties out three per row.
        LinearLayoutManager dLinearLayoutManager = new GridLayoutManager(getActivity(), 3);

        recyclerView.setLayoutManager(dLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Cache size equals the number of specialties, so every cell stays bound once created and
        // none is rebound while scrolling the dialog.
        recyclerView.setItemViewCacheSize(specialtiesList.length);
        recyclerView.setDrawingCacheEnabled(true);

        recyclerView.setAdapter(adapter);
        dialog.setTitle(getActivity().getString(R.string.choose_speciality));
        dialog.show();


    }



    /**
     * The privat extra is sent as the string "yes" or "false", not a boolean; a null email builds
     * the intent but starts nothing.
     */
    public void openProfile(String email, boolean isPrivate) {
        Intent intent = new Intent(App.getAppContext(), ProfileActivity.class);
        intent.putExtra("scnduser", email);
        if (isPrivate) {
            intent.putExtra("privat", "yes");
        } else {
            intent.putExtra("privat", "false");
        }
        if (email != null)
            startActivity(intent);


    }



    /**
     * Kept public and static with a public View constructor because the adapter receives
     * QViewHelper.class and creates holders from it; the constructor looks up the card's views
     * once so each bind only sets their content.
     */
    public static class QViewHelper extends RecyclerView.ViewHolder {
        public TextView qtxt, likecount;
        public CircleImageView psntimg;
        public TextView psntname;
        public TextView qspecialty;
        public ImageView qimgview, likeimg, more;
        public TextView date;

        public QViewHelper(View itemView) {
            super(itemView);
            qtxt = (TextView) itemView.findViewById(R.id.qtxt);
            psntimg = (CircleImageView) itemView.findViewById(R.id.psntphoto);
            psntname = (TextView) itemView.findViewById(R.id.psntname);
            qspecialty = (TextView) itemView.findViewById(R.id.qspecialty);
            qimgview = (ImageView) itemView.findViewById(R.id.qimgview);
            more = (ImageView) itemView.findViewById(R.id.more);
            date = (TextView) itemView.findViewById(R.id.date);

        }
    }

    /**
     * Each adapter slot that was built is cleaned up so its database listeners stop once the
     * fragment is destroyed; slots left null are skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
        if (mFirebaseAdapterfilterd != null) {

            mFirebaseAdapterfilterd.cleanup();
        }

        if (mFirebaseAdapterSpecial != null) {
            mFirebaseAdapterSpecial.cleanup();
        }
    }
}
