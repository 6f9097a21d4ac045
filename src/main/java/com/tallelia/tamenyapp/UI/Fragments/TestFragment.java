/*
 * Runs one quiz test, given by testID, as a horizontal one-question-at-a-time list, then shows the
 * score and a review of the answers. onViewCreated reads the test once, fills the header and
 * author fields, and only then builds the quiz adapter. That adapter joins the ids listed under
 * TestQuizs/testID with the quiz bodies under Quizs. Each answer tap writes an attempt under
 * TestAttempts/testID/channel/quizId and updates mResult. After 400 ms, NextAns either scrolls on
 * or, at the last question, writes the score ratio to two result paths and builds a second
 * adapter. That second adapter re-reads each attempt's quiz to colour right and wrong answers.
 * mResult, mFullMark and progressBar are shared by all these steps.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextViewsmall;
import com.tallelia.tamenyapp.Utils.MyViews.NoScrollingRecyclerView;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.QuizModel;
import com.tallelia.tamenyapp.Utils.models.TestModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseIndexRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import timber.log.Timber;

public class TestFragment extends Fragment {

    private NoScrollingRecyclerView quizRecyclerView;
    private RecyclerView result;
    private TextView date, textResult;
    private MyTextView description;
    private MyTextView username;
    private ImageView imageView, done, bookmark;
    /**
     * Index adapter: keys come from TestQuizs/testID, and each key's data is read from Quizs under
     * the same key.
     */
    private FirebaseIndexRecyclerAdapter<QuizModel, QViewHelper> mFirebaseAdapter;
    /**
     * Results list over this user's attempts; built only when the last question is answered.
     */
    private FirebaseRecyclerAdapter<QuizModel, QViewHelper> mFirebaseAdapter2;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Must be set through setTestID before onViewCreated, since every database path in this
     * fragment includes it.
     */
    private String testID;
    private ProgressBar progressBar;
    /**
     * Count of correct answers in this fragment instance; it only grows and is never reset, so the
     * score assumes one pass per instance.
     */
    private int mResult;
    /**
     * Number of children under TestQuizs/testID, re-read on every quiz bind. NextAns uses it both
     * to detect the last position and as the score's denominator.
     */
    private int mFullMark;
    private CircleImageView userphoto;
    private RelativeLayout header;
    private MyTextViewsmall topic;
    LottieAnimationView animationView;
    LinearSnapHelper snapHelper;

    public void setTestID(String testID) {
        this.testID = testID;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read once: a later change of the test (e.g. its likes) must not rebuild the quiz midway.
        App.mFirebaseDatabaseReference().child("CHTS").child("QuizsData").child("Tests").child(testID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // isAdded guards against the read finishing after the fragment is
                        // detached, when getContext and the views are no longer usable.
                        if (dataSnapshot.exists() && isAdded()) {

                            TestModel model = dataSnapshot.getValue(TestModel.class);
                            description.setText(model.getDescription());
                            // The server timestamp is preferred; the older date field is used only
                            // when it is missing.
                            if (model.getServerDateLong() != null) {
                                date.setText(Myfun.serverDateinterval(model.getServerDateLong()));
                            } else {
                                date.setText(Myfun.dateinterval(model.getDate()));
                            }
                            if (model.getImageUrl() != null) {
                                Glide.with(getContext())
                                        .load(model.getImageUrl())
                                        .thumbnail(.1f)
                                        .centerCrop()
                                        .into(imageView);
                            }

                            // The quiz list is built only after the test node exists; if it
                            // doesn't, no quiz is shown.
                            setupAdapter();
                            // Author name and photo are read in two separate single reads from
                            // USRS/DATAUSRS/<user>/this, and each fills its view independently
                            // when it arrives.
                            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getUser())
                                    .child("this").child("displayname")
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {

                                            if (dataSnapshot.exists() && isAdded()) {
                                                username.setText(dataSnapshot.getValue().toString());
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getUser())
                                    .child("this").child("photourl")
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {

                                            if (dataSnapshot.exists() && isAdded()) {
                                                // The photo uses the application context rather than
                                                // the fragment's, but it is still loaded only while
                                                // the fragment is added.
                                                Glide.with(App.getAppContext())
                                                        .load(dataSnapshot.getValue())
                                                        .thumbnail(.1f)
                                                        .into(userphoto);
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

    }

    private void setupAdapter() {
        // Horizontal, so the snap helper below takes its horizontal branch and one question is
        // centred at a time.
        mLinearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false) {

        };
        quizRecyclerView.setHasFixedSize(true);
        quizRecyclerView.setLayoutManager(mLinearLayoutManager);
        // SnapHelper.attachToRecyclerView throws IllegalStateException if an OnFlingListener is
        // already set, so clearing it first lets setupAdapter run again on the same RecyclerView.
        quizRecyclerView.setOnFlingListener(null);
        // Moves at most one item per fling.
        snapHelper = new LinearSnapHelper() {
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                View centerView = findSnapView(layoutManager);
                if (centerView == null)
                    return RecyclerView.NO_POSITION;

                int position = layoutManager.getPosition(centerView);
                int targetPosition = -1;
                if (layoutManager.canScrollHorizontally()) {
                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                if (layoutManager.canScrollVertically()) {
                    if (velocityY < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));
                return targetPosition;
            }
        };
        snapHelper.attachToRecyclerView(quizRecyclerView);

        // Index adapter: keys come from TestQuizs/testID, and each key's data is read from Quizs
        // under the same key.
        mFirebaseAdapter = new
                FirebaseIndexRecyclerAdapter<QuizModel, QViewHelper>(
                QuizModel.class,
                R.layout.card_quizt,
                QViewHelper.class,
                App.mFirebaseDatabaseReference().child("CHTS").child("QuizsData").child("TestQuizs").child(testID),
                App.mFirebaseDatabaseReference().child("CHTS").child("QuizsData").child("Quizs")) {

            @Override
            protected void populateViewHolder(final QViewHelper viewHolder, final QuizModel model, final int position) {

                Timber.e(model.toString());

                // Every bind re-reads the test's quiz list to refresh mFullMark and the progress
                // maximum. Population waits for this read, so a card stays empty until it returns.
                App.mFirebaseDatabaseReference().child("CHTS").child("QuizsData").child("TestQuizs").child(testID)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // Example: 5 ids under TestQuizs/testID make mFullMark 5, and the
                                // progress bar fills after 5 answers.
                                mFullMark = (int) dataSnapshot.getChildrenCount();
                                progressBar.setMax(mFullMark);

                                populateQuiz(viewHolder, model, position, getActivity());
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

            }

        };

        quizRecyclerView.setAdapter(mFirebaseAdapter);


    }

    /**
     * Review rendering for one attempt: the true answer is checked and green, and a different
     * selected answer is red. Example: true "2" with selected "4" colours ans4 red and ans2 green.
     * Answers are matched with contains on the strings, checking 1 and 2 first, then 3 and 4 only
     * for quizzes that are not true/false.
     */
    public void populateQuizresult(final QViewHelper viewHolder, final QuizModel model, final int position, Activity activity) {

        viewHolder.text.setText(model.getQuestion());
        viewHolder.ans1.setText(model.getAns1());
        viewHolder.ans2.setText(model.getAns2());
        viewHolder.hint.setText(model.getHint());
        // A recycled holder may still carry the marks of an earlier question.
        viewHolder.ans1.setBackgroundColor(Color.TRANSPARENT);
        viewHolder.ans2.setBackgroundColor(Color.TRANSPARENT);
        viewHolder.ans3.setBackgroundColor(Color.TRANSPARENT);
        viewHolder.ans4.setBackgroundColor(Color.TRANSPARENT);

        // An answer selected equal to the true one gets no red; only the green mark below is
        // applied.
        if (model.getTrueAnswer().contains("1")) {
            if (model.getSelected().contains("1")) {

            } else if (model.getSelected().contains("2")) {
                viewHolder.ans2.setBackgroundColor(Color.RED);
            } else if (model.getSelected().contains("3")) {
                viewHolder.ans3.setBackgroundColor(Color.RED);
            } else if (model.getSelected().contains("4")) {
                viewHolder.ans4.setBackgroundColor(Color.RED);
            }
            viewHolder.ans1.setChecked(true);
            viewHolder.ans1.setBackgroundColor(Color.GREEN);
        } else if (model.getTrueAnswer().contains("2")) {
            if (model.getSelected().contains("2")) {
            } else if (model.getSelected().contains("1")) {
                viewHolder.ans1.setBackgroundColor(Color.RED);
            } else if (model.getSelected().contains("3")) {
                viewHolder.ans3.setBackgroundColor(Color.RED);
            } else if (model.getSelected().contains("4")) {
                viewHolder.ans4.setBackgroundColor(Color.RED);
            }
            viewHolder.ans2.setChecked(true);
            viewHolder.ans2.setBackgroundColor(Color.GREEN);
        }
        if (model.isTrueOrFalse()) {
            viewHolder.ans3.setVisibility(View.GONE);
            viewHolder.ans4.setVisibility(View.GONE);
        } else {
            viewHolder.ans3.setVisibility(View.VISIBLE);
            viewHolder.ans4.setVisibility(View.VISIBLE);
            viewHolder.ans3.setText(model.getAns3());
            viewHolder.ans4.setText(model.getAns4());


            if (model.getTrueAnswer().contains("3")) {
                if (model.getSelected().contains("3")) {
                } else if (model.getSelected().contains("2")) {
                    viewHolder.ans2.setBackgroundColor(Color.RED);
                } else if (model.getSelected().contains("1")) {
                    viewHolder.ans1.setBackgroundColor(Color.RED);
                } else if (model.getSelected().contains("4")) {
                    viewHolder.ans4.setBackgroundColor(Color.RED);
                }
                viewHolder.ans3.setChecked(true);
                viewHolder.ans3.setBackgroundColor(Color.GREEN);
            } else if (model.getTrueAnswer().contains("4")) {
                if (model.getSelected().contains("4")) {
                } else if (model.getSelected().contains("2")) {
                    viewHolder.ans2.setBackgroundColor(Color.RED);
                } else if (model.getSelected().contains("3")) {
                    viewHolder.ans3.setBackgroundColor(Color.RED);
                } else if (model.getSelected().contains("1")) {
                    viewHolder.ans1.setBackgroundColor(Color.RED);
                }
                viewHolder.ans4.setChecked(true);
                viewHolder.ans4.setBackgroundColor(Color.GREEN);
            }
        }
    }

    /**
     * Binds one question for answering. attempt is a new QuizModel carrying only the quiz's id,
     * date and user plus the chosen answer. That object is what gets stored under TestAttempts,
     * and setupResultsAdapter later uses its id to fetch the full quiz.
     */
    public void populateQuiz(final QViewHelper viewHolder, final QuizModel model, final int position, Activity activity) {

        viewHolder.text.setText(model.getQuestion());
        viewHolder.ans1.setText(model.getAns1());
        viewHolder.ans2.setText(model.getAns2());
        final QuizModel attempt = new QuizModel(model.getId(), model.getDate(), model.getUser());


        viewHolder.ans1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first answer tapped counts; the list moves on after it.
                if (model.getSelected() != null) return;
                model.setSelected("1");
                attempt.setSelected("1");
                // Stored under TestAttempts/testID/channel/quizId, so answering the same quiz
                // again overwrites the earlier attempt.
                App.mFirebaseDatabaseReference().child("CHTS").child("QuizsData").child("TestAttempts")
                        .child(testID).child(App.mChannel()).child(model.getId()).setValue(attempt);

                // The true answer is matched with contains, so the stored value need only include
                // the digit.
                if (model.getTrueAnswer().contains("1")) {
                    TrueAns(position);
                } else {
                    FalseAns(position);
                }
            }
        });

        viewHolder.ans2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same first-tap-only rule as ans1.
                if (model.getSelected() != null) return;
                model.setSelected("2");
                attempt.setSelected("2");
                App.mFirebaseDatabaseReference().child("CHTS").child("QuizsData").child("TestAttempts")
                        .child(testID).child(App.mChannel()).child(model.getId()).setValue(attempt);


                if (model.getTrueAnswer().contains("2")) {
                    TrueAns(position);
                } else {
                    FalseAns(position);
                }
            }
        });

        // True/false quizzes hide ans3 and ans4 and attach no listeners to them here.
        if (model.isTrueOrFalse()) {
            viewHolder.ans3.setVisibility(View.GONE);
            viewHolder.ans4.setVisibility(View.GONE);
        } else {
            viewHolder.ans3.setVisibility(View.VISIBLE);
            viewHolder.ans4.setVisibility(View.VISIBLE);
            viewHolder.ans3.setText(model.getAns3());
            viewHolder.ans4.setText(model.getAns4());
            viewHolder.ans3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same first-tap-only rule as ans1.
                    if (model.getSelected() != null) return;
                    model.setSelected("3");
                    attempt.setSelected("3");
                    App.mFirebaseDatabaseReference().child("CHTS").child("QuizsData").child("TestAttempts")
                            .child(testID).child(App.mChannel()).child(model.getId()).setValue(attempt);


                    if (model.getTrueAnswer().contains("3")) {
                        TrueAns(position);
                    } else {
                        FalseAns(position);
                    }
                }
            });

            viewHolder.ans4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same first-tap-only rule as ans1.
                    if (model.getSelected() != null) return;
                    model.setSelected("4");
                    attempt.setSelected("4");
                    App.mFirebaseDatabaseReference().child("CHTS").child("QuizsData").child("TestAttempts")
                            .child(testID).child(App.mChannel()).child(model.getId()).setValue(attempt);


                    if (model.getTrueAnswer().contains("4")) {
                        TrueAns(position);
                    } else {
                        FalseAns(position);
                    }
                }
            });
        }
    }


    /**
     * Adds one to the score, then advances after 400 ms through a Handler on the thread that
     * handled the tap.
     */
    private void TrueAns(final int position) {


        // Incremented before the delayed NextAns, so the final ratio already includes the last
        // question.
        mResult++;

        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NextAns(position);
            }
        }, 400);

    }

    /**
     * Same 400 ms delayed advance as TrueAns, without changing the score.
     */
    private void FalseAns(final int position) {

        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NextAns(position);
            }
        }, 400);

    }

    /**
     * position is the adapter position of the answered question. Example with mFullMark 5:
     * positions 0–3 scroll to the next item, and position 4 ends the test. The progress bar rises
     * by one in both cases.
     */
    private void NextAns(final int position) {
        Timber.e(String.valueOf(mResult));
        if (position < mFullMark - 1) {
            quizRecyclerView.smoothScrollToPosition(position + 1);
            progressBar.setProgress(progressBar.getProgress() + 1);
        } else {
            progressBar.setProgress(progressBar.getProgress() + 1);

            // Float division, so 3 correct out of 5 gives 0.6 rather than 0.
            float finalresult = ((float) mResult / (float) mFullMark);
            // The same ratio is written both under the test's results per channel and under the
            // user's own TestResults.
            App.mFirebaseDatabaseReference().child("CHTS").child("QuizsData").child("TestResults")
                    .child(testID).child(App.mChannel()).setValue(finalresult);
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel())
                    .child("TestResults").child(testID).setValue(finalresult);
            quizRecyclerView.setVisibility(View.GONE);
            result.setVisibility(View.VISIBLE);
            textResult.setVisibility(View.VISIBLE);
            textResult.setText(mResult + "/" + mFullMark);
            // Integer division: with 5 questions, 5/2 is 2, so 2 correct answers already show the
            // done mark and the looping animation.
            if (mFullMark / 2 <= mResult) {
                done.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.VISIBLE);
                animationView.loop(true);
                animationView.playAnimation();
            }

            setupResultsAdapter();
        }
    }

    /**
     * Lists the current channel's attempts for this test. Each row fetches its full quiz from
     * Quizs by id and copies the stored selection onto it, because an attempt holds only the id,
     * date, user and selection.
     */
    private void setupResultsAdapter() {

        mLinearLayoutManager = new LinearLayoutManager(getContext());
        result.setHasFixedSize(true);
        result.setLayoutManager(mLinearLayoutManager);
        mFirebaseAdapter2 = new
                FirebaseRecyclerAdapter<QuizModel, QViewHelper>(
                QuizModel.class,
                R.layout.card_quizr,
                QViewHelper.class,
                App.mFirebaseDatabaseReference().child("CHTS").child("QuizsData").child("TestAttempts").child(testID)
                        .child(App.mChannel())) {

            @Override
            protected void populateViewHolder(final QViewHelper viewHolder, final QuizModel model, final int position) {

                App.mFirebaseDatabaseReference().child("CHTS").child("QuizsData").child("Quizs").child(model.getId())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A quiz deleted since the attempt leaves its review row unfilled.
                                if (dataSnapshot.exists()) {
                                    QuizModel quiz = dataSnapshot.getValue(QuizModel.class);
                                    quiz.setSelected(model.getSelected());
                                    populateQuizresult(viewHolder, quiz, position, getActivity());
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

            }

        };

        result.setAdapter(mFirebaseAdapter2);


    }

    /**
     * Both adapters stop listening to their queries when the view goes away; a later view rebuilds
     * them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
        if (mFirebaseAdapter2 != null) {
            mFirebaseAdapter2.cleanup();
        }
    }

    private void initView(View view) {
        description = view.findViewById(R.id.description);
        username = view.findViewById(R.id.username);
        date = view.findViewById(R.id.date);
        quizRecyclerView = view.findViewById(R.id.RecyclerView);
        progressBar = view.findViewById(R.id.progress_bar);
        imageView = view.findViewById(R.id.image_view);
        result = view.findViewById(R.id.result);
        done = view.findViewById(R.id.done);
        textResult = view.findViewById(R.id.text_result);
        header = view.findViewById(R.id.header);
        userphoto = view.findViewById(R.id.userphoto);
        topic = view.findViewById(R.id.topic);
        bookmark = view.findViewById(R.id.bookmark);
        animationView = view.findViewById(R.id.animation_view);

    }

    /**
     * Holder shared by the quiz cards (card_quizt) and the review cards (card_quizr). populateQuiz
     * doesn't use hint, but populateQuizresult does.
     */
    public static class QViewHelper extends RecyclerView.ViewHolder {

        public MyTextView text, hint;
        public RadioButton ans1, ans2, ans3, ans4;
        public RelativeLayout card;

        /**
         * Must stay public static with this View constructor, since the adapters get only
         * QViewHelper.class and create holders from it.
         */
        public QViewHelper(View itemView) {
            super(itemView);
            initView(itemView);

        }

        private void initView(View view) {
            text = view.findViewById(R.id.text);
            ans1 = view.findViewById(R.id.ans_1);
            ans2 = view.findViewById(R.id.ans_2);
            ans3 = view.findViewById(R.id.ans_3);
            ans4 = view.findViewById(R.id.ans_4);
            card = view.findViewById(R.id.card);
            hint = view.findViewById(R.id.hint);
        }

    }


}
