/*
 * Shows a list of doctors read from the Firebase Realtime Database and lets the user narrow it by
 * specialty or by city through an options-menu popup. setUpAdapter picks one of three FirebaseUI
 * adapters from its argument and the shared Filter field. The two filter dialogs set Filter before
 * calling it, so Filter must hold the chosen index first. Every row of every adapter is filled by
 * populateIt, which starts its own one-shot reads for the doctor's name, photo, city, specialties
 * and ratings, keyed by the doctor's email. The list view is found in onCreateView before
 * onViewCreated builds the first, unfiltered adapter, and onDestroy cleans up whichever adapters
 * were built.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.Utils.Adapters.topicsSubscribeAdapter;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.MyViews.MyProgressDialog;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView;
import com.tallelia.tamenyapp.Utils.models.DrModel;
import com.tallelia.tamenyapp.Utils.models.mTopic;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.database.FirebaseIndexRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FindADoctorFragment extends Fragment {

    /**
     * Text view hidden once rows bind, and shown again when a filter query comes back with no
     * doctors.
     */
    private MyTextView contactsprogressBar;
    private RecyclerView mContactsRecyclerView;
    /**
     * One Dialog, made in onCreate and reused by both filter pickers; each picker resets its
     * content with setContentView before showing it.
     */
    Dialog dialog;
    /**
     * Selected specialty id for filter 1 or city index for filter 2; setUpAdapter reads it, so the
     * pickers assign it before calling setUpAdapter.
     */
    int Filter=0;

    /**
     * Needs the layout inflated in onCreateView; setUpAdapter relies on both views being found
     * here.
     */
    private void initView(View view) {
        contactsprogressBar = view.findViewById(R.id.contactsprogressBar);
        mContactsRecyclerView = view.findViewById(R.id.contactsRecyclerView);

    }

    /**
     * mFirebaseAdapter lists all verified doctors and mFirebaseAdapterfilterd the doctors of one
     * specialty; both join keys from an index node with records under USRS/DCRS.
     */
    private FirebaseIndexRecyclerAdapter<DrModel, ContactViewHelper> mFirebaseAdapter,mFirebaseAdapterfilterd;
    /**
     * Queries USRS/DCRS directly, because the city filter is a field of each doctor record rather
     * than an index node.
     */
    private FirebaseRecyclerAdapter<DrModel, ContactViewHelper> mFirebaseAdapterfilterd2;

    private LinearLayoutManager mLinearLayoutManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so both filter methods can reuse it; it needs the activity, which is
        // attached by the time onCreate runs.
        dialog =new Dialog(getActivity());
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter, menu);

        MenuItem filter = menu.findItem(R.id.filter);
        Drawable icon = filter.getIcon();
        // mutate() gives this icon its own drawable state, so the tint does not reach other users
        // of the same resource.
        icon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        filter.setIcon(icon);

        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected;

        // Only the filter item is handled here; other items go to the superclass so the activity's
        // own items still work.
        switch (item.getItemId()) {
            case R.id.filter:
                showPopup();
                selected = true;
                break;
            default:
                selected = super.onOptionsItemSelected(item);
                break;
        }

        return selected;
    }

    public void showPopup() {
        // Anchored to the toolbar view of the filter item, looked up in the activity because menu
        // items live outside this fragment's view.
        PopupMenu popup = new PopupMenu(getActivity(), getActivity().findViewById(R.id.filter));
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.filtermenu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                boolean selected = false;
                // Returns false for any other item, so the popup does not treat it as consumed.
                switch (item.getItemId()) {
                    case R.id.bycity:
                        filtercity();
                        selected= true;
                        break;
                    case R.id.byspecialty:
                        filterspecialty();
                        selected= true;
                        break;
                }

                return selected;
            }
        });

        popup.show();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout supplies contactsprogressBar and contactsRecyclerView; filterspecialty reuses
        // the same layout inside the dialog.
        View view = inflater.inflate(R.layout.fragment_allqaa, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after initView, so the recycler view already exists; the screen starts with the
        // unfiltered list.
        setUpAdapter(0);

    }

    // 0: all verified doctors, 1: by specialty, 2: by city
    private void setUpAdapter(int filter) {
        // isAdded() guards the activity lookup; the loading call gets true here, and false later
        // once a row binds or an empty result arrives.
        if (isAdded()) {
            MyProgressDialog.INSTANCE.startLoading(getActivity(), true);
        }

        DatabaseReference verifiedDoctorsRef = App.mFirebaseDatabaseReference().child("USRS").child("VERFIED_DCTRS");
        DatabaseReference modelsRef = App.mFirebaseDatabaseReference().child("USRS").child("DCRS");
        // Each call builds a fresh layout manager and reconfigures the same recycler view before a
        // new adapter is swapped in.
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mContactsRecyclerView.setHasFixedSize(true);

        // Keeps up to 30 off-screen rows bound, so scrolling back to them does not rebind them and
        // restart populateIt's database reads.
        mContactsRecyclerView.setItemViewCacheSize(30);
        mContactsRecyclerView.setDrawingCacheEnabled(true);
        mContactsRecyclerView.setLayoutManager(mLinearLayoutManager);

if (filter==0){
    // Keys under USRS/VERFIED_DCTRS, ordered by their stored values, are each loaded from
    // USRS/DCRS/<key>; the key order sets the row order.
    mFirebaseAdapter = new FirebaseIndexRecyclerAdapter<DrModel, ContactViewHelper>(
            DrModel.class,
            R.layout.item_doc, ContactViewHelper.class, verifiedDoctorsRef.orderByValue(),
            modelsRef) {

        @Override
        protected void populateViewHolder(final ContactViewHelper viewHolder, final DrModel model, final int position) {

            // The first bound row ends the loading state and hides contactsprogressBar.
            MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
            contactsprogressBar.setVisibility(View.GONE);

            populateIt(viewHolder, model, position);

        }


    };
    mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);

        }


    });
    mContactsRecyclerView.setAdapter(mFirebaseAdapter);
}else if(filter==1){
    // One-shot check of USRS/DRS_sp/<Filter>; for example, Filter 3 reads USRS/DRS_sp/3. It only
    // toggles contactsprogressBar and the loading state, while the adapter below fills the rows
    // from the same node.
    App.mFirebaseDatabaseReference().child("USRS").child("DRS_sp").child(String.valueOf(Filter)).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
               // A node can exist with no children when it holds a plain value, so both that case
               // and a missing node count as no matching doctors.
               if (dataSnapshot.getChildrenCount()>0){
                   contactsprogressBar.setVisibility(View.GONE);

               }else{
                   contactsprogressBar.setVisibility(View.VISIBLE);
                   MyProgressDialog.INSTANCE.startLoading(getActivity(), false);

               }
            } else {
                contactsprogressBar.setVisibility(View.VISIBLE);
                MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    });
    // Specialty filter: keys under USRS/DRS_sp/<Filter>, unordered, each joined with
    // USRS/DCRS/<key>.
    mFirebaseAdapterfilterd = new FirebaseIndexRecyclerAdapter<DrModel, ContactViewHelper>(
            DrModel.class,
            R.layout.item_doc, ContactViewHelper.class, App.mFirebaseDatabaseReference().child("USRS").child("DRS_sp").child(String.valueOf(Filter)),
            modelsRef) {

        @Override
        protected void populateViewHolder(final ContactViewHelper viewHolder, final DrModel model, final int position) {
            MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
            populateIt(viewHolder, model, position);

        }


    };
    mFirebaseAdapterfilterd.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);

        }


    });
    mContactsRecyclerView.setAdapter(mFirebaseAdapterfilterd);
}else if(filter==2){
    // Same check for the city filter; equalTo gets the int Filter as a number, so stored city
    // fields must be numbers to match.
    App.mFirebaseDatabaseReference().child("USRS").child("DCRS").orderByChild("city").equalTo(Filter).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                if (dataSnapshot.getChildrenCount()>0){
                    contactsprogressBar.setVisibility(View.GONE);

                }else{
                    contactsprogressBar.setVisibility(View.VISIBLE);
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);

                }
            } else {
                contactsprogressBar.setVisibility(View.VISIBLE);
                MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    });
    // Plain adapter over the doctor records whose city field equals Filter; no index node is
    // involved, so rows come straight from the query.
    mFirebaseAdapterfilterd2 = new FirebaseRecyclerAdapter<DrModel, ContactViewHelper>(
            DrModel.class,
            R.layout.item_doc, ContactViewHelper.class, App.mFirebaseDatabaseReference().child("USRS").child("DCRS").orderByChild("city").equalTo(Filter)) {

        @Override
        protected void populateViewHolder(final ContactViewHelper viewHolder, final DrModel model, final int position) {
            MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
            populateIt(viewHolder, model, position);

        }


    };
    mFirebaseAdapterfilterd2.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);

        }


    });
    mContactsRecyclerView.setAdapter(mFirebaseAdapterfilterd2);
}

    }


    /**
     * Binds one row and makes the rating bar display-only. Unverified doctors collapse to a
     * zero-size hidden row. Verified ones with an email get a click to their profile plus four
     * one-shot reads keyed by that email, which fill the holder as they return.
     */
    private void populateIt(final ContactViewHelper viewHolder, DrModel model, int position) {

            final String mail=model.getEmail();
        // Consuming every touch, together with setIsIndicator and no focus, keeps users from
        // changing the stars in the list.
        viewHolder.drating.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        viewHolder.drating.setIsIndicator(true);
        viewHolder.drating.setFocusable(false);
        if (model.isVerified()) {
            // a recycled holder may have been collapsed for an unverified doctor
            RecyclerView.LayoutParams shown = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
            shown.width = ViewGroup.LayoutParams.MATCH_PARENT;
            shown.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewHolder.itemView.setLayoutParams(shown);
            viewHolder.itemView.setVisibility(View.VISIBLE);

            // The email is both the profile intent extra and the key under USRS/DATAUSRS and
            // USRS/DCRS; without it the row gets no click and no lookups.
            if (model.getEmail()!=null){
                viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        openProfile(mail );
                    }
                });
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getEmail()).child("this").child("displayname").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot != null) {
                        // The stored display name is cast to CharSequence, so it must be saved as
                        // a string.
                        viewHolder.ContactName.setText((CharSequence) snapshot.getValue());
                    } else {
                        viewHolder.ContactName.setText("");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getEmail()).child("this").child("photourl").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.getValue() != null) {
                        // Glide is bound to the application context, so the load is not cancelled
                        // with the fragment; SOURCE caches the fetched original image on disk.
                        Glide.with(App.getAppContext())
                                .load(snapshot.getValue())
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(viewHolder.ContactPhoto);


                    } else {
                        // With no stored photo URL, a default doctor icon replaces any image left
                        // in a recycled holder.
                        viewHolder.ContactPhoto.setImageResource(R.drawable.ic_doc);

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            App.mFirebaseDatabaseReference().child("USRS").child("DCRS").child(model.getEmail()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // isAdded() is checked because getActivity() and getResources() below need the
                    // fragment attached when this late read arrives.
                    if (snapshot.exists() && isAdded()) {
                        DrModel drModel = snapshot.getValue(DrModel.class);
                        // 999 means no city selected
                        if (drModel.getCity() != 999 && isAdded()) {
                            // City is an index into R.array.cityarray, the same array filtercity
                            // offers, so a stored city is a picker position.
                            viewHolder.dcity.setText(getActivity().getResources().getStringArray(R.array.cityarray)[drModel.getCity()]);
                        } else {
                            viewHolder.dcity.setText("");
                        }
                        if (drModel.getSpecialtyIDs() != null && !drModel.getSpecialtyIDs().trim().isEmpty()) {
                            // SpecialtyIDs is a dash-separated list of indexes into
                            // R.array.specialties. For example, "2-5" builds " A - B -". Removing
                            // the last character leaves " A - B ". An empty list shows as none; an
                            // empty or non-numeric part makes Integer.parseInt throw.
                            String[] ids = drModel.getSpecialtyIDs().split("-");
                            StringBuilder stringBuilder = new StringBuilder();
                            for (String s : ids) {

                               stringBuilder.append(" " + getResources().getStringArray(R.array.specialties)[Integer.parseInt(s.trim())] + " -");
                            }
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                            viewHolder.dspecilaity.setText(stringBuilder);
                        } else {
                            viewHolder.dspecilaity.setText("");
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            // One read per bind, like the row's other lookups: nothing stays attached to a holder
            // that is later rebound to another doctor.
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getEmail()).child("ratings").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.exists() && isAdded()) {
                        float sumarate = 0.0f;
                        // Each child of ratings is one rating, so the child count is the rater
                        // count shown in brackets.
                        int sumarater = (int) snapshot.getChildrenCount();
                       viewHolder.txtRateCount.setText("(" + sumarater + ")");

                        for (DataSnapshot child : snapshot.getChildren()
                                ) {
                            // Values parse through their string form, so both integers and
                            // decimals work, for example 4 and 4.5.
                            float f = Float.valueOf(String.valueOf(child.getValue()));
                            sumarate += f;
                        }
                        // Average of all ratings: for example, 4, 5 and 3 give 12 / 3 = 4.0, with
                        // the count shown as (3).
                        float rate=sumarate / sumarater;
                        viewHolder.drating.setRating(rate);
                        viewHolder.drating.getProgressDrawable();
                        // Layers 1 and 2 of the bar's progress drawable are tinted; layer 0 keeps
                        // its colour.
                        LayerDrawable stars = (LayerDrawable) viewHolder.drating.getProgressDrawable();
                        // getContext() is null once the fragment is detached, and this read can
                        // still arrive after that.
                        if (getContext()!=null){
                            stars.getDrawable(1).setColorFilter(getContext().getResources().getColor(R.color.myiconc22), PorterDuff.Mode.SRC_ATOP );
                            stars.getDrawable(2).setColorFilter(getContext().getResources().getColor(R.color.myiconc22), PorterDuff.Mode.SRC_ATOP);
                        }

                    } else {
                        // No ratings node, so stars and count are reset, since the holder may
                        // still show another doctor's values.
                        viewHolder.drating.setRating(0.0f);
                        viewHolder.txtRateCount.setText("(" + 0 + ")");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

        }}
        else {
            // Unverified doctors still occupy a position in the adapter, so the row is hidden and
            // given zero size instead of being removed.
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
            viewHolder.itemView.setVisibility(View.GONE);
            param.height = 0;
            param.width = 0;
            viewHolder.itemView.setLayoutParams(param);
        }
    }

    /**
     * The email reaches ProfileActivity as the scnduser extra; a null email starts nothing.
     */
    public void openProfile(String email){
        Intent intent =new Intent(App.getAppContext(),ProfileActivity.class);
        intent.putExtra("scnduser",email);
        if (email!=null){
            startActivity(intent);
        }

    }
    /**
     * Shows a three-column grid of specialties in the shared dialog; a pick stores its id in
     * Filter and rebuilds the list with filter 1.
     */
    private void filterspecialty() {
        final ArrayList<mTopic> list=new ArrayList<>();
        dialog .setContentView(R.layout.fragment_allqaa);
        RecyclerView recyclerView = (RecyclerView) dialog .findViewById(R.id.contactsRecyclerView);
        final String[] specialtiesList = getResources().getStringArray(R.array.specialties);
        topicsSubscribeAdapter adapter = new topicsSubscribeAdapter (getActivity(), list, true) {
            @Override
            public void OnItemClick(String topicid) {
                // The topic id must be numeric; it becomes the DRS_sp child that setUpAdapter(1)
                // reads.
                Filter=Integer.parseInt(topicid);
                // Detaches the unfiltered list's database listeners before another adapter
                // replaces it.
                mFirebaseAdapter.cleanup();
                 setUpAdapter(1);
                dialog.dismiss();
            }
        };
        for (int i=0;i<specialtiesList.length;i++) {
            // Const.iconsList is indexed by the same position as the specialty names, so it needs
            // at least as many entries as R.array.specialties.
            list.add(new mTopic(i,specialtiesList[i],Const.iconsList[i]));
        }
        LinearLayoutManager dLinearLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(dLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(specialtiesList .length);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setAdapter(adapter);
        dialog .setTitle(getActivity(). getString(R.string.choose_speciality));
        dialog.show();
    }





    /**
     * Reuses the dialog as a city picker whose values are indexes into R.array.cityarray; the
     * first button filters by the chosen city, the second goes back to the full list.
     */
    private void filtercity() {
        dialog.setContentView(R.layout.mystringpicker);
        Button b1 = (Button) dialog.findViewById(R.id.button1);
        final NumberPicker picker =(NumberPicker) dialog.findViewById(R.id.stringpicker1);
        // The range 0 to length-1 matches the displayed array: for example, 10 cities give values
        // 0 to 9, one displayed string per value.
        picker.setMaxValue(getActivity().getResources().getStringArray(R.array.cityarray).length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(getActivity().getResources().getStringArray(R.array.cityarray));
        // Blocking descendant focus stops the picker's text field from taking input, so cities can
        // only be chosen by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(true);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker value is the city index that setUpAdapter(2) compares against each
                // doctor's city field.
                Filter=picker.getValue();
                mFirebaseAdapter.cleanup();
                setUpAdapter(2);
                dialog.dismiss();


            }
        });
        Button b2 = (Button) dialog.findViewById(R.id.button2);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Rebuilds the verified-doctors list without changing Filter.
                setUpAdapter(0);
                dialog.dismiss();


            }
        });
        dialog.setTitle(R.string.choose_speciality);
        dialog.show();




    }





    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
        if (mFirebaseAdapterfilterd != null) {
            mFirebaseAdapterfilterd.cleanup();
        }

        if (mFirebaseAdapterfilterd2 != null) {
            mFirebaseAdapterfilterd2.cleanup();
        }
    }

    /**
     * FirebaseUI builds this holder from the class object passed to each adapter, through its
     * single View constructor, so it stays public and static.
     */
    public static class ContactViewHelper extends RecyclerView.ViewHolder {

        public TextView ContactName,dcity,dspecilaity,txtRateCount;
        public CircleImageView ContactPhoto;
        public RatingBar drating;
        public LinearLayout cardView;

        /**
         * View ids come from R.layout.item_doc, the row layout that every adapter in setUpAdapter
         * passes.
         */
        public ContactViewHelper(View itemView) {
            super(itemView);
            ContactName =  itemView.findViewById(R.id.conact_name);
            ContactPhoto = itemView.findViewById(R.id.conact_photo);
            dcity = itemView.findViewById(R.id.dcity);
            dspecilaity = itemView.findViewById(R.id.dspecialty);
            txtRateCount =   itemView.findViewById(R.id.txt_rate_count);
            drating = itemView.findViewById(R.id.drrating);
            cardView = itemView.findViewById(R.id.card_view);
        }


    }
}
