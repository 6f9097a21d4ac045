/*
 * Shows a list of topic tiles, each with a title, an image and a done mark, and lets the user
 * toggle a topic's checked state by tapping its tile. onBindViewHolder draws every tile from the
 * held list. A tap reports the position to the subclass through OnItemClick and flips that topic's
 * checked flag and its mark in place. The adapter changes the list it was given, so getItemList
 * returns the same topic objects with the user's choices.
 */
package com.tallelia.tamenyapp.Utils.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.models.mTopic;

import java.util.List;

public abstract  class DrSpAdapter extends RecyclerView.Adapter<DrSpAdapter.ViewHolders> {
    private Context context;
    private List<mTopic> itemList;

    public DrSpAdapter(Context context, List<mTopic> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    @Override
    public DrSpAdapter.ViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topic, null);
        return new DrSpAdapter.ViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(final DrSpAdapter.ViewHolders holder, final int position) {

        holder.title.setText(itemList.get(position).getTitle());
        // The value goes to setImageResource, so it must be a drawable resource id.
        holder.img.setImageResource(itemList.get(position).getPicUrl());
        // Visibility is set in both branches because holders are reused; otherwise a recycled tile
        // would keep the mark of the topic it showed before.
        if(itemList.get(position).isChecked()) holder.done.setVisibility(View.VISIBLE);
        else holder.done.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public List<mTopic> getItemList() {
        return itemList;
    }

    public abstract void OnItemClick(String key);

    public void setItemList(List<mTopic> itemList) {
        this.itemList = itemList;
    }

    public class ViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView img,done;
        private TextView title;

        public ViewHolders(View itemView) {
            super(itemView);

            initView(itemView);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // The subclass is called before the toggle, so inside OnItemClick the topic still has
            // its old checked state.
            DrSpAdapter.this.OnItemClick(String.valueOf(getPosition()));
            if(itemList.get(getPosition()).isChecked()){
                itemList.get(getPosition()).setChecked(false);
                done.setVisibility(View.GONE);
            }
            else{
                itemList.get(getPosition()).setChecked(true);
                done.setVisibility(View.VISIBLE);
            }

        }



        private void initView(View view){
            img = view.findViewById(R.id.img);
            done = view.findViewById(R.id.done);
            title = view.findViewById(R.id.title);
        }



    }


}
