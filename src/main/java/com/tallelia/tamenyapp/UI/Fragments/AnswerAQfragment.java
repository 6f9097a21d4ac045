/*
 * Shows one question read from the Firebase Realtime Database, lets the user write an answer with
 * an optional image, and publishes it. setQID must run before the fragment is created, because
 * onCreate uses its flag to point ref and hiddenRef either at the special-question branch for the
 * current channel or at the public branch; onViewCreated then reads the question under theID into
 * qModel. publishQ and hideIt check that qModel is set, and the static notification helpers are
 * reached only through publishQ after that check. The image picker feeds sendImage2Firebase, whose
 * download URL waits in imageurl until publishQ attaches it. theID, qModel, imageurl and ansrtxt
 * are static, so every instance shares them.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.MainActivity;
import com.tallelia.tamenyapp.Utils.CompressorKt;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.MsgModel;
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.tallelia.tamenyapp.Utils.models.ReportModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.io.ByteArrayOutputStream;

public class AnswerAQfragment extends Fragment {
    TextView qtxtview, askertxt;
    /**
     * Key of the question under ref and hiddenRef; reports are also created with it and later
     * counted by matching itemId against it.
     */
    public static String theID = null;
    /**
     * Read in onCreate to choose the database branch and in publishQ to choose how the answer is
     * stored and how many points are passed on.
     */
    private boolean isSpocial;
    public CircleImageView psntphoto;
    public TextView qspecialty;
    public ImageView ansImg, qimgview;
    static EditText ansrtxt;
    private SmoothProgressBar uploadimagepb;
    /**
     * Request code for the gallery picker; onActivityResult ignores results carrying any other
     * code.
     */
    private int result_IMAGE_GALLERY = 234;
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    /**
     * Filled by getqdata and cleared by setQID; the static helpers notifypsnt and gettoken read it
     * directly, which is why they need no instance.
     */
    static QModel qModel;
    /**
     * Download URL of the last successful upload, attached to the answer by publishQ and cleared
     * after publishing.
     */
    public static String imageurl;
    /**
     * ref holds the live questions; hiddenRef receives a copy of a question before it is removed
     * from ref.
     */
    DatabaseReference ref, hiddenRef;
    private static String scndusertoken;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // isSpocial must already be set here, so the special paths end in App.mChannel() and the
        // public paths share one list for all channels.
        if (isSpocial) {
            ref = App.mFirebaseDatabaseReference().child("CHTS").child("DRS_SPECIAL_Q").child(App.mChannel());
            hiddenRef = App.mFirebaseDatabaseReference().child("CHTS").child("hidden").child("DRS_SPECIAL_Q").child(App.mChannel());
        } else {
            ref = App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQ");
            hiddenRef = App.mFirebaseDatabaseReference().child("CHTS").child("hidden").child("PBLCQ");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_answer, container, false);
        qtxtview = view.findViewById(R.id.qstxt);
        askertxt = view.findViewById(R.id.psntname);
        psntphoto = view.findViewById(R.id.psntphoto);
        qspecialty = view.findViewById(R.id.qspecialty);
        ansrtxt = view.findViewById(R.id.anstext);
        qimgview = view.findViewById(R.id.qimg);
        ansImg = view.findViewById(R.id.ansrimag);
        ImageView qimgattach = view.findViewById(R.id.qimgattach);
        uploadimagepb = view.findViewById(R.id.uploadimagepb);
        uploadimagepb.setIndeterminateDrawable(new SmoothProgressDrawable.Builder(getActivity())
                .interpolator(new AccelerateInterpolator())
                .build());
        qimgattach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getImageFromLocalStorage();
            }
        });
        Button answer = view.findViewById(R.id.replayb);
        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishQ();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The read starts only once the views exist, since its callback writes into them.
        getqdata();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.answer, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ReportModel reportModel;
        // The three report types differ only in the ReportModel type constant; each pushes a new
        // report under REPORT/QSN_NO_ANSWER and then asks hideIt whether enough reports have built
        // up.
        switch (item.getItemId()) {
            case R.id.rp_offensive://report button clicked
                reportModel = new ReportModel(ReportModel.typeOffensive,
                        App.mChannel(), Myfun.getDate(), theID);
                App.mFirebaseDatabaseReference().child("REPORT").child("QSN_NO_ANSWER").push().setValue(reportModel);
                hideIt();
                return true;
            case R.id.rp_duplicated://report button clicked
                reportModel = new ReportModel(ReportModel.typeDuplicated,
                        App.mChannel(), Myfun.getDate(), theID);
                App.mFirebaseDatabaseReference().child("REPORT").child("QSN_NO_ANSWER").push().setValue(reportModel);
                hideIt();
                return true;
            case R.id.rp_empty://report button clicked
                reportModel = new ReportModel(ReportModel.typeEmpty,
                        App.mChannel(), Myfun.getDate(), theID);
                App.mFirebaseDatabaseReference().child("REPORT").child("QSN_NO_ANSWER").push().setValue(reportModel);
                hideIt();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void hideIt() {
        // Counts every report whose itemId equals theID and hides the question once the count
        // reaches the remote-config value q_report_hide_min; with a minimum of 3, the third report
        // triggers the copy and removal.
        App.mFirebaseDatabaseReference().child("REPORT").child("QSN_NO_ANSWER").orderByChild("itemId").equalTo(theID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (qModel != null && dataSnapshot.getChildrenCount() >= App.mFirebaseRemoteConfig.getLong("q_report_hide_min")) {
                    // The removal waits for the copy to succeed, so the question is never deleted
                    // without its hidden copy. With no question read, nothing is copied or removed.
                    hiddenRef.child(theID).setValue(qModel).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) ref.child(theID).removeValue();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void getqdata() {
        // A single read: later edits to the question are not reflected on this screen.
        ref.child(theID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // isAdded guards against a callback arriving after the fragment left its activity,
                // when getActivity would return null.
                if (dataSnapshot.exists() && isAdded()) {
                    qModel = dataSnapshot.getValue(QModel.class);
                    qtxtview.setText(qModel.getQsnTxt().toString());
                    // getSpecialtyID is used as an index into the specialties array, so an ID of 2
                    // shows the array's third entry.
                    qspecialty.setText(getActivity().getResources().getStringArray(R.array.specialties)[qModel.getSpecialtyID()]);
                    if (qModel.getQimg() != null) {
                        Glide.with(App.getAppContext())
                                .load(qModel.getQimg())
                                .thumbnail(0.1f)
                                .into(qimgview);
                    }
                    // For a private question the asker's name and photo are never loaded, and
                    // those views keep their inflated content.
                    if (!qModel.isAskedPrivate()) {
                        // These two listeners stay registered, so later changes to the asker's
                        // name or photo keep updating the views.
                        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(qModel.getAskr()).child("this").child("displayname").addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    askertxt.setText(dataSnapshot.getValue().toString());
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(qModel.getAskr()).child("this").child("photourl").addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    Glide.with(App.getAppContext())
                                            .load(dataSnapshot.getValue())
                                            .thumbnail(0.1f)
                                            .into(psntphoto);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * theID is static, so the id set here is shared by every instance of this fragment, and the
     * last call wins. The model of the previous question is dropped until this one is read.
     */
    public void setQID(String id, boolean isSpocial) {
        this.theID = id;
        // Setting this after onCreate has run does not move ref or hiddenRef; they stay on the
        // branch chosen at creation.
        this.isSpocial = isSpocial;
        qModel = null;
    }

    public void publishQ() {
        // The question has not been read yet (or does not exist): there is nothing to answer.
        if (qModel == null) return;
        String the_answer = ansrtxt.getText().toString();
        // Blank input is rejected by its trimmed length, but the untrimmed text is what gets
        // stored.
        if (the_answer.trim().length() > 0) {
            qModel.setAnsrTxt(the_answer);
            qModel.setAnsrDr(App.mChannel());
            String adate = Myfun.getDate();
            qModel.setAnsrDate(adate);
            // imageurl is set only when an upload succeeds while this screen is open. An answer
            // published while the upload is still running goes out without the image.
            if (imageurl != null) {
                qModel.setAnsimg(imageurl);
            }
            Myfun.Answer(theID, qModel, isSpocial);
            // Special questions pass the absolute value of their own points, so a stored -15 gives
            // 15; public questions pass the remote-config Answer_cost instead.
            if (isSpocial) {
                Myfun.addPoint("answer", qModel.getqid(), (int) Math.abs(qModel.getPoints()));
            } else {
                int x = (int) App.mFirebaseRemoteConfig.getLong("Answer_cost");
                Myfun.addPoint("answer", qModel.getqid(), x);
            }
            notifypsnt();
            // imageurl is static, so it is cleared to stop the next answer, even on another
            // instance, from reusing this image.
            imageurl = null;
            getActivity().finish();
            // Runs after the activity is finished and touches no views, only database references;
            // it counts answers whether the question was special or public.
            App.mFirebaseDatabaseReference().child("Meta").child("PBLCQA").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Read-then-write increment: a stored 41 becomes 42.
                        long count = dataSnapshot.getValue(Long.class) + 1;
                        dataSnapshot.getRef().setValue(count);
                    } else {
                        // With no counter yet, it is seeded with the number of children under
                        // CHTS/PBLCQA, for example 10 answers give 10.
                        App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQA").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot answers) {
                                dataSnapshot.getRef().setValue(answers.getChildrenCount());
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
        } else {
            Myfun.SnackbarIt(getString(R.string.please_write_an_answer), getActivity());
        }
    }

    private static void notifypsnt() {
        // The chat channel is Const.Appch followed by the asker's id; the message text ends with
        // "_@@_" and the question id, so a reader of the message can split the id off.
        String channel = Const.Appch + qModel.getAskr();
        MsgModel msgModel = new MsgModel("your Question : \n" + qModel.getQsnTxt() + "\nhad been answered By Dr." +
                App.mUsername() + "_@@_" + qModel.getqid(), Myfun.getDate(), Const.Appch, Const.MSG_TYPE_Q);
        msgModel.setSeen(false);
        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel).child("chat").push().setValue(msgModel);
        // These writes add a Const.Appch entry to the asker's contacts so the new chat message has
        // a contact to appear under.
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(qModel.getAskr()).child("contacts").child(Const.Appch).child("chatdate").setValue("9");
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(qModel.getAskr()).child("contacts").child(Const.Appch).child("email").setValue(Const.Appch);
        gettoken();
    }

    private static void gettoken() {
        // Fetches the asker's stored token once; with no token saved, no push notification is
        // sent.
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(qModel.getAskr()).child("this").child("token").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    scndusertoken = String.valueOf(dataSnapshot.getValue().toString());
                    MainActivity.Companion.notifyqsnan(scndusertoken, qModel.getAskr());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void getImageFromLocalStorage() {
        //create an intent and navigate to android images directory

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, result_IMAGE_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == result_IMAGE_GALLERY) {
            // Skips only when the picker both returned no data and reported a cancel.
            if ((data == null && resultCode == Activity.RESULT_CANCELED) == false) {
                Uri uri = data.getData();
                String cppath = uri.toString().toLowerCase();
                if (cppath.contains("image") || cppath.contains("jpg") || cppath.contains("jpeg") || cppath.contains("png")) {
                    // A null bitmap from the compressor ends the flow silently, with no upload
                    // started.
                    Bitmap bmp = CompressorKt.compress(getActivity(), resultCode, data);
                    if (bmp != null) {
                        sendImage2Firebase(bmp);
                    }

                } else {
                    Myfun.SnackbarIt3(getString(R.string.choosephoto), getString(R.string.choose)).actionListener(new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            getImageFromLocalStorage();
                        }
                    })
                            .show(getActivity());
                }
            }
        }
    }

    private void sendImage2Firebase(Bitmap bmp) {
        uploadimagepb.setVisibility(View.VISIBLE);
        uploadimagepb.progressiveStart();
        //hold data in bytes form
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        //compress bitmap picture to png format at full quality
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        //stroe bitmap into byte array
        byte[] byteInputData = stream.toByteArray();
        StorageReference storageRef = storage.getReferenceFromUrl(Const.FBstorage_URL).child("qsns").child(App.mChannel());
        // The file goes under qsns, then the answerer's channel, then images, named by
        // Myfun.getDate().
        StorageReference riversRef = storageRef.child("images/" + Myfun.getDate());
        UploadTask uploadTask = riversRef.putBytes(byteInputData);
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // Upload callbacks can arrive after the fragment is detached, when getString and
                // the views are no longer usable, so they return early.
                if (!isAdded()) return;
                Myfun.SnackbarIt(getString(R.string.sent), getActivity());
                Uri downloadUrl = taskSnapshot.getDownloadUrl();
                glideit(riversRef);
                // The URL is stored only on success; on failure imageurl keeps whatever value it
                // had before.
                imageurl = downloadUrl.toString();
                uploadimagepb.progressiveStop();
            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (!isAdded()) return;
                Myfun.SnackbarIt(getString(R.string.uploadfaild), getActivity());
                uploadimagepb.progressiveStop();
            }
        });
    }

    /**
     * FirebaseImageLoader lets Glide load straight from a StorageReference, so the preview is
     * fetched from the uploaded file rather than drawn from the local bitmap.
     */
    public void glideit(StorageReference ref) {
        Glide.with(getActivity())
                .using(new FirebaseImageLoader())
                .load(ref)
                .asBitmap()
                .thumbnail(0.1f)
                .into(ansImg);
    }
}
