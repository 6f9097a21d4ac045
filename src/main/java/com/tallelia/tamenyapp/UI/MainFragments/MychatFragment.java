/*
 * Lists the current user's contacts from the Firebase node USRS/DATAUSRS/<own channel>/contacts
 * and opens a chat when a row is tapped. The FirebaseRecyclerAdapter's onBindViewHolder first
 * calls unbind on the holder, then populateIt registers database listeners through the holder's
 * listen method, so unbind can remove them when the holder is rebound or recycled. Those listeners
 * fill the last-message preview, name, online text and photo. The unseen marker of each row is
 * mirrored in App.unseenchannalcount, and setcount recounts the marked rows to drive a badge in
 * the host activity. onDestroyView detaches the adapter so the rows recycle and drop their
 * listeners, and onDestroy stops the adapter's own query.
 */
package com.tallelia.tamenyapp.UI.MainFragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.ChatActivity;
import com.tallelia.tamenyapp.UI.SplashActivity;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.ChatChannelModel;
import com.tallelia.tamenyapp.Utils.models.MsgModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MychatFragment extends Fragment {

    private RecyclerView mContactsRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private FirebaseRecyclerAdapter<ChatChannelModel, ContactViewHelper> mFirebaseAdapter;
    /**
     * These two badge views belong to the host activity's layout, not to this fragment's view, and
     * setcount writes to them on every bind.
     */
    TextView notificatiocount;
    RelativeLayout notificatiocountview;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // fragment_allqaa must contain contactsRecyclerView, which setUpAdapter configures.
        View view = inflater.inflate(R.layout.fragment_allqaa, container, false);

        mContactsRecyclerView = (RecyclerView) view.findViewById(R.id.contactsRecyclerView);
        // Looked up through getActivity(), so this needs the fragment to be attached and the
        // activity layout to hold these ids.
        notificatiocountview = (RelativeLayout) getActivity().findViewById(R.id.notificatiocountview);
        notificatiocount = (TextView) getActivity().findViewById(R.id.notificatiocount);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setUpAdapter needs getContext() and the activity's views, so it runs only while the
        // fragment is attached.
        if(isAdded()){
            setUpAdapter();
        }
    }

    private void setUpAdapter() {

        // An adapter of an earlier view stops listening first.
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        // Reverse layout draws position 0 at the bottom, so the contact with the highest chatdate,
        // last in the ascending query, sits at the top.
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);
        // Each child of the contacts node becomes a ChatChannelModel row inflated from
        // item_contact, in ascending chatdate order.
        mFirebaseAdapter = new FirebaseRecyclerAdapter<ChatChannelModel, MychatFragment.ContactViewHelper>(
                ChatChannelModel.class,
                R.layout.item_contact,
                MychatFragment.ContactViewHelper.class,
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").orderByChild("chatdate")) {
        // Left empty because onBindViewHolder binds the row itself before calling super, which
        // then passes the row here.
        @Override
        protected void populateViewHolder(MychatFragment.ContactViewHelper viewHolder, ChatChannelModel model, int position) {

        }

            @Override
            public void onBindViewHolder(ContactViewHelper viewHolder, int position) {

                // A recycled holder first drops what it showed for its earlier row.
                viewHolder.unbind();
                // Recounts the badge after unbind may have just taken this holder's unseen marker
                // away.
                setcount();

                // Position 0 is the first contact in the query and is drawn lowest by the reversed
                // layout, so it gets no separator line.
                if (position == 0){
                    viewHolder.seprator.setVisibility(View.INVISIBLE);
                }else {
                    viewHolder.seprator.setVisibility(View.VISIBLE);
                }

                // Full size is set again here because a recycled holder may have been collapsed to
                // zero size for an email-less row.
                if (getItem(position).getEmail()!=null){
                    RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    viewHolder.itemView.setVisibility(View.VISIBLE);
                    param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    viewHolder.itemView.setLayoutParams(param);
                    populateIt(viewHolder,getItem(position),position);

                }else {

                    // hide entries without an email
                    RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    viewHolder.itemView.setVisibility(View.GONE);
                    // Zero width and height as well as GONE, so the collapsed row takes no space
                    // between its neighbours.
                    param.height = 0;
                    param.width =0;
                    viewHolder.itemView.setLayoutParams(param);
                }

                // Called last; super only forwards to the empty populateViewHolder, so nothing
                // overwrites the binding done above.
                super.onBindViewHolder(viewHolder, position);
            }


            @Override
            public void onBindViewHolder(ContactViewHelper holder, int position, List<Object> payloads) {
                // RecyclerView's default for the payload variant forwards to the two-argument
                // onBindViewHolder, so payload updates still run the full bind above.
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            public void onViewRecycled(ContactViewHelper holder) {
                super.onViewRecycled(holder);
                // Runs after super so the row leaving the screen drops its listeners and, if
                // marked, its share of the unseen count.
                holder.unbind();
            }
        };

        mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);


            }

        });

        // The list's own size does not depend on how many contacts the adapter holds.
        mContactsRecyclerView.setHasFixedSize(true);
        mContactsRecyclerView.setDrawingCacheEnabled(true);
        mContactsRecyclerView.setLayoutManager(mLinearLayoutManager);
        mContactsRecyclerView.setAdapter(mFirebaseAdapter);

    }

    /**
     * Binds one row. Click opens the chat. Listeners fill the last-message preview and unseen
     * marker, display name, online text and photo. Each bind registers new ValueEventListeners on
     * the holder passed in, which the holder removes before it shows another row.
     */
    private void populateIt(final ContactViewHelper viewHolder, final ChatChannelModel model, final int position){


        // The listener captures this bind's model, so a tap opens the chat of the row's current
        // email.
        viewHolder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                          openChtWith(model.getEmail());
            }
        });



        if (model.getEmail()!=null){

            // Const.Appch marks a special contact whose channel name is Const.Appch plus the own
            // channel; every other contact uses Myfun.chatChannel of both ids. openChtWith builds
            // the same two names, so the two places must stay in step.
            if (!model.getEmail().equals(Const.Appch)){

                String chatchannel = Myfun.chatChannel(model.getEmail(), App.mChannel());
                // limitToLast(1) delivers only the newest message, and onDataChange fires again
                // each time a newer one arrives.
                viewHolder.listen(App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(chatchannel).child("chat").limitToLast(1), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){

                            for (DataSnapshot ds : dataSnapshot.getChildren()){
                                MsgModel msgModel =  ds.getValue(MsgModel.class);


                                // Image, file and audio messages show a fixed string in place of
                                // their text; every other type shows its text.
                                if (msgModel.getType().equals(Const.MSG_TYPE_IMG)){
                                    viewHolder.lastmsg.setText(R.string.sent_Photo);
                                }else if (msgModel.getType().equals(Const.MSG_TYPE_fil)){
                                    viewHolder.lastmsg.setText(R.string.sent_file);
                                }else if (msgModel.getType().equals(Const.MSG_TYPE_AUD)){
                                    viewHolder.lastmsg.setText(R.string.sent_audio);                                }
                                else {
                                    viewHolder.lastmsg.setText(msgModel.getText());

                                }



                                // A message counts as unseen when it is unread and was sent by the
                                // other side. The marker changes only on a visibility switch, so
                                // each row adds at most one to App.unseenchannalcount. For
                                // example, two updates carrying unread messages raise the count by
                                // one on the first and skip on the second, because the marker is
                                // already VISIBLE.
                                if (!msgModel.isSeen() && !msgModel.getUser().equals(App.mChannel())){
                                    if (viewHolder.unseenview.getVisibility()== View.INVISIBLE){
                                        viewHolder.unseenview.setVisibility(View.VISIBLE);
                                        App.setUnseenchannalcount(App.unseenchannalcount+1);
                                        Timber.e("unseen" + String.valueOf(App.getUnseenchannalcount()));
                                        setcount();

                                    }
                                }else {
                                    // A read or own message hides the marker and takes back the
                                    // one this row added.
                                    if (viewHolder.unseenview.getVisibility()== View.VISIBLE){
                                        viewHolder.unseenview.setVisibility(View.INVISIBLE);
                                        App.setUnseenchannalcount(App.unseenchannalcount-1);
                                        Timber.e("unseen" + String.valueOf(App.getUnseenchannalcount()));
                                        setcount();
                                    }

                                }

                            }

                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            }else {
                String chatchannel =  Const.Appch +  App.mChannel();
                viewHolder.listen(App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(chatchannel).child("chat").limitToLast(1), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){

                            for (DataSnapshot ds : dataSnapshot.getChildren()){
                                MsgModel msgModel =  ds.getValue(MsgModel.class);

                                // Shows the text before the first "_@@_" with line breaks turned
                                // to spaces, so "Hello\nthere_@@_x" becomes "Hello there".
                                viewHolder.lastmsg.setText(msgModel.getText().split("_@@_")[0].replace("\n"," "));


                                if (!msgModel.isSeen() && !msgModel.getUser().equals(App.mChannel())){
                                    if (viewHolder.unseenview.getVisibility()== View.INVISIBLE){
                                        viewHolder.unseenview.setVisibility(View.VISIBLE);
                                        App.setUnseenchannalcount(App.unseenchannalcount+1);
                                        Timber.e("unseen" + String.valueOf(App.getUnseenchannalcount()));
                                        setcount();
                                    }
                                }else {
                                    if (viewHolder.unseenview.getVisibility()== View.VISIBLE){
                                        viewHolder.unseenview.setVisibility(View.INVISIBLE);
                                        App.setUnseenchannalcount(App.unseenchannalcount-1);
                                        Timber.e("unseen" + String.valueOf(App.getUnseenchannalcount()));
                                        setcount();
                                    }

                                }

                            }

                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


            }

            // Profile fields are read under the contact's email key. The cast requires displayname
            // to hold a string.
            viewHolder.listen(App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getEmail()).child("this").child("displayname"), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    viewHolder.ContactName.setText((CharSequence) dataSnapshot.getValue());

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            viewHolder.listen(App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getEmail()).child("this").child("state"), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {


                    // Only a missing state node leads to the lastOnline lookup that writes
                    // ContactOnline. An existing state leaves the text as unbind cleared it.
                    if (dataSnapshot.exists() && dataSnapshot!=null){
                        boolean online = dataSnapshot.getValue(Boolean.class);
                        if (online){
                            // A single-value read is not registered through listen, so unbind has
                            // nothing to remove; it fires once.
                            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getEmail()).child("this").child("lastOnline").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.getValue()!=null){
                                        Myfun.datediffrance(String.valueOf(dataSnapshot.getValue()));
                                    }

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });


                        }

                    }else {

                        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getEmail()).child("this").child("lastOnline").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue()!=null){
                                    viewHolder.ContactOnline.setText(Myfun.dateinterval(String.valueOf(dataSnapshot.getValue())));
                                }else {

                                    // With no lastOnline, the special Const.Appch contact shows
                                    // nothing and any other contact shows the long-absence string.
                                    if (model.getEmail().equals(Const.Appch)){
                                        viewHolder.ContactOnline.setText("");

                                    }else viewHolder.ContactOnline.setText(R.string.last_seen_long_time);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });


            viewHolder.listen(App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getEmail()).child("this").child("photourl"), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.getValue()!=null){
                        // Glide is bound to the application context, so the load is not tied to
                        // this fragment's lifecycle. Rows without photourl keep whatever image the
                        // holder last showed.
                        Glide.with(App.getAppContext()).load(dataSnapshot.getValue()).fitCenter().into(viewHolder.ContactPhoto);
                    }


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });





        }


    }

    // counts visible rows with unseen messages and updates the badge
    private void setcount() {
        // Only rows attached to the RecyclerView are walked, so contacts scrolled out of view add
        // nothing to the badge.
        int unseenCount= 0;
        for(int i = 0; i < mContactsRecyclerView.getChildCount(); i++){
            View child = mContactsRecyclerView.getChildAt(i);
            // The cast holds because this adapter only ever creates ContactViewHelper holders.
            final ContactViewHelper viewHolder = (ContactViewHelper) mContactsRecyclerView.getChildViewHolder(child);

            // The text is rewritten at each marked row, so it ends at the total: rows [marked,
            // plain, marked] show 1, then 2. The badge is hidden only by plain rows met before any
            // marked one, and with no children the loop leaves it as it was.
            if (viewHolder.unseenview.getVisibility()== View.VISIBLE){
                unseenCount++;
                notificatiocountview.setVisibility(View.VISIBLE);
                notificatiocount.setText((String.valueOf(unseenCount)));

            }else {
                if (unseenCount==0){
                    notificatiocountview.setVisibility(View.INVISIBLE);

                }
            }
        }
    }
    public void openChtWith(String email){


        // A tapped row with no email sends the user back to SplashActivity and closes the host
        // activity.
        if (email == null){
            startActivity(new Intent(getActivity(), SplashActivity.class));
            getActivity().finish();
            return;
        }

        if (!email.equals(Const.Appch)){

            String channeltoopen= Myfun.chatChannel(email, App.mChannel());

            // The chat gets the channel name built as in populateIt under "channel", and the
            // contact's email under "mChannel".
            Intent intent = new Intent(App.getAppContext(), ChatActivity.class);
            intent.putExtra("channel",channeltoopen);
            intent.putExtra("mChannel",email);
            startActivity(intent);

        }else {
            String channeltoopen=  Const.Appch +  App.mChannel();
            Intent intent = new Intent(App.getAppContext(), ChatActivity.class);
            intent.putExtra("channel",channeltoopen);
            intent.putExtra("mChannel",email);
            startActivity(intent);
        }

    }

    /**
     * FirebaseRecyclerAdapter is given this class and creates holders through its View
     * constructor, so it must stay public and static.
     */
    public static class ContactViewHelper extends RecyclerView.ViewHolder{
        public View seprator;
        public TextView ContactName;
        public TextView ContactOnline;
        public TextView lastmsg;
        public CircleImageView ContactPhoto;
        public ImageView unseenview;
         RelativeLayout card;
        // The live listeners of the row this holder shows.
        private final List<Query> refs = new ArrayList<>();
        /**
         * Kept parallel to refs: index i in both lists is one registration. listen adds to both,
         * and unbind removes them pair by pair.
         */
        private final List<ValueEventListener> listeners = new ArrayList<>();
        public ContactViewHelper(View itemView) {
            super(itemView);

            ContactName= (TextView)itemView.findViewById(R.id.conact_name);
            ContactOnline= (TextView)itemView.findViewById(R.id.contact_online);
            ContactPhoto= (CircleImageView)itemView.findViewById(R.id.conact_photo);
            seprator= itemView.findViewById(R.id.seprator);
            lastmsg =(TextView) itemView.findViewById(R.id.lastmsg);
            unseenview =(ImageView) itemView.findViewById(R.id.unseenmsgs);
            card = (RelativeLayout) itemView.findViewById(R.id.card);
        }

        void listen(Query ref, ValueEventListener listener) {
            refs.add(ref);
            // addValueEventListener returns the listener it registered, and that exact object is
            // what removeEventListener later needs.
            listeners.add(ref.addValueEventListener(listener));
        }

        /**
         * Removes the listeners of the row shown before, and takes its unseen marker, and its
         * share of App.unseenchannalcount, off this holder.
         */
        void unbind() {
            for (int i = 0; i < refs.size(); i++) refs.get(i).removeEventListener(listeners.get(i));
            refs.clear();
            listeners.clear();
            // Cleared because some bind paths never write ContactOnline, and text from the
            // previous row would otherwise remain.
            ContactOnline.setText("");
            if (unseenview.getVisibility() == View.VISIBLE) {
                unseenview.setVisibility(View.INVISIBLE);
                App.setUnseenchannalcount(App.unseenchannalcount - 1);
            }
        }

    }


    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycles the rows, so each one removes its listeners.
        mContactsRecyclerView.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the adapter's listener on the contacts query; onDestroyView only detached the
        // adapter from the list.
        mFirebaseAdapter.cleanup();
    }
}
