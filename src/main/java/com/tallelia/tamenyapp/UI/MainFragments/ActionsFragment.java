/*
 * Builds the main actions screen: a list of shortcut rows that open other screens, topped by a
 * header whose content depends on whether the stored user is a doctor. onCreateView inflates the
 * list and the header, binds their views and fills the row list. onViewCreated then wires the
 * header and attaches the adapter. For doctors it keeps two Firebase value listeners alive, one on
 * the global Meta/PBLCQ counter and one on this user's special-question node, and onDestroyView
 * removes both. Each row opens the screen chosen by its position in the adapter's switch, so the
 * list order and that switch must stay in step.
 */
package com.tallelia.tamenyapp.UI.MainFragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.TamenyPrefs;
import com.tallelia.tamenyapp.UI.EActivity.FindADrActivity;
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.UI.EActivity.QsActivity;
import com.tallelia.tamenyapp.UI.EActivity.TimeLineHolderActivity;
import com.tallelia.tamenyapp.UI.ExploreActivity;
import com.tallelia.tamenyapp.UI.TopicsActivity;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextViewsmall;
import com.tallelia.tamenyapp.Utils.VoidFun;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ActionsFragment extends Fragment {

    /**
     * The header is a separate inflated layout, attached to the ListView in onViewCreated rather
     * than placed in the fragment layout.
     */
    private View view, headerView;

    private ListView actionsList;
    private mAdapter adabter;
    /**
     * Kept on the fragment instance and handed to the adapter, so it outlives each view.
     */
    private ArrayList<mAction> list = new ArrayList<>();

    private LinearLayout tags;
    private RelativeLayout header,special_q_header;
    private MyTextView headerTxt, headerTxt2;
    // The doctor's two live counters, removed when the view goes.
    private DatabaseReference pblcqRef, specialQRef;
    private ValueEventListener pblcqListener, specialQListener;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The header layout is inflated with no parent, so it only becomes part of the screen when
        // addHeaderView runs later.
        view = inflater.inflate(R.layout.fragment_acttions, container, false);
        headerView = inflater.inflate(R.layout.actions_header, null);

        // Must run before onViewCreated, which writes to header, headerTxt, headerTxt2 and
        // special_q_header through these references.
        initView(view, headerView);

        // The row order here fixes which activity each row opens. The patient list adds a pending
        // entry at index 6, and the doctor list stops at index 5. The rows of an earlier view go
        // first.
        list.clear();
        // Reads the doctor flag from the stored user. onViewCreated re-reads the same flag, and
        // the two branches must agree so the header matches the rows.
        if (TamenyPrefs.get(getActivity()).getUser().getDoctor()) {

            list.add(new mAction(getString(R.string.profile), getString(R.string.profile_discrib), R.drawable.ic_profile));
            list.add(new mAction(getString(R.string.explore), getString(R.string.explore_discrib), R.drawable.ic_explore));
            list.add(new mAction(getString(R.string.bookmarks), getString(R.string.bookmarks_discrib), R.drawable.ic_bookmarks));
            list.add(new mAction(getString(R.string.topics), getString(R.string.topics_discrib), R.drawable.ic_topics));
            list.add(new mAction(getString(R.string.my_q), getString(R.string.my_q_discrib), R.drawable.ic_q));
            list.add(new mAction(getString(R.string.find_a_doc), getString(R.string.find_doc_discrib), R.drawable.ic_find_doctor));


        } else {

            list.add(new mAction(getString(R.string.profile), getString(R.string.profile_discrib), R.drawable.ic_profile));
            list.add(new mAction(getString(R.string.explore), getString(R.string.explore_discrib), R.drawable.ic_explore));
            list.add(new mAction(getString(R.string.bookmarks), getString(R.string.bookmarks_discrib), R.drawable.ic_bookmarks));
            list.add(new mAction(getString(R.string.topics), getString(R.string.topics_discrib), R.drawable.ic_topics));
            list.add(new mAction(getString(R.string.my_q), getString(R.string.my_q_discrib), R.drawable.ic_q));
            list.add(new mAction(getString(R.string.find_a_doc), getString(R.string.find_doc_discrib), R.drawable.ic_find_doctor));
            list.add(new mAction(getString(R.string.pending_q), getString(R.string.pending_q_discrib), R.drawable.ic_pending));


        }


        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (TamenyPrefs.get(getActivity()).getUser().getDoctor()) {

            // Stays attached until the view is destroyed, so it runs again on every change to the
            // stored counter, including the write made below when the counter is missing.
            pblcqRef = App.mFirebaseDatabaseReference().child("Meta").child("PBLCQ");
            // Both fields are set only in this doctor branch. That lets onDestroyView test just
            // pblcqListener before removing both listeners.
            pblcqListener = pblcqRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {

                        // The callback can arrive after the fragment is detached. In that case
                        // getActivity() would be null and the text lookup would fail.
                        if (isAdded())
                            headerTxt.setText(dataSnapshot.getValue(Long.class) + " "+getActivity().getResources().getText(R.string.doctor_header_answer)+"");


                    // This one-time read of USRS/VERFIED_DCTRS under the user's channel key
                    // repeats on every counter change and replaces the header's click listener
                    // each time. Either outcome of the lookup makes the header open QsActivity
                    // with dis set to unans.
                    App.mFirebaseDatabaseReference().child("USRS").child("VERFIED_DCTRS").child(App.mChannel()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot verifiedDoctor) {

                            if (verifiedDoctor.exists()) {

                                header.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent intent = new Intent(getActivity(), QsActivity.class);
                                        intent.putExtra("dis", "unans");
                                        startActivity(intent);
                                    }
                                });

                            } else {
                                header.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent intent = new Intent(getActivity(), QsActivity.class);
                                        intent.putExtra("dis", "unans");
                                        startActivity(intent);

                                    }
                                });

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {

                    // no counter stored yet: initialise it from the public questions count
                    App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQ").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // This writes the count back to Meta/PBLCQ through the snapshot's own
                            // reference. For example, 12 children under CHTS/PBLCQ store 12, and
                            // the header then reads "12 " followed by the doctor_header_answer
                            // text.
                            dataSnapshot.getRef().setValue(snapshot.getChildrenCount());

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                }
            }

            @Override
            public void onCancelled (DatabaseError databaseError){

            }
        })
        ;

            // Points at the doctor's own node under CHTS/DRS_SPECIAL_Q, keyed by App.mChannel().
            specialQRef = App.mFirebaseDatabaseReference().child("CHTS").child("DRS_SPECIAL_Q").child(App.mChannel());
            specialQListener = specialQRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // The box is shown on the first data event, so it stays in its layout state
                    // until Firebase answers.
                    special_q_header.setVisibility(View.VISIBLE);

                    if (snapshot.exists()) {
                        // The count is the number of direct children. For example, three child
                        // entries show "3 new Questions for you", and a missing node falls to the
                        // else branch with 0.
                        headerTxt2.setText(snapshot.getChildrenCount() + " new Questions for you");
                    } else {
                        headerTxt2.setText("0 new Questions for you");

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Tapping the special-question box opens the same question screen as the header, but
            // filtered with dis set to Special.
            special_q_header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startActivity(new Intent(getActivity(), QsActivity.class).putExtra("dis", "Special"));

                }
            });

        } else {


            // Patients see a fixed header text. It does not depend on any database value, so no
            // listener is registered on this path.
            headerTxt.setText(getActivity().getResources().getText(R.string.patient_header));

            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The header tap is handed to VoidFun.ask with the current activity.
                    VoidFun.ask(getActivity());

                }
            });
            // Hidden for patients, since only the doctor path fills headerTxt2.
            special_q_header.setVisibility(View.GONE);

        }


        // The adapter is backed by the same list object filled in onCreateView, so row positions
        // follow that list's order.
        adabter = new mAdapter(getActivity(), R.layout.item_actions, list);

        // The header is added before setAdapter. Older Android versions reject addHeaderView once
        // an adapter is set.
        actionsList.addHeaderView(headerView);
        actionsList.setAdapter(adabter);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // For patients the listener and ref fields stay null, and this check skips removal.
        // Without removal in the doctor case, the callbacks would keep firing and touching views
        // of a destroyed layout.
        if (pblcqListener != null) {
            pblcqRef.removeEventListener(pblcqListener);
            specialQRef.removeEventListener(specialQListener);
        }
    }


    /**
     * Finds the list in the fragment layout and every header widget in the separately inflated
     * header layout.
     */
    private void initView(View view, View headerView) {
        actionsList = (ListView) view.findViewById(R.id.actions_list);


        tags = (LinearLayout) headerView.findViewById(R.id.tags);
        header = (RelativeLayout) headerView.findViewById(R.id.header);
        headerTxt = (MyTextView) headerView.findViewById(R.id.header_txt);
        headerTxt2 = (MyTextView) headerView.findViewById(R.id.header_txt2);
        special_q_header = (RelativeLayout) headerView.findViewById(R.id.special_q_header);

    }


    /**
     * Renders each mAction row and gives it the click behaviour that belongs to its position.
     */
    public class mAdapter extends ArrayAdapter<mAction> {

        private ImageView icon;
        private MyTextView title;
        private MyTextViewsmall description;

        public mAdapter(Context context, int resource) {
            super(context, resource);
        }

        public mAdapter(Context context, int resource, List<mAction> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {


            // Recycled views are reused as they are. The switch below therefore sets a fresh click
            // listener on every call, replacing whatever the view held for its earlier position.
            View itemView = (convertView == null) ? LayoutInflater.from(getContext())
                    .inflate(R.layout.item_actions, parent, false) : convertView;

            // The cases follow the row order built in onCreateView: profile, explore, bookmarks,
            // topics, my questions, find a doctor, then pending. The doctor list has only six
            // rows, so case 6 is reached only on the patient list.
            switch (position) {
                case 0:
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent1 = new Intent(getActivity(), ProfileActivity.class);
                            // Passes the same channel key used for this user's Firebase nodes
                            // under the scnduser extra.
                            intent1.putExtra("scnduser", App.mChannel());
                            startActivity(intent1);


                        }
                    });
                    break;

                case 1:
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), ExploreActivity.class));
                        }
                    });
                    break;

                case 2:
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent1 = new Intent(getActivity(), TimeLineHolderActivity.class);
                            // Bookmarks reuse the timeline screen, selected by dis set to
                            // bookmarks.
                            intent1.putExtra("dis", "bookmarks");
                            startActivity(intent1);
                        }
                    });
                    break;
                case 3:
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), TopicsActivity.class));

                        }
                    });
                    break;

                case 4:
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent1 = new Intent(getActivity(), QsActivity.class);
                            // My questions reuse the question screen with dis set to mine, as the
                            // header uses unans and Special.
                            intent1.putExtra("dis", "mine");
                            startActivity(intent1);
                        }
                    });
                    break;

                case 5:
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent1 = new Intent(getActivity(), FindADrActivity.class);
                            startActivity(intent1);


                        }
                    });
                    break;


                case 6:
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The pending row opens only while the global Const.isAdoc flag is
                            // false. Otherwise the tap does nothing.
                            if (!Const.isAdoc) {
                                Intent intent1 = new Intent(getActivity(), QsActivity.class);
                                intent1.putExtra("dis", "pend");
                                startActivity(intent1);
                            }

                        }
                    });
                    break;

            }


            // Reads the row's data from the backing list. Position is within the adapter's count,
            // so it never reaches the header.
            mAction current = this.getItem(position);


            // The widgets are looked up again on each call, so the adapter fields hold only the
            // last row bound.
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (MyTextView) itemView.findViewById(R.id.title);

            description = (MyTextViewsmall) itemView.findViewById(R.id.description);

            icon.setImageResource(current.getTheIcon());
            title.setText(current.getTheTitle());
            description.setText(current.getDesc());


            return itemView;
        }
    }

    /**
     * Plain holder for one row: a title, a description and a drawable resource id for its icon.
     */
    class mAction {
        private String theTitle , desc;
        private int theIcon;

        public mAction(String theTitle, String discription, int theIcon) {
            this.theTitle = theTitle;
            this.desc = discription;
            this.theIcon = theIcon;
        }

        public String getTheTitle() {
            return theTitle;
        }

        public void setTheTitle(String theTitle) {
            this.theTitle = theTitle;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public int getTheIcon() {
            return theIcon;
        }

        public void setTheIcon(int theIcon) {
            this.theIcon = theIcon;
        }
    }
}
