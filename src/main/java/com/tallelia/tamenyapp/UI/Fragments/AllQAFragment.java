/*
 * Shows questions from the Firebase node CHTS/PBLCQA in a RecyclerView, with toolbar actions to
 * filter them by specialty or by a time period. Once the view exists, a single read of the user's
 * "verified" flag stores it in a static field and then binds the unfiltered list. Each filter
 * choice goes through setUpAdapter, which builds a fresh layout manager and a new FirebaseUI
 * adapter for the requested mode. Time filters must set the shared ref field before calling mode
 * 2, because that mode reads it. A shared progress dialog is opened on each rebuild and closed
 * when a row binds or the adapter reports data.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.app.Dialog;
import android.content.Intent;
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
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.UI.EActivity.ViewQActivity;
import com.tallelia.tamenyapp.Utils.Adapters.topicsSubscribeAdapter;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.MyViews.MyProgressDialog;
import com.tallelia.tamenyapp.Utils.TimeLineHelper;
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.tallelia.tamenyapp.Utils.models.mTopic;
import com.firebase.ui.database.FirebaseIndexRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AllQAFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares it; it is set from the database in
     * onViewCreated and stays false when the node is absent or the read is cancelled.
     */
    public static boolean isverified = false;
    /**
     * Adapters for mode 0 (all questions) and mode 1 (one specialty); each rebuild replaces the
     * field with a new instance.
     */
    private FirebaseRecyclerAdapter<QModel, TimeLineHelper.CardViewHelper> mFirebaseAdapter, mFirebaseAdapterfilterd;
    /**
     * Mode 2 adapter, which resolves question keys listed under a date index into full question
     * records.
     */
    private FirebaseIndexRecyclerAdapter<QModel, TimeLineHelper.CardViewHelper> mFirebaseAdapter2;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Date index chosen in the time popup; setUpAdapter(2) dereferences it, so it must be non-null
     * before that call.
     */
    private DatabaseReference ref;
    /**
     * One dialog per fragment, created once and reused as the specialty picker each time it opens.
     */
    Dialog dialog;
    /**
     * Specialty id picked in the dialog, matched against the integer child "specialtyID" by the
     * mode 1 query.
     */
    int Filter = 0;
    public AllQAFragment() {
        // Required empty public constructor
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never invokes onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        dialog = new Dialog(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter_content, menu);
        MenuItem filter = menu.findItem(R.id.filter_time);
        Drawable timeIcon = filter.getIcon();
        // mutate() gives this icon its own drawable state, so the tint does not spread to other
        // drawables loaded from the same resource.
        timeIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        filter.setIcon(timeIcon);
        MenuItem topicFilter = menu.findItem(R.id.filter_topic);
        Drawable topicIcon = topicFilter.getIcon();
        topicIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        topicFilter.setIcon(topicIcon);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.filter_topic:
                filterspecialty();
                break;
            case R.id.filter_time:
                showPopup();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    public void showPopup() {
        // The popup anchors to the toolbar item's view, which exists only while the menu is shown
        // in the activity's toolbar.
        PopupMenu popup = new PopupMenu(getActivity(), getActivity().findViewById(R.id.filter_time));
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.trend_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean retvalue = true;
                // Each click reads the current calendar, so the period keys always describe the
                // moment of the click.
                Date ndate = new Date();
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(ndate);
                int year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, so for a day in March the month key is "2";
                // WEEK_OF_YEAR and DAY_OF_YEAR start at 1.
                int Month = calendar.get(Calendar.MONTH);
                int Week = calendar.get(Calendar.WEEK_OF_YEAR);
                int Day = calendar.get(Calendar.DAY_OF_YEAR);
                switch (item.getItemId()) {
                    case R.id.all:
                        // "All" returns to the unfiltered query and leaves ref as it was.
                        setUpAdapter(0);
                        break;
                    case R.id.year:
                        // For example a click on "year" reads CHTS/QBYDATE/Year/<year>; the other
                        // periods add a second level under the year, such as month/<year>/<Month>.
                        ref = App.mFirebaseDatabaseReference().child("CHTS").child("QBYDATE").child("Year").child(String.valueOf(year));
                        setUpAdapter(2);
                        break;
                    case R.id.month:
                        ref = App.mFirebaseDatabaseReference().child("CHTS").child("QBYDATE").child("month").child(String.valueOf(year)).child(String.valueOf(Month));
                        setUpAdapter(2);
                        break;
                    case R.id.week:
                        ref = App.mFirebaseDatabaseReference().child("CHTS").child("QBYDATE").child("week").child(String.valueOf(year)).child(String.valueOf(Week));
                        setUpAdapter(2);
                        break;
                    case R.id.day:

                        ref = App.mFirebaseDatabaseReference().child("CHTS").child("QBYDATE").child("day").child(String.valueOf(year)).child(String.valueOf(Day));
                        setUpAdapter(2);
                        break;


                    // Returning false leaves an unknown item unconsumed.
                    default:
                        retvalue = false;
                        break;
                }
                return retvalue;
            }
        });
        popup.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myview = inflater.inflate(R.layout.fragment_allqaa, container, false);
        recyclerView = (RecyclerView) myview.findViewById(R.id.contactsRecyclerView);
        return myview;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A single-value read, so later changes to the flag are not observed; the list is bound
        // only inside onDataChange, so a cancelled read leaves it empty.
        App.mFirebaseDatabaseReference().child("USRS").child("DCRS").child(App.mChannel()).child("verified").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    isverified = dataSnapshot.getValue(boolean.class);
                }
                setUpAdapter(0);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    private void setUpAdapter(int mode) {
        // The callback can arrive after the fragment is detached, when there is no activity to
        // host the dialog.
        if (isAdded()) {
            MyProgressDialog.INSTANCE.startLoading(getActivity(), true);
        }
        // Reverse layout with stack-from-end shows the last adapter item at the top: with a limit
        // of 3 on qsnDate values 1 to 5, mode 0 loads 3, 4, 5 and displays 5, 4, 3 from the top
        // down.
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setStackFromEnd(true);
        mLinearLayoutManager.setReverseLayout(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        if (mode == 0) {

            // Ordering by qsnDate and keeping the last N gives the newest N questions; N comes
            // from remote config "recycler_items_limit" cast to int.
            mFirebaseAdapter = new FirebaseRecyclerAdapter<QModel, TimeLineHelper.CardViewHelper>(QModel.class, R.layout.card_qsn, TimeLineHelper.CardViewHelper.class, App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQA").orderByChild("qsnDate").limitToLast((int) App.mFirebaseRemoteConfig.getLong("recycler_items_limit"))) {
                @Override
                protected void populateViewHolder(TimeLineHelper.CardViewHelper viewHolder, QModel model, int position) {
                    // The first bound row closes the loading dialog; later rows repeat the same
                    // call.
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                    TimeLineHelper.populateQ(viewHolder, model, position, getActivity());

                }

                @Override
                protected void onDataChanged() {
                    // No row binds when nothing matches, so the loading dialog closes here too.
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                }
            };
            // The observer only forwards to the base implementation and adds no behavior.
            mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);


                }
            });
            recyclerView.setAdapter(mFirebaseAdapter);


        } else if (mode == 1) {
            // equalTo with an int matches only numeric specialtyID values equal to Filter, and
            // limitToFirst keeps the first N matches in query order.
            mFirebaseAdapterfilterd = new FirebaseRecyclerAdapter<QModel, TimeLineHelper.CardViewHelper>(QModel.class, R.layout.card_qsn, TimeLineHelper.CardViewHelper.class, App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQA").orderByChild("specialtyID").equalTo(Filter).limitToFirst((int) App.mFirebaseRemoteConfig.getLong("recycler_items_limit"))) {
                @Override
                protected void populateViewHolder(TimeLineHelper.CardViewHelper viewHolder, QModel model, int position) {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                    TimeLineHelper.populateQ(viewHolder, model, position, getActivity());
                }

                @Override
                protected void onDataChanged() {
                    // No row binds when nothing matches, so the loading dialog closes here too.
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
        } else if (mode == 2) {
            // The first query supplies keys (the first N under ref); each key is then read as a
            // child of CHTS/PBLCQA to get the QModel that is bound.
            mFirebaseAdapter2 = new FirebaseIndexRecyclerAdapter<QModel, TimeLineHelper.CardViewHelper>(QModel.class, R.layout.card_qsn, TimeLineHelper.CardViewHelper.class, ref.limitToFirst((int) App.mFirebaseRemoteConfig.getLong("recycler_items_limit")), App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQA").orderByChild("qsnDate")) {
                @Override
                protected void populateViewHolder(TimeLineHelper.CardViewHelper viewHolder, QModel model, int position) {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                    TimeLineHelper.populateQ(viewHolder, model, position, getActivity());
                }

                @Override
                protected void onDataChanged() {
                    // No row binds when nothing matches, so the loading dialog closes here too.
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
     * Fills the dialog with a three-column grid of specialties built from the string array;
     * picking one switches the list to mode 1.
     */
    private void filterspecialty() {
        final ArrayList<mTopic> list = new ArrayList<>();

        // The fragment's own layout is reused here only to obtain a RecyclerView inside the
        // dialog; this local variable hides the field of the same name.
        dialog.setContentView(R.layout.fragment_allqaa);
        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.contactsRecyclerView);


        final String[] specialtiesList = getResources().getStringArray(R.array.specialties);
        topicsSubscribeAdapter adapter = new topicsSubscribeAdapter(getActivity(), list, true) {
            @Override
            public void OnItemClick(String s) {
                // parseInt throws NumberFormatException if the value passed by the adapter is not
                // a decimal integer.
                Filter = Integer.parseInt(s);
                if (mFirebaseAdapter != null) {
                    // Stops the mode 0 adapter's database listener before the filtered adapter
                    // takes over the view.
                    mFirebaseAdapter.cleanup();
                }
                setUpAdapter(1);
                dialog.dismiss();
            }
        };
        // The list is filled after the adapter gets it, so the adapter sees these items through
        // the same list instance; Const.iconsList needs at least as many entries as the
        // specialties array, or indexing it throws.
        for (int i = 0; i < specialtiesList.length; ++i) {
            list.add(new mTopic(i, specialtiesList[i], Const.iconsList[i]));
        }
        LinearLayoutManager dLinearLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(dLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // The cache size equals the number of specialties, so every cell can stay cached while
        // scrolling.
        recyclerView.setItemViewCacheSize(specialtiesList.length);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setAdapter(adapter);
        dialog.setTitle(getActivity().getString(R.string.choose_speciality));
        dialog.show();
    }

    /**
     * Opens the question screen for one question, passing its id and isarray false.
     */
    private void openq(QModel model) {
        Intent intent = new Intent(getActivity(), ViewQActivity.class);
        intent.putExtra("qid", model.getqid());
        intent.putExtra("isarray", false);
        startActivity(intent);
    }

    /**
     * Opens the profile screen for the given email, sending "yes" or "false" in the "privat"
     * extra; nothing starts when email is null.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each adapter is created only when its mode is first used, so each is null-checked before
        // its listeners are removed.
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
        if (mFirebaseAdapterfilterd != null) {
            mFirebaseAdapterfilterd.cleanup();
        }
        if (mFirebaseAdapter2 != null) {
            mFirebaseAdapter2.cleanup();
        }
    }
}
