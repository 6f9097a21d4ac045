/*
 * Lets a user compose a test (a description, a specialty picked from a grid, an optional uploaded
 * image and one or more questions built in a dialog), then writes it all to the Firebase Realtime
 * Database. Questions live in the shared list field, which the inner adapter displays and saveTest
 * reads back through getList. A single Dialog instance serves both the question form and the
 * specialty picker, with its content view swapped on each use. The image upload runs on its own
 * and leaves its download URL in ImageURL. saveTest attaches that URL only if the upload has
 * already succeeded when the user posts.
 */
package com.tallelia.tamenyapp.UI;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.Adapters.topicsSubscribeAdapter;
import com.tallelia.tamenyapp.Utils.CompressorKt;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.MyViews.MyButton;
import com.tallelia.tamenyapp.Utils.MyViews.MyEditTextView;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.QuizModel;
import com.tallelia.tamenyapp.Utils.models.TestModel;
import com.tallelia.tamenyapp.Utils.models.mTopic;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Clicks on the youtube, post, postit and imgit views are routed by id through onClick below; the
 * add-question button and the specialty row get their own listeners in onCreate.
 */
public class PostATestActivity extends AppCompatActivity implements View.OnClickListener {


    private MyEditTextView edtDescr;
    private ImageView imgTest;
    private MyButton btnAddQuiz;

    private ListView lstQuizes;

    /**
     * Built over the list field itself, so questions added or removed through the adapter are the
     * same objects saveTest uploads.
     */
    mAdapter adapter;
    final ArrayList<QuizModel> list = new ArrayList<>();



    private MyButton postit;
    private LinearLayout spcview;
    private Dialog dialog;
    /**
     * Request code passed with the gallery pick and matched again in onActivityResult; both sides
     * read this one field.
     */
    private int result_IMAGE_GALLERY=29;
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    private LinearLayout sp;
    private MyTextView specialtytxt;
    /**
     * Index into the specialties string array, set by filterspecialty; it stays 0 until a pick,
     * which is why saveTest checks the label text rather than this value.
     */
    private int specialtyid;
    private SmoothProgressBar uploadphotopb;
    private View separator;
    private RelativeLayout down;
    /**
     * Download URL of the uploaded image; null until an upload succeeds, and replaced by each
     * later successful upload.
     */
    private String ImageURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_atest);

        // Init ui elements
        initView();

        // One dialog shared by addQuiz and filterspecialty; each of them replaces its content view
        // before showing it.
        dialog = new Dialog(this);

        btnAddQuiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addQuiz();
            }
        });

        // initView has already assigned spcview from the same id, so this lookup yields the same
        // view.
        spcview = (LinearLayout) findViewById(R.id.spcview);
        spcview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterspecialty();
            }
        });

        // The adapter receives the activity's list object, so adapter.getList() in saveTest
        // returns this same list.
        adapter = new mAdapter(this,R.layout.card_times, list);

        lstQuizes.setAdapter(adapter);


        // Checked after views and listeners are set up; when the remote flag "post_on" is false, a
        // toast appears and the screen closes at once.
        if (!App.mFirebaseRemoteConfig.getBoolean("post_on")){
            Myfun.ToastIt(getString(R.string.unavilable_service),this);
            finish();
        }

    }




    private void initView() {

        edtDescr = (MyEditTextView) findViewById(R.id.edt_descr);
        imgTest = (ImageView) findViewById(R.id.img_test);
        btnAddQuiz = (MyButton) findViewById(R.id.btn_add_quiz);
        lstQuizes = (ListView) findViewById(R.id.lst_quizes);
        sp = (LinearLayout) findViewById(R.id.sp);
        spcview = (LinearLayout) findViewById(R.id.spcview);
        specialtytxt = (MyTextView) findViewById(R.id.chspc);
        uploadphotopb = (SmoothProgressBar) findViewById(R.id.uploadphotopb);
        separator = findViewById(R.id.separator);
        down = (RelativeLayout) findViewById(R.id.down);
        postit = (MyButton) findViewById(R.id.postit);


    }


    /**
     * Validates in a fixed order: a non-blank description, at least one question, then a non-empty
     * specialty label. The first failing check shows its snackbar and nothing is written.
     */
    private void saveTest(){

        if (edtDescr.getText().toString().trim().length() > 0){
            if (adapter.getList().size() > 0){
                if (specialtytxt.getText().toString().length() > 0){
                    // specialtyid is stored as a string, so a pick at index 3 becomes "3".
                    TestModel model = new TestModel(App.mChannel(),String.valueOf(specialtyid),edtDescr.getText().toString());
                    if (ImageURL!=null){
                        model.setImageUrl(ImageURL);
                    }
                    model.setDate(Myfun.getDate());
                    // The id is "t_" followed by Myfun.getDate(). It is the key under Tests and
                    // the parent key under TestQuizs.
                    model.setId("t_" + Myfun.getDate());

                    // The writes are chained: first the test node; only if that succeeds, each
                    // question under Quizs; and only after a question's own write succeeds, a
                    // TestQuizs entry from the test id to the question id with value "ok". A
                    // failure at any step is logged and skips the steps that depend on it.
                    App.mFirebaseDatabaseReference()
                            .child("CHTS")
                            .child("QuizsData")
                            .child("Tests")
                            .child(model.getId())
                            .setValue(model)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {

                                        // Reads the adapter's list when the test write completes,
                                        // which is the list the user edited on screen.
                                        for (QuizModel quiz : adapter.getList()){
                                            App.mFirebaseDatabaseReference()
                                                    .child("CHTS")
                                                    .child("QuizsData")
                                                    .child("Quizs")
                                                    .child(quiz.getId())
                                                    .setValue(quiz)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful()){
                                                                App.mFirebaseDatabaseReference()
                                                                        .child("CHTS")
                                                                        .child("QuizsData")
                                                                        .child("TestQuizs")
                                                                        .child(model.getId())
                                                                        .child(quiz.getId())
                                                                        .setValue("ok");
                                                            }  else {
                                                                Timber.e(task.getException());
                                                            }
                                                        }
                                                    });
                                        }

                                    }  else {
                                        Timber.e(task.getException());
                                    }
                                }
                            });




                    // finish() runs right after the first write is started, so the screen closes
                    // without waiting for any of the listeners above.
                    finish();
                }else{
                    Myfun.SnackbarIt(getString(R.string.pick_specialty),this);
                }
            }else{
                Myfun.SnackbarIt(getString(R.string.pls_add_quiz),this);
            }
        }else {
            Myfun.SnackbarIt(getString(R.string.pls_add_test_descr),this);
        }

    }


    /**
     * Builds the question form in the shared dialog. Each tap on its add button validates the
     * fields; on success it appends one QuizModel to the adapter and dismisses the dialog, and on
     * failure it leaves the dialog open with a toast.
     */
    private void addQuiz(){

        dialog.setContentView(R.layout.dialog_add_quiz);
        // Copies the current window attributes and widens them to MATCH_PARENT so the form spans
        // the screen width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        //Init dialog elements

        final MyEditTextView edtQuizQ = dialog.findViewById(R.id.edt_quiz_q);
        final Switch switchTrueFalse = dialog.findViewById(R.id.switch_true_false);
        final LinearLayout lytAns1 = dialog.findViewById(R.id.lyt_ans1);
        final RadioButton rdAns1 = dialog.findViewById(R.id.rd_ans1);
        final MyEditTextView edtAns1 = dialog.findViewById(R.id.edt_ans1);
        final LinearLayout lytAns2 = dialog.findViewById(R.id.lyt_ans2);
        final RadioButton rdAns2 = dialog.findViewById(R.id.rd_ans2);
        final MyEditTextView edtAns2 = dialog.findViewById(R.id.edt_ans2);
        final LinearLayout lytAns3 = dialog.findViewById(R.id.lyt_ans3);
        final RadioButton rdAns3 = dialog.findViewById(R.id.rd_ans3);
        final MyEditTextView edtAns3 = dialog.findViewById(R.id.edt_ans3);
        final LinearLayout lytAns4 = dialog.findViewById(R.id.lyt_ans4);
        final RadioButton rdAns4 = dialog.findViewById(R.id.rd_ans4);
        final MyEditTextView edtAns4 = dialog.findViewById(R.id.edt_ans4);
        Button add = dialog.findViewById(R.id.btn_add_quiz);
        final MyEditTextView edtHint = dialog.findViewById(R.id.edt_quiz_hint);

        // The four radio buttons are kept mutually exclusive by hand. Clicking one that ends up
        // checked unchecks the other three, and the next three listeners repeat this for answers 2
        // to 4.
        rdAns1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rdAns1.isChecked()) {
                    rdAns2.setChecked(false);
                    rdAns3.setChecked(false);
                    rdAns4.setChecked(false);
                }
            }
        });

        rdAns2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rdAns2.isChecked()) {
                    rdAns1.setChecked(false);
                    rdAns3.setChecked(false);
                    rdAns4.setChecked(false);
                }
            }
        });

        rdAns3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rdAns3.isChecked()) {
                    rdAns2.setChecked(false);
                    rdAns1.setChecked(false);
                    rdAns4.setChecked(false);
                }
            }
        });

        rdAns4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rdAns4.isChecked()) {
                    rdAns2.setChecked(false);
                    rdAns3.setChecked(false);
                    rdAns1.setChecked(false);
                }
            }
        });


        // With the switch on, the question is true/false, so answer rows 3 and 4 are hidden. Their
        // text and radio state are kept, and the add button ignores them in that mode.
        switchTrueFalse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (switchTrueFalse.isChecked()) {
                    lytAns3.setVisibility(View.GONE);
                    lytAns4.setVisibility(View.GONE);
                } else {
                    lytAns3.setVisibility(View.VISIBLE);
                    lytAns4.setVisibility(View.VISIBLE);
                }
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The question must be non-blank after trimming. In true/false mode only answers 1
                // and 2 and their radios count.
                if (edtQuizQ.getText().toString().trim().length() > 0) {
                    if (switchTrueFalse.isChecked()) {
                        // A radio 3 or 4 still checked from multiple-choice mode does not pass
                        // this check, so the user is asked to choose an answer.
                        if (rdAns1.isChecked() || rdAns2.isChecked()) {
                            if (edtAns1.getText().toString().trim().length() > 0 && edtAns2.getText().toString().trim().length() > 0) {
                                String trueans;
                                // Fill quiz object
                                if (rdAns1.isChecked()) {
                                    // The correct answer is stored as its 1-based position in
                                    // string form.
                                    trueans = "1";
                                } else {
                                    trueans = "2";
                                }

                                // The true argument marks a true/false question, and answers 3 and
                                // 4 are passed as null.
                                QuizModel model = new QuizModel(App.mChannel(), edtQuizQ.getText().toString()
                                        , trueans, true, edtAns1.getText().toString(), edtAns2.getText().toString(), null, null);

                                // The id is "qz_" plus Myfun.getDate().
                                model.setId("qz_"+Myfun.getDate());

                                // The hint is optional and set only when it has non-blank text;
                                // the stored value is the untrimmed text.
                                if (edtHint.getText().toString().trim().length() > 0) {
                                    model.setHint(edtHint.getText().toString());
                                }
                                adapter.add(model);
                                // Makes the ListView rebuild its rows so the new question appears.
                                adapter.notifyDataSetInvalidated();

                                dialog.dismiss();

                            } else {
                                Myfun.ToastIt(getString(R.string.pls_write_answers), PostATestActivity.this);
                            }
                        } else {
                            Myfun.ToastIt(getString(R.string.pls_choose_answer), PostATestActivity.this);
                        }
                    } else {
                        // Multiple-choice mode needs one checked radio and all four answers
                        // non-blank after trimming.
                        if (rdAns1.isChecked() || rdAns2.isChecked() || rdAns3.isChecked() || rdAns4.isChecked()) {
                            if (edtAns1.getText().toString().trim().length() > 0
                                    && edtAns2.getText().toString().trim().length() > 0
                                    && edtAns3.getText().toString().trim().length() > 0
                                    && edtAns4.getText().toString().trim().length() > 0) {
                                String trueans;

                                // The first checked radio in order 1 to 4 decides; with only
                                // rdAns3 checked, trueans is "3".
                                if (rdAns1.isChecked()) {
                                    trueans = "1";
                                } else if (rdAns2.isChecked()) {
                                    trueans = "2";
                                } else if (rdAns3.isChecked()) {
                                    trueans = "3";
                                } else {
                                    trueans = "4";
                                }

                                // The false argument marks a multiple-choice question carrying all
                                // four answers.
                                QuizModel model = new QuizModel(App.mChannel(), edtQuizQ.getText().toString()
                                        , trueans, false, edtAns1.getText().toString()
                                        , edtAns2.getText().toString()
                                        , edtAns3.getText().toString()
                                        , edtAns4.getText().toString());

                                // This branch builds the id as "qz" plus Myfun.getDate(), with no
                                // underscore.
                                model.setId("qz"+Myfun.getDate());


                                if (edtHint.getText().toString().trim().length() > 0) {
                                    model.setHint(edtHint.getText().toString());
                                }
                                adapter.add(model);
                                adapter.notifyDataSetInvalidated();

                                dialog.dismiss();

                            } else {
                                Myfun.ToastIt(getString(R.string.pls_write_answers), PostATestActivity.this);
                            }
                        } else {
                            Myfun.ToastIt(getString(R.string.pls_choose_answer), PostATestActivity.this);
                        }
                    }
                } else {
                    Myfun.ToastIt(getString(R.string.ask_question), PostATestActivity.this);
                }

            }
        });

        dialog.show();
    }


    /**
     * ArrayAdapter over the question list. Each row shows a question's text and a clear icon that
     * deletes that question.
     */
    public class mAdapter extends ArrayAdapter<QuizModel> {
        /**
         * Holds the same list object passed to the constructor, so removals here change the
         * activity's list directly.
         */
        private final List<QuizModel> list;

        public mAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<QuizModel> objects) {
            super(context, resource, objects);
            list = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // Reads from list through the overridden getItem below.
            QuizModel model = getItem(position);

            // Reuses convertView when the ListView passes one, and inflates card_quiz_item only
            // otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.card_quiz_item, parent, false);
            }

           // Rebinds the txtDescr and clear fields to this row's views. Because they are adapter
           // fields, they refer only to the row currently being built.
           initView(convertView);

            txtDescr.setText(model.getQuestion());

            // The listener captures this row's position, so clear on the second row removes list
            // index 1. notifyDataSetChanged then redraws the shifted rows, and each redrawn row
            // gets a listener with its new position.
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    list.remove(position);

                    notifyDataSetChanged();
                }
            });



            return convertView;
        }

        private MyTextView txtDescr;
        private ImageView clear;


        private void initView(View convertView) {
            txtDescr = convertView.findViewById(R.id.txt_descr);
            clear = convertView.findViewById(R.id.clear);
        }

        @Override
        public QuizModel getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is just its position.
            return position;
        }

        public List<QuizModel> getList() {
            return list;
        }
    }

    /**
     * Shows the specialties as a three-column grid in the shared dialog. Picking one sets the
     * label and specialtyid and closes the dialog.
     */
    private void filterspecialty() {

        ArrayList<mTopic> list = new ArrayList<>();

        dialog.setContentView(R.layout.fragment_allqaa);

        RecyclerView recyclerView = dialog.findViewById(R.id.contactsRecyclerView);

        // Each topic's index doubles as the specialty id, and Const.iconsList is indexed with it,
        // so that array needs at least as many entries as this one.
        final String[] specialtiesList = getResources().getStringArray(R.array.specialties);

        final topicsSubscribeAdapter adapter = new topicsSubscribeAdapter(this, list, true) {
            @Override
            public void OnItemClick(String string) {

                // The chosen item arrives as a numeric string and is parsed back to the array
                // index. For example, "2" shows specialtiesList[2] and sets specialtyid to 2.
                String sp = String.valueOf(specialtiesList[Integer.parseInt(string)]);

                specialtytxt.setText(sp);

                specialtyid = Integer.parseInt(string);

                dialog.dismiss();
            }
        };

        // Each topic carries its array index, its name and the icon at the same index.
        for (int i =0; i < specialtiesList.length ; i++){
            list.add(new mTopic(i,specialtiesList[i],Const.iconsList[i]));
        }

        // GridLayoutManager is a subclass of LinearLayoutManager, so a grid of three columns fits
        // this variable type.
        LinearLayoutManager dLinearLayoutManager = new GridLayoutManager(this,3);

        recyclerView.setLayoutManager(dLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // The cache size equals the item count, so every cell can stay cached.
        recyclerView.setItemViewCacheSize(specialtiesList.length);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setAdapter(adapter);

        dialog.setTitle(getString(R.string.choose_speciality));
        dialog.show();

    }



    /**
     * youtube and post both open PostAPostActivity and close this screen; postit saves the test,
     * and imgit starts the gallery pick.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {


            case R.id.youtube:
                startActivity(new Intent(PostATestActivity.this,PostAPostActivity.class));
                finish();
                break;
            case R.id.post:
                startActivity(new Intent(PostATestActivity.this,PostAPostActivity.class));
                finish();
                break;
            case R.id.postit:
                saveTest();
                break;
            case R.id.imgit:
                getImageFromLocalStorage();
                break;
        }
    }


    private void getImageFromLocalStorage() {

        // ACTION_PICK on the external images collection lets the user choose a photo, and the
        // result returns to onActivityResult under result_IMAGE_GALLERY.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, result_IMAGE_GALLERY);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Proceeds only for this request code, with a non-null intent and URI and a result other
        // than RESULT_CANCELED.
        if (requestCode == result_IMAGE_GALLERY && (data != null && data.getData() != null && resultCode != RESULT_CANCELED)) {

            Uri uri = data.getData();
            String cppath = uri.toString().toLowerCase();

            if (cppath.contains("image")||cppath.contains("jpg")||cppath.contains("jpeg")||cppath.contains("png")) {

                Bitmap bmp = null;

                // When the compressor returns null, nothing is uploaded and no message is shown.
                bmp = CompressorKt.compress(this, resultCode, data);

                if (bmp != null) {
                    sendImage2Firebase(bmp);
                }
            } else {
                Myfun.SnackbarIt(getString(R.string.please_choose_photo), PostATestActivity.this);
            }
        }
    }



    /**
     * Uploads the bitmap to Firebase Storage under posts/<channel>/images/<Myfun.getDate()>. On
     * success it shows the image and keeps its download URL for saveTest.
     */
    private void sendImage2Firebase(Bitmap bmp) {

        uploadphotopb.setVisibility(View.VISIBLE);
        uploadphotopb.progressiveStart();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] data = stream.toByteArray();

        StorageReference storageRef = storage.getReferenceFromUrl(Const.FBstorage_URL)
                .child("posts").child(App.mChannel());

        StorageReference riversRef = storageRef.child("images/" + Myfun.getDate());
        UploadTask uploadTask = riversRef.putBytes(data);

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {

            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                // The screen may be gone (left or posted) before the upload ends.
                if (isDestroyed())
                    return;

                Myfun.SnackbarIt(getString(R.string.sent),PostATestActivity.this);

                imgTest.setVisibility(View.VISIBLE);

                // ImageURL is set only here, so a test posted before this callback runs is saved
                // without an image.
                Uri downloadUrl = taskSnapshot.getDownloadUrl();

                glideit(downloadUrl);

                ImageURL= downloadUrl.toString();

                uploadphotopb.progressiveStop();
            }
        });

        // On failure the progress bar stops and ImageURL keeps whatever value it had before.
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {

                Myfun.SnackbarIt(getString(R.string.uploadfaild),PostATestActivity.this);
                uploadphotopb.progressiveStop();

            }
        });
    }

    /**
     * Makes the image view visible and loads the URL with Glide, showing a thumbnail at a tenth of
     * full size while the full image loads.
     */
    private void glideit(Uri downloadUrl) {
        this.imgTest.setVisibility(View.VISIBLE);

        Glide.with(this).load(downloadUrl).asBitmap().thumbnail(0.1f).into(imgTest);
    }
}
