/*
 * Shows a list of public questions read from the Firebase path CHTS/PBLCQ, either every question
 * ordered by serverDate (oldest or newest first) or only those of one specialty index. When the
 * view is created it reads the current user's specialtyIDs under USRS/DCRS/<channel> once. If that
 * value exists, its leading number sets the specialty filter; otherwise the unfiltered list is
 * shown. setUpAdapter builds a new FirebaseRecyclerAdapter for either case, and its
 * populateViewHolder binds normal rows through populateIt and populateCommon, deletes rows that
 * have no asker, and moves hidden rows under CHTS/hidden/PBLCQ. Options-menu items open a
 * specialty picker dialog, flip the sort order or clear the filter, and tapping a question first
 * checks the user's verified flag before opening the answer screen.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import timber.log.Timber;

public class AllQFragment extends Fragment {


    /**
     * Holds the question cards; its layout manager and adapter are replaced on every setUpAdapter
     * call.
     */
    private RecyclerView mPQRecyclerView;

    /**
     * Rebuilt on each setUpAdapter call; in newest-first mode it is reversed and stacked from the
     * end.
     */
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Adapter for the unfiltered list, replaced by each setUpAdapter(true); cleaned up when a
     * specialty is picked in the dialog and in onDestroy.
     */
    private FirebaseRecyclerAdapter<QModel, QViewHelper> mFirebaseAdapter;

    /**
     * Adapter for the specialty-filtered list that setUpAdapter(false) builds.
     */
    private FirebaseRecyclerAdapter<QModel, QViewHelper> mFirebaseAdapterfilterd;
    private FirebaseRecyclerAdapter<QModel, QViewHelper> mFirebaseAdapterSpecial;
    /**
     * Found in onCreateOptionsMenu and null until then, which is why the specialty callback in
     * onViewCreated checks them before use.
     */
    MenuItem order, filter;
    Dialog dialog;
    private MenuItem nofilter;
    private MenuItem allfilter;
    private MenuItem minefilter;
    private ImageView clearfilret;
    /**
     * Specialty index, used both as the value the filtered query matches on specialtyID and as the
     * index into R.array.specialties; 0 until the user's stored specialty or a dialog choice sets
     * it.
     */
    int Filter = 0;
    /**
     * false lists the oldest questions first (limitToFirst on serverDate); true lists the newest
     * first (limitToLast with a reversed layout).
     */
    private boolean sortByNew = false;
    String specialty_filter;
    /**
     * Text view shown while the filtered list is loading and hidden once a row binds or the
     * adapter reports items.
     */
    MyTextView myTextView;

    public void setSpecialty_filter(String specialty_filter) {
        this.specialty_filter = specialty_filter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One dialog is created here and reused by filterspecialty, which replaces its content
        // view each time it opens.
        dialog = new Dialog(getActivity());
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.filter_and_order, menu);

        // Each icon is mutated before tinting so the color filter changes only this drawable and
        // not the state it shares with other uses of the same resource.
        filter = menu.findItem(R.id.filter);
        Drawable filterIcon = filter.getIcon();
        filterIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        filter.setIcon(filterIcon);

        order = menu.findItem(R.id.order);
        Drawable orderIcon = order.getIcon();
        orderIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        order.setIcon(orderIcon);

        // The clear-filter item; its visibility is kept opposite to the order item, shown while a
        // filter is active and hidden otherwise.
        nofilter = menu.findItem(R.id.nofilter);
        Drawable nofilterIcon = nofilter.getIcon();
        nofilterIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        nofilter.setIcon(nofilterIcon);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checked state is flipped for every item before dispatch, including items that fall
        // through to the default branch.
        item.setChecked(!item.isChecked());
        switch (item.getItemId()) {
            case R.id.filter:
                // Choosing the filter only opens the picker; the list is rebuilt once a specialty
                // is selected. The order item is hidden because the filtered query orders by
                // specialtyID and never reads sortByNew.
                filterspecialty();
                nofilter.setVisible(true);
                order.setVisible(false);
                break;
            case R.id.order:
                // Flipping the flag and rebuilding the unfiltered list switches between the two
                // serverDate queries; for example, going from false to true swaps limitToFirst for
                // limitToLast and reverses the layout.
                sortByNew = !sortByNew;
                order.setChecked(order.isChecked() ? false : true);
                if (sortByNew) {
                    getActivity().setTitle(getString(R.string.sort_by_new));
                } else {
                    getActivity().setTitle(getString(R.string.sort_by_old));
                }
                setUpAdapter(true);
                break;
            case R.id.nofilter:
                // Clearing the filter goes back to the unfiltered list in the current sort
                // direction and restores the app name as the title.
                setUpAdapter(true);
                nofilter.setVisible(false);
                order.setVisible(true);
                getActivity().setTitle(getString(R.string.app_name));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_allqaa, container, false);
        // The loading dialog opened here is closed by the first row bind or by the adapter's
        // onDataChanged.
        MyProgressDialog.INSTANCE.startLoading(getActivity(), true);
        mPQRecyclerView = (RecyclerView) view.findViewById(R.id.contactsRecyclerView);
        myTextView = (MyTextView) view.findViewById(R.id.contactsprogressBar);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One-shot read of the current user's specialtyIDs; its presence decides whether the first
        // list is filtered or not.
        App.mFirebaseDatabaseReference().child("USRS").child("DCRS").child(App.mChannel()).child("specialtyIDs").
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The read can finish after the fragment has been detached, when
                        // getActivity and getResources are no longer usable, so the callback stops
                        // there.
                        if (!isAdded()) return;
                        if (dataSnapshot.exists()) {
                            // Takes the text before the first "-" as the index; for example "3-7"
                            // gives Filter 3 and the title specialties[3]. A value without "-" is
                            // parsed whole, and a non-numeric part throws NumberFormatException.
                            Filter = Integer.parseInt(dataSnapshot.getValue().toString().split("-")[0].trim());
                            getActivity().setTitle(getResources().getStringArray(R.array.specialties)[Filter]);
                            // The options menu may not be created yet when this callback runs, so
                            // the items are null-checked.
                            if (nofilter != null) {
                                nofilter.setVisible(true);
                            }
                            if (order != null) {
                                order.setVisible(false);
                            }
                            setUpAdapter(false);
                        } else {
                            setUpAdapter(true);
                        }
                    }

                    // A cancelled read sets no adapter, so the list stays empty.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * isNotFiltered true builds a query on serverDate in the direction given by sortByNew; false
     * builds a query for specialtyID equal to Filter. Every query is capped by the remote-config
     * value recycler_items_limit, cast from long to int.
     */
    private void setUpAdapter(boolean isNotFiltered) {
        myTextView.setVisibility(View.GONE);
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        // Keeps up to 20 off-screen rows bound so scrolling back does not rebind them and repeat
        // their per-row database reads.
        mPQRecyclerView.setItemViewCacheSize(20);
        mPQRecyclerView.setDrawingCacheEnabled(true);
        mPQRecyclerView.setLayoutManager(mLinearLayoutManager);
        if (isNotFiltered) {
            if (sortByNew) {
                // limitToLast returns the N newest questions in ascending serverDate order, and
                // the reversed layout puts the last of them on top; for example, with a limit of
                // 50 and 200 questions, questions 151 to 200 are shown with 200 first.
                mLinearLayoutManager.setStackFromEnd(true);
                mLinearLayoutManager.setReverseLayout(true);

                mFirebaseAdapter = new FirebaseRecyclerAdapter<QModel, QViewHelper>(QModel.class, R.layout.card_qsn_noansr, QViewHelper.class,
                        App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQ").orderByChild("serverDate").
                                limitToLast((int) App.mFirebaseRemoteConfig.getLong("recycler_items_limit"))) {

                    @Override
                    protected void populateViewHolder(final QViewHelper viewHolder, final QModel model, final int position) {
                        // Every bind closes the loading dialog, since the argument false stops it.
                        MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                        Timber.e(model.toString());
                        // A row is shown only when it has an asker and is not marked hidden.
                        if (model.getAskr() != null && !model.isHidden()) {
                            populateIt(viewHolder, model, position);
                        } else {
                            // A question without an asker is deleted from the database, and its
                            // row is collapsed below.
                            if (model.getAskr() == null) {
                                getRef(position).removeValue();
                            }
                            // Hidden questions are copied under CHTS/hidden/PBLCQ/<id>, and the
                            // public entry is removed only inside the completion callback, once
                            // the copy has succeeded, through the reference taken at bind time.
                            // Removing it first would drop the record before the copy was written.
                            if (model.isHidden()) {
                                final DatabaseReference ref = getRef(position);
                                App.mFirebaseDatabaseReference().child("CHTS").
                                        child("hidden").
                                        child("PBLCQ").
                                        child(model.getId()).
                                        setValue(model).addOnCompleteListener(
                                        new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) ref.removeValue();
                                            }
                                        });
                            }
                            // The row is set to GONE and 0 by 0 so it takes no space until its
                            // record leaves the query; populateCommon restores the size when the
                            // holder is reused for a normal row.
                            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                            viewHolder.itemView.setVisibility(View.GONE);
                            param.height = 0;
                            param.width = 0;
                            viewHolder.itemView.setLayoutParams(param);
                        }
                    }

                    @Override
                    protected void onDataChanged() {
                        // With no rows populateViewHolder never runs, so the loading dialog is
                        // closed here too.
                        MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                    }
                };

                mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        super.onItemRangeInserted(positionStart, itemCount);
                    }
                });
            } else {
                // limitToFirst on serverDate returns the N oldest questions in ascending order,
                // shown top to bottom with a normal layout.
                mFirebaseAdapter = new FirebaseRecyclerAdapter<QModel, QViewHelper>(QModel.class, R.layout.card_qsn_noansr, QViewHelper.class,
                        App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQ").orderByChild("serverDate").
                                limitToFirst((int) App.mFirebaseRemoteConfig.getLong("recycler_items_limit"))) {

                    @Override
                    protected void populateViewHolder(final QViewHelper viewHolder, final QModel model, final int position) {
                        MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                        Timber.e(model.toString());
                        if (model.getAskr() != null && !model.isHidden()) {
                            populateIt(viewHolder, model, position);

                        } else {
                            // Rows without an asker and hidden rows are handled the same way as in
                            // the newest-first adapter.
                            if (model.getAskr() == null) {
                                getRef(position).removeValue();
                            }
                            if (model.isHidden()) {
                                final DatabaseReference ref = getRef(position);
                                App.mFirebaseDatabaseReference().child("CHTS").
                                        child("hidden").
                                        child("PBLCQ").
                                        child(model.getId()).
                                        setValue(model).addOnCompleteListener(
                                        new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) ref.removeValue();
                                            }
                                        });
                            }
                            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                            viewHolder.itemView.setVisibility(View.GONE);
                            param.height = 0;
                            param.width = 0;
                            viewHolder.itemView.setLayoutParams(param);
                        }
                    }

                    @Override
                    protected void onDataChanged() {
                        // With no rows populateViewHolder never runs, so the loading dialog is
                        // closed here too.
                        MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                    }
                };

                mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        super.onItemRangeInserted(positionStart, itemCount);
                    }
                });
            }
            mPQRecyclerView.setAdapter(mFirebaseAdapter);
        } else {
            // The status text stays visible until a filtered row binds or the observer below sees
            // items; sortByNew plays no part in this query.
            myTextView.setVisibility(View.VISIBLE);
            // equalTo(Filter) passes a number, so only records whose specialtyID is stored as a
            // number match.
            mFirebaseAdapterfilterd = new FirebaseRecyclerAdapter<QModel, QViewHelper>(QModel.class, R.layout.card_qsn_noansr, QViewHelper.class,
                    App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQ").orderByChild("specialtyID").
                            equalTo(Filter).
                            limitToFirst((int) App.mFirebaseRemoteConfig.getLong("recycler_items_limit"))) {

                @Override
                protected void populateViewHolder(final QViewHelper viewHolder, final QModel model, final int position) {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                    // The first bound row hides the status text.
                    myTextView.setVisibility(View.GONE);
                    if (model.getAskr() != null && !model.isHidden()) {
                        populateIt(viewHolder, model, position);
                    } else {
                        if (model.getAskr() == null) {
                            getRef(position).removeValue();
                        }
                        if (model.isHidden()) {
                            final DatabaseReference ref = getRef(position);
                            App.mFirebaseDatabaseReference().child("CHTS").
                                    child("hidden").
                                    child("PBLCQ").
                                    child(model.getId()).setValue(model).
                                    addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) ref.removeValue();
                                        }
                                    });
                        }
                        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                        viewHolder.itemView.setVisibility(View.GONE);
                        param.height = 0;
                        param.width = 0;
                        viewHolder.itemView.setLayoutParams(param);
                    }
                }

                @Override
                protected void onDataChanged() {
                    // With no rows populateViewHolder never runs, so the loading dialog is
                    // closed here too.
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                }
            };

            mFirebaseAdapterfilterd.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onChanged() {

                    // After a change with at least one item, the loading dialog closes and the
                    // status text is hidden; with zero items the text stays visible.
                    if (mFirebaseAdapterfilterd.getItemCount() > 0) {
                        MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                        myTextView.setVisibility(View.GONE);
                    }
                    super.onChanged();
                }
            });
            mPQRecyclerView.setAdapter(mFirebaseAdapterfilterd);
        }
    }


    /**
     * Binds a row like populateIt, but tapping the text or the more icon opens the question with
     * the isSpecial extra set.
     */
    private void populateSpecial(final QViewHelper viewHolder, final QModel model, int position) {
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
     * Binds the shared row content, then makes the question text and the more icon open the normal
     * answer screen for the question id.
     */
    private void populateIt(final QViewHelper viewHolder, final QModel model, int position) {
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

    /**
     * Fills the question text, the specialty name, the date, the optional image and the asker's
     * details. The specialty name is read from R.array.specialties by specialtyID, so an
     * out-of-range id throws.
     */
    private void populateCommon(final QViewHelper viewHolder, final QModel model, int position) {
        // A holder last used for a hidden row was collapsed; it gets the card's own size back.
        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
        viewHolder.itemView.setVisibility(View.VISIBLE);
        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewHolder.itemView.setLayoutParams(param);
        viewHolder.qtxt.setText(model.getQsnTxt().toString());
        viewHolder.qspecialty.setText(getActivity().getResources().getStringArray(R.array.specialties)[model.getSpecialtyID()]);

        // The server timestamp is preferred; questions without one fall back to their own qsnDate.
        if (model.getServerDateLong() != null) {
            viewHolder.date.setText(Myfun.serverDateinterval(model.getServerDateLong()));
        } else {
            viewHolder.date.setText(Myfun.dateinterval(model.getQsnDate()));
        }
        // The image view is shown only when the question has an image, and tapping it opens
        // ViewImgActivity with the URL in the "theurl" extra; otherwise the view is hidden so a
        // reused holder shows no image area.
        if (model.getQimg() != null) {
            viewHolder.qimgview.setVisibility(View.VISIBLE);

            // thumbnail(0.1f) first shows a version at one tenth of the size while the full image
            // loads.
            Glide.with(App.getAppContext())
                    .load(model.getQimg())
                    .thumbnail(0.1f)
                    .into(viewHolder.qimgview);
            viewHolder.qimgview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ViewImgActivity.class);
                    intent.putExtra("theurl", model.getQimg());
                    startActivity(intent);
                }
            });
        } else {
            viewHolder.qimgview.setVisibility(View.GONE);
        }


        // A public asker gets a photo and display name from USRS/DATAUSRS/<askr>/this and a
        // profile link with privat "false"; a private asker gets an age and a gender icon from
        // USRS/PSNT/<askr> and a profile link with privat "yes".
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
            // Each bind reads the photo and name once, so no listener outlives the row.
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").
                    child(model.getAskr()).child("this").
                    child("photourl").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The photo is loaded only when photourl has a value.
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
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").
                    child(model.getAskr()).child("this").
                    child("displayname").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The display name is set only when the stored value exists.
                    if (dataSnapshot.getValue() != null) {
                        viewHolder.psntname.setText(dataSnapshot.getValue().toString());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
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

            // The patient record is read once per bind; if no record exists, the row's name and
            // image are left as they are.
            App.mFirebaseDatabaseReference().child("USRS").child("PSNT").
                    child(model.getAskr()).
                    addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                PsntModel psntModel = dataSnapshot.getValue(PsntModel.class);
                                // Both birth date and gender are needed for the age and gender
                                // icon; otherwise a generic person icon is shown.
                                if (psntModel.getBirthDate() != null && psntModel.getGender() != null) {
                                    // The third "/"-separated part of the birth date is taken as
                                    // the year, and the age is the current calendar year minus
                                    // that year, so month and day play no part; fewer than three
                                    // parts throws.
                                    int birthYear = Integer.valueOf(psntModel.getBirthDate().toString().split("/")[2]);
                                    int year = GregorianCalendar.getInstance().get(GregorianCalendar.YEAR);
                                    viewHolder.psntname.setText((year - birthYear) + " Yr");
                                    // Any gender text that contains "f" once lower-cased gets the
                                    // female icon; for example "Female" gives ic_female and "Male"
                                    // gives ic_male.
                                    if (psntModel.getGender().toLowerCase().contains("f")) {
                                        viewHolder.psntimg.setImageResource(R.drawable.ic_female);
                                    } else {
                                        viewHolder.psntimg.setImageResource(R.drawable.ic_male);
                                    }
                                } else {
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
     * Reads the current user's verified flag once; only a true value opens AnswerAQActivity with
     * the question id in the "qestion" extra, while a missing or false flag shows a snackbar whose
     * action opens VerifyActivity.
     */
    private void openQactivity(final String id) {
        App.mFirebaseDatabaseReference().
                child("USRS").
                child("DCRS").child(App.mChannel()).
                child("verified").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    boolean isverified = dataSnapshot.getValue(boolean.class);
                    if (isverified) {
                        Intent intent = new Intent(getActivity(), AnswerAQActivity.class);
                        intent.putExtra("qestion", id);
                        // REORDER_TO_FRONT brings an already running AnswerAQActivity forward
                        // instead of starting another instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    } else {
                        Myfun.SnackbarIt2(getActivity().getString(R.string.drnotverified), getActivity(), getString(R.string.verify),
                                new Intent(getActivity(), VerifyActivity.class));
                    }

                } else {
                    Myfun.SnackbarIt2(getActivity().getString(R.string.drnotverified), getActivity(), getString(R.string.verify),
                            new Intent(getActivity(), VerifyActivity.class));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same verification path as openQactivity, but the answer screen also gets the isSpecial extra
     * set to true.
     */
    private void openSpecialQActivity(final String id) {
        App.mFirebaseDatabaseReference().
                child("USRS").
                child("DCRS").child(App.mChannel()).
                child("verified").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    boolean isverified = dataSnapshot.getValue(boolean.class);
                    if (isverified) {
                        Intent intent = new Intent(getActivity(), AnswerAQActivity.class);
                        intent.putExtra("qestion", id);
                        intent.putExtra("isSpecial", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    } else {
                        Myfun.SnackbarIt2(getActivity().getString(R.string.drnotverified), getActivity(), getString(R.string.verify),
                                new Intent(getActivity(), VerifyActivity.class));
                    }

                } else {
                    Myfun.SnackbarIt2(getActivity().getString(R.string.drnotverified), getActivity(), getString(R.string.verify),
                            new Intent(getActivity(), VerifyActivity.class));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reuses the dialog with the list layout and fills it with a three-column grid of specialties.
     * Each cell takes its name and icon from the same index in R.array.specialties and
     * Const.iconsList, so iconsList needs at least as many entries as there are specialties.
     */
    private void filterspecialty() {
        ArrayList<mTopic> list = new ArrayList<mTopic>();
        dialog.setContentView(R.layout.fragment_allqaa);
        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.contactsRecyclerView);

        final String[] specialtiesList = getResources().getStringArray(R.array.specialties);
        topicsSubscribeAdapter adapter = new topicsSubscribeAdapter(getActivity(), list, true) {
            @Override
            public void OnItemClick(String s) {
                // The clicked cell's index arrives as text; for example "2" sets Filter to 2,
                // stops the unfiltered adapter's listeners, builds the filtered list, and sets the
                // title to specialties[2].
                Filter = Integer.parseInt(s);
                if (mFirebaseAdapter != null) {
                    mFirebaseAdapter.cleanup();
                }
                setUpAdapter(false);
                dialog.dismiss();
                getActivity().setTitle(specialtiesList[Integer.parseInt(s)]);
            }
        };


        // The list given to the adapter above is filled here, before the adapter is attached to
        // the RecyclerView.
        for (int i = 0; i < specialtiesList.length; i++) {
            list.add(new mTopic(i, specialtiesList[i], Const.iconsList[i]));
        }


        // GridLayoutManager extends LinearLayoutManager, so the grid fits the declared type; it
        // shows three cells per row.
        LinearLayoutManager dLinearLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(dLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // The cache size equals the number of specialties, so every cell stays bound once it has
        // been shown.
        recyclerView.setItemViewCacheSize(specialtiesList.length);
        recyclerView.setDrawingCacheEnabled(true);

        recyclerView.setAdapter(adapter);
        dialog.setTitle(getActivity().getString(R.string.choose_speciality));
        dialog.show();
    }


    /**
     * Holds the views of one card_qsn_noansr row, looked up once per holder so binding does not
     * search the layout again.
     */
    public static class QViewHelper extends RecyclerView.ViewHolder {
        public TextView qtxt;
        public TextView qspecialty;
        public CircleImageView psntimg;
        public ImageView qimgview;
        public TextView psntname;
        public TextView date;
        public ImageView likeimg;
        public TextView likecount;
        public ImageView more;

        /**
         * FirebaseRecyclerAdapter is given QViewHelper.class and builds holders from it, so the
         * class stays public static with this single View constructor.
         */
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
     * Opens the profile screen with the asker identifier in "scnduser" and "yes" or "false" in
     * "privat"; nothing opens when the identifier is null.
     */
    public void openProfile(String email, boolean isPrivate) {
        Intent intent = new Intent(App.getAppContext(), ProfileActivity.class);
        intent.putExtra("scnduser", email);
        if (isPrivate) {
            intent.putExtra("privat", "yes");
        } else {
            intent.putExtra("privat", "false");
        }
        if (email != null) {
            startActivity(intent);
        }
    }

    /**
     * cleanup stops each adapter's database listeners so they no longer deliver rows after the
     * fragment is gone.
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
