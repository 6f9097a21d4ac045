/*
 * Shows the feed stored at CHTS/trend, ordered by date, in a reversed list so the last entry by
 * date is on top. Each entry's type letter picks a view type in getItemViewType;
 * onCreateViewHolder inflates the matching card layout for it, and populateViewHolder hands the
 * row to the TimeLineHelper method for that letter. Rows with an unknown or missing letter are
 * collapsed. setUpAdapter opens the shared MyProgressDialog, which later closes as rows bind or
 * data arrives. The host activity's floating button is shown when the view is created and then
 * hidden or shown with the scroll direction.
 */
package com.tallelia.tamenyapp.UI.MainFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.MyViews.MyProgressDialog;
import com.tallelia.tamenyapp.Utils.TimeLineHelper;
import com.tallelia.tamenyapp.Utils.models.Model;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

public class TimeLineFragment extends Fragment implements YouTubeThumbnailView.OnInitializedListener {

    private RecyclerView contactsRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;

    // Firebase instance variables
    private FirebaseRecyclerAdapter<Model, TimeLineHelper.CardViewHelper> mFirebaseAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private Boolean isverified;

    @Override
    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {

    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

    }

    private void initView(View view) {

        // Both fields point to the same RecyclerView; setUpAdapter works only through
        // recyclerView.
        contactsRecyclerView = (RecyclerView) view.findViewById(R.id.contactsRecyclerView);
        recyclerView = (RecyclerView) view.findViewById(R.id.contactsRecyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The button lives in the host activity. It is shown each time this view is created
        // because scrolling may have left it hidden.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.askanq);
        fab.show();


    }

    private int Filter;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tl, container, false);
        initView(view);
        // The gesture reloads nothing, since the adapter already updates rows live from its query;
        // it only stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // cancel the Visual indication of a refresh
                swipeRefreshLayout.setRefreshing(false);

            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Runs after onCreateView because setUpAdapter needs recyclerView and fab from initView.
        setUpAdapter();

    }

    private void setUpAdapter() {

        // getActivity() is null when detached, so the dialog is opened only while attached.
        // populateViewHolder closes it for each row that has a type, and onDataChanged once the
        // rows are loaded, even when there are none.
        if (isAdded()){
            MyProgressDialog.INSTANCE.startLoading( getActivity() ,true);
        }

        mLinearLayoutManager = new LinearLayoutManager(getContext());
        // Position 0 is drawn at the bottom, so the entry with the latest date, last in the
        // ascending query, shows at the top.
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);

        // hide the fab while scrolling down, show it again when scrolling up
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    fab.hide();
                } else if (dy < 0) {
                    fab.show();
                }
            }
        });

        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen cards ready without rebinding, so scrolling back does not
        // repeat TimeLineHelper's population work.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setLayoutManager(mLinearLayoutManager);



        // onCreateViewHolder below picks the layout per view type, so the card_post layout passed
        // here is not what gets inflated. An adapter of an earlier view stops listening first.
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
        // Each child of CHTS/trend becomes a Model row in ascending date order.
        mFirebaseAdapter = new FirebaseRecyclerAdapter<Model, TimeLineHelper.CardViewHelper>(
                Model.class,
                R.layout.card_post,
                TimeLineHelper.CardViewHelper.class,
                App.mFirebaseDatabaseReference().child("CHTS").child("trend").orderByChild("date")) {

            @Override
            protected void populateViewHolder(TimeLineHelper.CardViewHelper viewHolder, Model model, int position) {

                if (model.getType()!=null){
                    MyProgressDialog.INSTANCE.startLoading( getActivity() ,false);
                    // The letters here must match getItemViewType. For example, "v" gets a
                    // card_vid view (type 2) and populateVidFromBaseModel, so each populate method
                    // receives the layout it expects.
                    switch (model.getType()) {
                        case "p":
                            TimeLineHelper.populatePostFromBaseModel(viewHolder,model,position,getActivity());
                            break;
                        case "q":
                            TimeLineHelper.populateQFromBaseModel(viewHolder,model,position,getActivity());
                            break;
                        case "v":
                            TimeLineHelper.populateVidFromBaseModel(viewHolder,model,position,getActivity());
                            break;
                        case "t":
                            TimeLineHelper.populateTestFromBaseModel(viewHolder,model,position,getActivity());
                            break;
                        case "a":
                            TimeLineHelper.populateAdFromBaseModel(viewHolder,model,position,getActivity());
                            break;
                        default:
                            // An unknown letter collapses the row to zero size as well as GONE, so
                            // it takes no space in the feed.
                            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                            viewHolder.itemView.setVisibility(View.GONE);
                            param.height = 0;
                            param.width =0;
                            viewHolder.itemView.setLayoutParams(param);
                            break;
                    }
                }else {
                    RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    viewHolder.itemView.setVisibility(View.GONE);
                    param.height = 0;
                    param.width =0;
                    viewHolder.itemView.setLayoutParams(param);
                }

            }

            @Override
            protected void onDataChanged() {
                MyProgressDialog.INSTANCE.startLoading( getActivity() ,false);
            }

            @Override
            public TimeLineHelper.CardViewHelper onCreateViewHolder(ViewGroup parent, int viewType) {
                TimeLineHelper.CardViewHelper helper;

                // View types map to layouts: 0 card_qsn, 1 card_post, 2 card_vid, 3 card_test, 4
                // card_ad; any other value gets item_message.
                if (viewType == 2) {
                    View postV = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_vid, parent, false);

                    helper = new TimeLineHelper.CardViewHelper(postV);

                } else if (viewType == 1) {
                    View postV = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_post, parent, false);
                    helper = new TimeLineHelper.CardViewHelper(postV);
                }else if (viewType == 0){
                    View postV = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_qsn, parent, false);
                    helper = new TimeLineHelper.CardViewHelper(postV);
                }else if (viewType == 3) {
                    View postV = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_test, parent, false);
                    helper = new TimeLineHelper.CardViewHelper(postV);

                }else if (viewType == 4){

                    View postV = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_ad, parent, false);
                    helper = new TimeLineHelper.CardViewHelper(postV);
                }
                else {

                    View postV = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_message, parent, false);
                    helper = new TimeLineHelper.CardViewHelper(postV);
                }


                return helper;
            }

            @Override
            public int getItemViewType(int position) {

                // The row's type letter comes from the adapter's snapshot at this position.
                Model model = getItem(position);

                // The starting 0 is overwritten by every case of the switch below.
                int viewType = 0;
                // Unknown or missing types fall back to 1 and get a card_post view, which
                // populateViewHolder then collapses.
                switch (model.getType() != null ? model.getType() : "") {
                    case "p":
                        viewType = 1;
                        break;
                    case "q":
                        viewType = 0;
                        break;
                    case "v":
                        viewType = 2;
                        break;
                    case "t":
                        viewType = 3;
                        break;
                    case "a":
                        viewType = 4;
                        break;
                    default:
                        viewType = 1;
                        break;
                }

                return viewType;
            }

        };

        mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

            }

        });

        // Attaching the adapter starts the query listener, and rows then bind as the data arrives.
        recyclerView.setAdapter(mFirebaseAdapter);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only if onViewCreated ran; cleanup stops its listener on the trend
        // query.
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
    }


}
