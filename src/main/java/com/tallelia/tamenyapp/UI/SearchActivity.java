/*
 * Searches questions by text. Each query builds a FirebaseUI adapter over the whole CHTS/PBLCQA
 * node, and while rows are bound, only questions whose lowercased text contains the lowercased
 * query are shown; the rest collapse to zero size. A search starts from the keyboard's done action
 * or the search button. Both trim the input, ignore empty text, clear the matched ids, start the
 * progress bar and call setadapter. qs gathers the ids of matching rows as they are bound, and
 * openq passes that list to ViewQActivity.
 */
package com.tallelia.tamenyapp.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.EActivity.ViewQActivity;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.TimeLineHelper;
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity {

    private LinearLayout activitySearch;
    private EditText searchtext;
    private ImageView searchbutton;
    /**
     * Search progress indicator; it is started when a query begins and stopped by the first bound
     * row.
     */
    private SmoothProgressBar uploadphotopb;
    private RecyclerView contactsRecyclerView;
    /**
     * Found in onCreate and used by setadapter; contactsRecyclerView from initView refers to the
     * same view id.
     */
    private RecyclerView mContactsRecyclerView;

    private LinearLayoutManager mLinearLayoutManager;

    private FirebaseRecyclerAdapter<QModel, TimeLineHelper.CardViewHelper> mFirebaseAdapter;
    /**
     * Holds a colour resource id rather than a colour value; it is resolved with
     * getResources().getColor when applied.
     */
    int maincolor;
    /**
     * Ids of matched questions in the order their rows were bound, so rows never bound are absent.
     */
    List<String> qs = new ArrayList<>();
    private void initView() {
        activitySearch = (LinearLayout) findViewById(R.id.activity_search);
        searchtext = (EditText) findViewById(R.id.searchtext);
        searchbutton = (ImageView) findViewById(R.id.searchbutton);
        uploadphotopb = (SmoothProgressBar) findViewById(R.id.uploadpicpb);
        contactsRecyclerView = (RecyclerView) findViewById(R.id.contactsRecyclerView);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be chosen before setContentView so the layout inflates with it; the
        // preference is also copied into the shared Const.Darktheme.
        Const.Darktheme = getSharedPreferences("Tameny", MODE_PRIVATE).getBoolean("Darktheme", false);
        if (Const.Darktheme) {
            setTheme(R.style.Holo_NoActionBar);
            maincolor = R.color.mytoolbarcolord;
        } else {
            setTheme(R.style.AppTheme_NoActionBar);
            maincolor = R.color.mytoolbarcolor;

        }
        setContentView(R.layout.activity_search);
        mContactsRecyclerView = (RecyclerView)findViewById(R.id.contactsRecyclerView);
        final EditText searchedittext = (EditText) this.findViewById(R.id.searchtext);
        searchedittext.setBackgroundColor(getResources().getColor(maincolor));
        searchedittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action runs a search and is consumed; other editor actions return
                // false so the system handles them.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String searchstrg = searchedittext.getText().toString().trim();
                    if (searchstrg.length() > 0) {
                        qs.clear();
                        uploadphotopb.setVisibility(View.VISIBLE);
                        uploadphotopb.progressiveStart();
                        // Both sides are lowercased, so matching ignores case; for example "Heart"
                        // finds a question containing "heart".
                        setadapter(searchstrg.toLowerCase());
                    }
                    return true;
                }
                return false;
            }
        });
        final ImageView search = (ImageView) this.findViewById(R.id.searchbutton);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchstrg = searchedittext.getText().toString().trim();
                if (searchstrg.length() > 0) {
                    qs.clear();
                    uploadphotopb.setVisibility(View.VISIBLE);
                    uploadphotopb.progressiveStart();
                    setadapter(searchstrg.toLowerCase());
                }

            }
        });
        // Runs after the listeners are set, which still works because they touch uploadphotopb
        // only on user input, after onCreate returns.
        initView();
    }

    private void setadapter(final String query) {
        // A fresh layout manager is used per query. Reverse layout with stackFromEnd places the
        // adapter's last item at the top and starts the list there.
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);

        // A new adapter is built over the whole node for each query; the query is
        // captured by this instance. The previous one stops listening first.
        if (mFirebaseAdapter != null)
            mFirebaseAdapter.cleanup();
        mFirebaseAdapter = new FirebaseRecyclerAdapter<QModel, TimeLineHelper.CardViewHelper>(QModel.class, R.layout.card_qsn, TimeLineHelper.CardViewHelper.class, App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQA")) {
            @Override
            protected void populateViewHolder(final TimeLineHelper.CardViewHelper viewHolder, QModel model, int position) {
                // The bar stops on the first bound row, matching or not. If the node has no
                // children, no row binds and the bar keeps running.
                uploadphotopb.setVisibility(View.GONE);
                uploadphotopb.progressiveStop();


                // Non-matching questions are collapsed so only matches are shown
                if (model.getqid() != null && model.getQsnTxt() != null) {
                    if(model.getQsnTxt().toLowerCase().contains(query)) {
                        qs.add(model.getqid());
                        // A recycled row may have been hidden for another question: shown again,
                        // at the layout's size.
                        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                        viewHolder.itemView.setVisibility(View.VISIBLE);
                        param.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                        param.width = RecyclerView.LayoutParams.MATCH_PARENT;
                        viewHolder.itemView.setLayoutParams(param);
                        TimeLineHelper.populateQ(viewHolder, model, position,SearchActivity.this);
                    }else {
                        // GONE alone would leave the row's layout space in place, so width and
                        // height are also set to zero.
                        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                        viewHolder.itemView.setVisibility(View.GONE);
                        param.height = 0;
                        param.width = 0;
                        viewHolder.itemView.setLayoutParams(param);
                    }
                }else {
                    // A question missing its id or its text is treated as a non-match.
                    RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    viewHolder.itemView.setVisibility(View.GONE);
                    param.height = 0;
                    param.width = 0;
                    viewHolder.itemView.setLayoutParams(param);
                }
            }
        };
        mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
            }
        });

        mContactsRecyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen rows without rebinding them.
        mContactsRecyclerView.setItemViewCacheSize(20);
        mContactsRecyclerView.setDrawingCacheEnabled(true);
        mContactsRecyclerView.setLayoutManager(mLinearLayoutManager);
        mContactsRecyclerView.setAdapter(mFirebaseAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the current adapter's database listening when the screen goes away.
        if (mFirebaseAdapter != null)
            mFirebaseAdapter.cleanup();
    }



    /**
     * Sends the matched ids as "qarray", the chosen id as "search" and its position as
     * "qposition", with "isarray" true, so ViewQActivity receives the list alongside the chosen
     * question.
     */
    private void openq(QModel questionsClass, String qid, int position) {
        Bundle mAppData = new Bundle();
        String[] array = qs.toArray(new String[qs.size()]);
        mAppData.putStringArray("qarray", array);
        mAppData.putString("search", qid);
        mAppData.putInt("qposition", position);
        mAppData.putBoolean("isarray", true);
        final Intent newActivity = new Intent(SearchActivity.this, ViewQActivity.class);
        newActivity.putExtras(mAppData);
        startActivity(newActivity);
    }


    public static class QViewHelper extends RecyclerView.ViewHolder {
        public TextView qtxt;
        public TextView qspecialty;
        public ImageView morebu, qimgview;

        /**
         * Looks up the text and image views of a question row by their ids in the row layout.
         */
        public QViewHelper(View itemView) {
            super(itemView);
            qtxt = (TextView) itemView.findViewById(R.id.qtxt);
            qspecialty = (TextView) itemView.findViewById(R.id.qspecialty);
            morebu = (ImageView) itemView.findViewById(R.id.more);
            qimgview = (ImageView) itemView.findViewById(R.id.qimgview);
        }

    }
}
