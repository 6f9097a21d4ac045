/*
 * Shows topic tiles with a title, an image and a done mark, where the mark comes from the database
 * rather than from each topic's own checked flag. In filter mode the mark is always hidden and no
 * database work happens. Otherwise each bind points the holder at the current channel's stored
 * topic for that position and keeps a live listener on it. The holder remembers its reference and
 * listener so that the next bind, or onViewRecycled, can detach them. A tap only passes the
 * position as a string to the subclass.
 */
package com.tallelia.tamenyapp.Utils.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.models.mTopic;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

public abstract  class topicsSubscribeAdapter extends RecyclerView.Adapter<topicsSubscribeAdapter.ViewHolders> {
    private Context context;
    private List<mTopic> itemList;
    /**
     * This is fixed at construction, so in filter mode no holder ever gets a listener and nothing
     * needs detaching.
     */
    private boolean isFilter;
    public topicsSubscribeAdapter(Context context, List<mTopic> itemList,boolean isFilter) {
        this.context = context;
        this.itemList = itemList;
        this.isFilter = isFilter;
    }

    @Override
    public topicsSubscribeAdapter.ViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topic, null);
        return new topicsSubscribeAdapter.ViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(final topicsSubscribeAdapter.ViewHolders holder, final int position) {

        holder.title.setText(itemList.get(position).getTitle());
        holder.img.setImageResource(itemList.get(position).getPicUrl());

        if(isFilter)holder.done.setVisibility(View.GONE);
        else{
            // The adapter position is the key under "Topics", so the list order must match the
            // keys stored there. This listener stays attached after the bind and keeps updating
            // the holder it captured, until the holder is bound again or recycled.
            if (holder.listener != null) holder.ref.removeEventListener(holder.listener);
            // The path is built again on every bind from App.mChannel(), so a holder bound after
            // the channel changes listens under the new channel.
            holder.ref = App.mFirebaseDatabaseReference().child("USRS")
                    .child("DATAUSRS").child(App.mChannel()).child("Topics").child(String.valueOf(position));
            holder.listener = holder.ref.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // Only presence counts: any stored value, whatever it is, shows the
                            // mark, and a missing node hides it.
                            if(dataSnapshot.exists()) holder.done.setVisibility(View.VISIBLE);
                            else holder.done.setVisibility(View.GONE);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
        }
    }

    @Override
    public void onViewRecycled(topicsSubscribeAdapter.ViewHolders holder) {
        // A tile put aside stops listening; it listens again when it is bound.
        if (holder.listener != null) holder.ref.removeEventListener(holder.listener);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }


    public abstract void OnItemClick(String key);


    public class ViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView img,done;
        private TextView title;
        /**
         * ref and listener are set together in onBindViewHolder, so a non-null listener always has
         * the ref it was added to.
         */
        private DatabaseReference ref;
        private ValueEventListener listener;

        public ViewHolders(View itemView) {
            super(itemView);

            initView(itemView);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // Nothing is toggled here; the mark changes only when the stored node appears or
            // disappears.
            topicsSubscribeAdapter.this.OnItemClick(String.valueOf(getPosition()));

        }

        private void initView(View view){
            img = view.findViewById(R.id.img);
            done = view.findViewById(R.id.done);
            title = view.findViewById(R.id.title);
        }



    }


}
