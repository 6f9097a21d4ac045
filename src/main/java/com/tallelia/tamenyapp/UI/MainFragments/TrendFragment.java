/*
 * Shows the CHTS/trend entries from the Firebase database in a RecyclerView, with four buttons
 * that switch between every entry and only those of type q, p or v. onCreateView inflates the
 * layout, binds the views through initView and gives all four buttons the theme's unselected
 * background; onViewCreated then wires the buttons and loads filter 0. Each click rebuilds the
 * list through setUpAdapter, which first stops every existing adapter with cleanAdapters, and
 * onDestroy stops them again. The fab comes from the host activity, and scrolling hides or shows
 * it together with the tags bar.
 */
package com.tallelia.tamenyapp.UI.MainFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.MyViews.MyProgressDialog;
import com.tallelia.tamenyapp.Utils.TimeLineHelper;
import com.tallelia.tamenyapp.Utils.TimeLineHelper.CardViewHelper;
import com.tallelia.tamenyapp.Utils.models.Model;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

public class TrendFragment extends Fragment implements YouTubeThumbnailView.OnInitializedListener {

    /**
     * Both RecyclerView fields are bound to the same R.id.contactsRecyclerView view in initView;
     * setUpAdapter configures and fills it only through recyclerView.
     */
    private RecyclerView contactsRecyclerView;
    private RecyclerView recyclerView;
    // Firebase instance variables
    private FirebaseRecyclerAdapter<Model,
            CardViewHelper>
            mFirebaseAdapter, mFirebaseAdapterV, mFirebaseAdapterQ, mFirebaseAdapterP;
    /**
     * Replaced with a new instance on every setUpAdapter call and handed to recyclerView there, so
     * no instance is reused across filter switches.
     */
    private LinearLayoutManager mLinearLayoutManager;
    private Button all, questions, vids, posts;
    private FloatingActionButton fab;
    private LinearLayout tags;
    /**
     * Drawable id for an unselected filter button, chosen from the theme in onCreateView before
     * onViewCreated installs the click listeners that read it.
     */
    private int mdrawble;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trend, container, false);
        initView(view);
        // Dark theme gives unselected buttons stroke5, otherwise stroke3; the selected button
        // always gets stroke4 in the click listeners.
        if (Const.Darktheme){
            mdrawble = R.drawable.stroke5;
        } else {
            mdrawble = R.drawable.stroke3;
        }
        // All four buttons start with the unselected drawable, so none is marked as selected until
        // one is clicked, although filter 0 is what onViewCreated loads.
        all.setBackground(getActivity().getResources().getDrawable(mdrawble));
        questions.setBackground(getActivity().getResources().getDrawable(mdrawble));
        posts.setBackground(getActivity().getResources().getDrawable(mdrawble));
        vids.setBackground(getActivity().getResources().getDrawable(mdrawble));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupFilter();
        setUpAdapter(0);
    }

    private Boolean isverified;
    private Boolean myPrefs;

    /**
     * Must run before anything touches the buttons, tags or recyclerView; onCreateView calls it
     * first, so the fields are set before onViewCreated runs setupFilter and setUpAdapter.
     */
    private void initView(View view) {
        contactsRecyclerView = (RecyclerView) view.findViewById(R.id.contactsRecyclerView);
        recyclerView = (RecyclerView) view.findViewById(R.id.contactsRecyclerView);
        tags = (LinearLayout)view.findViewById(R.id.tags);
        // The fab belongs to the host activity's layout, not this fragment's view. The activity
        // must contain R.id.askanq, or show() fails here.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.askanq);
        fab.show();
        all = (Button)view.findViewById(R.id.all);
        vids = (Button)view.findViewById(R.id.vids);
        questions = (Button)view.findViewById(R.id.questions);
        posts = (Button)view.findViewById(R.id.posts);
    }


    /**
     * Buttons map to filters as all 0, questions 1, posts 2, vids 3. Each listener reloads the
     * list with its filter, then sets stroke4 on itself and mdrawble on the other three, so after
     * any click exactly one button is highlighted.
     */
    private void setupFilter(){

        // getActivity() is used inside each listener, so a click is expected only while the
        // fragment is attached to its activity.
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpAdapter(0);
                all.setBackground(getActivity().getResources().getDrawable(R.drawable.stroke4));


                questions.setBackground(getActivity().getResources().getDrawable(mdrawble));

                posts.setBackground(getActivity().getResources().getDrawable(mdrawble));

                vids.setBackground(getActivity().getResources().getDrawable(mdrawble));
            }
        });
        questions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpAdapter(1);
                all.setBackground(getActivity().getResources().getDrawable(mdrawble));


                questions.setBackground(getActivity().getResources().getDrawable(R.drawable.stroke4));

                posts.setBackground(getActivity().getResources().getDrawable(mdrawble));

                vids.setBackground(getActivity().getResources().getDrawable(mdrawble));
            }
        });
        posts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpAdapter(2);
                all.setBackground(getActivity().getResources().getDrawable(mdrawble));


                questions.setBackground(getActivity().getResources().getDrawable(mdrawble));

                posts.setBackground(getActivity().getResources().getDrawable(R.drawable.stroke4));

                vids.setBackground(getActivity().getResources().getDrawable(mdrawble));
            }
        });
        vids.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpAdapter(3);
                all.setBackground(getActivity().getResources().getDrawable(mdrawble));


                questions.setBackground(getActivity().getResources().getDrawable(mdrawble));

                posts.setBackground(getActivity().getResources().getDrawable(mdrawble));

                vids.setBackground(getActivity().getResources().getDrawable(R.drawable.stroke4));
            }
        });

    }

    private int Filter;

    /**
     * Filter 1, 2 and 3 query CHTS/trend for rows whose "type" equals "q", "p" or "v". Any other
     * value, 0 included, shows every row ordered by "order". The loading dialog is opened with
     * true only while the fragment is added; each bound row calls it again with false, and so
     * does onDataChanged once the query's rows are loaded, even when there are none.
     */
    private void setUpAdapter(int filter) {


        if (isAdded()) {

            MyProgressDialog.INSTANCE.startLoading(getActivity(), true);
        }
        // A LayoutManager serves one RecyclerView at a time; the new one replaces the previous
        // manager through setLayoutManager below.
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        // Another listener is added on every setUpAdapter call. dy above zero means the content
        // moved up (user scrolled down), which hides the tags bar and fab; dy below zero shows
        // them; a zero dy, as in a layout pass, leaves both as they are.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    tags.setVisibility(View.GONE);
                    fab.hide();
                } else if (dy < 0) {
                    tags.setVisibility(View.VISIBLE);
                    fab.show();
                }
            }
        });


        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
        // itself, so inserts and removals skip a full layout of the parent.
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 scrolled-off rows bound in a cache, so scrolling back to them does not
        // call populateViewHolder again.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // Every branch calls cleanAdapters before building its adapter, so the previous query's
        // listener is stopped before the new one starts filling the same RecyclerView.
        if (filter == 1) {
            cleanAdapters();



            // This adapter does not override onCreateViewHolder, so every row is inflated from
            // card_qsn, the layout given to the constructor.
            mFirebaseAdapterQ = new FirebaseRecyclerAdapter<Model,
                    CardViewHelper>(
                    Model.class,
                    R.layout.card_qsn,
                    CardViewHelper.class,
                    App.mFirebaseDatabaseReference()
                            .child("CHTS")
                            .child("trend")
                            .orderByChild("type")
                            .equalTo("q")) {


                @Override
                protected void populateViewHolder(CardViewHelper viewHolder,
                                                  Model model, int position) {

                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                    // The query already restricts rows to type "q"; any other row is collapsed
                    // rather than drawn into a question card.
                    if (model.getType().equals("q")) {
                        TimeLineHelper.populateQFromBaseModel(viewHolder, model, position, getActivity());
                    } else {
                        // Setting GONE alone would leave the row's layout params in place; zeroing
                        // height and width as well makes the row take no space in the list.
                        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                        viewHolder.itemView.setVisibility(View.GONE);
                        param.height = 0;
                        param.width = 0;
                        viewHolder.itemView.setLayoutParams(param);
                    }
                }

                @Override
                protected void onDataChanged() {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                }

            };


            mFirebaseAdapterQ.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);

                }
            });
            recyclerView.setAdapter(mFirebaseAdapterQ);


        }else if (filter == 2) {
            cleanAdapters();



            // Same pattern as the questions branch, with card_post, type "p" and
            // populatePostFromBaseModel.
            mFirebaseAdapterP = new FirebaseRecyclerAdapter<Model,
                    CardViewHelper>(
                    Model.class,
                    R.layout.card_post,
                    CardViewHelper.class,
                    App.mFirebaseDatabaseReference()
                            .child("CHTS")
                            .child("trend")
                            .orderByChild("type")
                            .equalTo("p")) {


                @Override
                protected void populateViewHolder(CardViewHelper viewHolder,
                                                  Model model, int position) {

                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                    // Rows of any type other than "p" get the zero-size GONE treatment instead of
                    // a post card.
                    if (model.getType().equals("p")) {
                        TimeLineHelper.populatePostFromBaseModel(viewHolder, model, position, getActivity());
                    } else {
                        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                        viewHolder.itemView.setVisibility(View.GONE);
                        param.height = 0;
                        param.width = 0;
                        viewHolder.itemView.setLayoutParams(param);
                    }
                }

                @Override
                protected void onDataChanged() {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                }

            };

            mFirebaseAdapterP.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);

                }
            });
            recyclerView.setAdapter(mFirebaseAdapterP);



        }else if (filter == 3) {
            cleanAdapters();




            // Same pattern as the questions branch, with card_vid, type "v" and
            // populateVidFromBaseModel.
            mFirebaseAdapterV = new FirebaseRecyclerAdapter<Model,
                    CardViewHelper>(
                    Model.class,
                    R.layout.card_vid,
                    CardViewHelper.class,
                    App.mFirebaseDatabaseReference()
                            .child("CHTS")
                            .child("trend")
                            .orderByChild("type")
                            .equalTo("v")) {


                @Override
                protected void populateViewHolder(CardViewHelper viewHolder,
                                                  Model model, int position) {

                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                    // Rows of any type other than "v" get the zero-size GONE treatment instead of
                    // a video card.
                    if (model.getType().equals("v")) {
                        TimeLineHelper.populateVidFromBaseModel(viewHolder, model, position, getActivity());
                    } else {
                        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                        viewHolder.itemView.setVisibility(View.GONE);
                        param.height = 0;
                        param.width = 0;
                        viewHolder.itemView.setLayoutParams(param);
                    }
                }

                @Override
                protected void onDataChanged() {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                }

            };

            mFirebaseAdapterV.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);

                }
            });
            recyclerView.setAdapter(mFirebaseAdapterV);




        }else {
            cleanAdapters();

            // The unfiltered query returns every entry under CHTS/trend, ordered ascending by its
            // "order" child. Because types are mixed, this adapter chooses the card layout per row
            // through getItemViewType and onCreateViewHolder.
            mFirebaseAdapter = new FirebaseRecyclerAdapter<Model,
                    CardViewHelper>(
                    Model.class,
                    R.layout.card_post,
                    CardViewHelper.class,
                    App.mFirebaseDatabaseReference()
                            .child("CHTS")
                            .child("trend")
                            .orderByChild("order")) {

                @Override
                protected void populateViewHolder(CardViewHelper viewHolder,
                                                  Model model, int position) {

                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                    // Types p, q, v, t and a each go to their own TimeLineHelper populate method;
                    // a null or unrecognised type collapses the row. For example, type "t" is
                    // inflated from card_test by its view type 3 and filled by
                    // populateTestFromBaseModel.
                    if (model.getType() != null) {
                        if (model.getType().equals("p")) {
                            TimeLineHelper.populatePostFromBaseModel(viewHolder, model, position, getActivity());
                        } else if (model.getType().equals("q")) {
                            TimeLineHelper.populateQFromBaseModel(viewHolder, model, position, getActivity());
                        } else if (model.getType().equals("v")) {
                            TimeLineHelper.populateVidFromBaseModel(viewHolder, model, position, getActivity());
                        }else if (model.getType().equals("t")) {
                            TimeLineHelper.populateTestFromBaseModel(viewHolder, model, position, getActivity());
                        }else if (model.getType().equals("a")) {
                            TimeLineHelper.populateAdFromBaseModel(viewHolder, model, position, getActivity());

                        } else {
                            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                            viewHolder.itemView.setVisibility(View.GONE);
                            param.height = 0;
                            param.width = 0;
                            viewHolder.itemView.setLayoutParams(param);

                        }
                    } else {
                        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                        viewHolder.itemView.setVisibility(View.GONE);
                        param.height = 0;
                        param.width = 0;
                        viewHolder.itemView.setLayoutParams(param);

                    }
                }

                @Override
                public CardViewHelper onCreateViewHolder(ViewGroup parent, int viewType) {
                    // The codes here must match those returned by getItemViewType: 0 question, 1
                    // post, 2 video, 3 test, 4 ad. Any other code, such as the 404 given to a row
                    // with no type, falls back to card_post, and populateViewHolder then collapses
                    // that row.
                    if (viewType == 2) {
                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.card_vid, parent, false);
                        return new CardViewHelper(view);
                    } else if (viewType == 1) {
                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.card_post, parent, false);
                        return new CardViewHelper(view);
                    } else if (viewType == 0) {
                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.card_qsn, parent, false);
                        return new CardViewHelper(view);
                    } else if (viewType == 3) {
                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.card_test, parent, false);
                        return new CardViewHelper(view);
                    } else if (viewType == 4) {
                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.card_ad, parent, false);
                        return new CardViewHelper(view);
                    } else {

                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.card_post, parent, false);
                        return new CardViewHelper(view);
                    }
                }

                @Override
                public int getItemViewType(int position) {
                    // Reads the row's Model from the query snapshot at this position, so the
                    // layout choice always follows the current data.
                    Model model = getItem(position);

                    // Every branch below overwrites this starting value. Examples: "a" gives 4 and
                    // the row is inflated from card_ad; an unknown type such as "x" hits the
                    // default, gets card_post, and is hidden in populateViewHolder because no
                    // branch there matches; a null type gives 404.
                    int viewType = 2;
                    if (model.getType() != null) {
                        switch (model.getType()) {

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
                    } else {

                        viewType = 404;
                    }
                    return viewType;
                }

                @Override
                protected void onDataChanged() {
                    MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
                }
            };

            mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);

                }
            });
            recyclerView.setAdapter(mFirebaseAdapter);
        }
    }

    /**
     * Stops every adapter's listener when the fragment is destroyed, so database events no longer
     * reach its views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanAdapters();
    }

    /**
     * The fields are not set to null after cleanup, so later calls run cleanup again on adapters
     * already stopped. Each call sits in its own try block with an empty catch, so an exception
     * from one adapter still lets the remaining ones be cleaned up.
     */
    public void cleanAdapters() {
        if (mFirebaseAdapter != null) {
            try {
                mFirebaseAdapter.cleanup();
            } catch (Exception e) {
            }
        }
        if (mFirebaseAdapterV != null) {
            try {
                mFirebaseAdapterV.cleanup();
            } catch (Exception e) {
            }
        }
        if (mFirebaseAdapterQ != null) {
            try {
                mFirebaseAdapterQ.cleanup();
            } catch (Exception e) {
            }
        }
        if (mFirebaseAdapterP != null) {
            try {
                mFirebaseAdapterP.cleanup();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Both thumbnail callbacks have empty bodies, so thumbnail initialization results reported to
     * this fragment change nothing.
     */
    @Override
    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {

    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

    }

}
