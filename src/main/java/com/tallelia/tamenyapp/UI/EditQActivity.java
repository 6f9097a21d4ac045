/*
 * Lets the user edit an existing public question stored in the Realtime Database under
 * CHTS/PBLCQ/<qid>, where qid comes from the launching intent. onCreate applies the saved theme,
 * binds the views and runs a one-shot read that fills the text box and image. Tapping the image
 * opens the gallery. A picked photo is compressed, uploaded to Firebase Storage as PNG bytes,
 * shown, and its download URL is kept in imageurl. Tapping edit writes the text back, plus
 * imageurl if an upload has already succeeded, and closes the screen. If edit is tapped before an
 * upload finishes, the stored image link is left as it was.
 */
package com.tallelia.tamenyapp.UI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.CompressorKt;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.io.ByteArrayOutputStream;

public class EditQActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code passed to startActivityForResult and compared in onActivityResult; the two uses
     * must agree.
     */
    private int result_IMAGE_GALLERY = 298;
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    /**
     * Null until an upload succeeds, so Editdata only replaces the stored image link after a new
     * photo has reached Storage.
     */
    private String imageurl;
    private SmoothProgressBar uploadimagepb;
    EditText qsntxt;
    ImageView qImage;
    String qid;
    int specialtyid = 0;
    CheckBox anonymous;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read into the shared Const.Darktheme and the theme is set before
        // setContentView, because views inflated earlier would keep the default theme.
        Const.Darktheme=getSharedPreferences("Tameny",MODE_PRIVATE).getBoolean("Darktheme",false);
        if (Const.Darktheme) setTheme(R.style.Holo);
        else setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_edit_q);
        qid = getIntent().getStringExtra("qid");
        // Shows the keyboard on entry and resizes the layout so the text box stays visible above
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        qsntxt = (EditText) findViewById(R.id.qsn_text);
        anonymous = (CheckBox) findViewById(R.id.anonymous);
        qImage = (ImageView) findViewById(R.id.qimgattach);
        uploadimagepb = (SmoothProgressBar) findViewById(R.id.upoadstation);

        uploadimagepb.setIndeterminateDrawable(new SmoothProgressDrawable.Builder(this)
                .interpolator(new AccelerateInterpolator()).build());

        // Runs only after the views are bound, since the read callback writes into qsntxt and
        // qImage.
        getdata();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retvalue;
        switch (item.getItemId()) {

            // The Up arrow closes the screen without saving anything.
            case android.R.id.home:
                finish();
                retvalue = true;
                break;
            default:
                retvalue = super.onOptionsItemSelected(item);
                break;
        }

        return retvalue;
    }

    private void getdata() {
        // A single-value listener reads the question once, so later remote changes do not
        // overwrite what the user is typing.
        App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQ").child(qid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                QModel model = dataSnapshot.getValue(QModel.class);
                qsntxt.setText(model.getQsnTxt());
                // place the cursor at the end of the text
                qsntxt.setSelection(qsntxt.getText().length());
                // Questions without an image skip the load, and the placeholder in qImage stays.
                if (model.getQimg() != null)
                    glideit(Uri.parse(model.getQimg()));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Each field is written to its own child, so other children of the question node are left
     * untouched; with no qid nothing is written.
     */
    private void Editdata(String text) {
        if (qid != null) {
            setqvalue("qsnTxt", text);
            if (imageurl != null)
                setqvalue("qimg", imageurl);
        }
    }

    private void setqvalue(String lab, String value) {
        App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQ").child(qid).child(lab).setValue(value);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qimgattach:
                getImageFromLocalStorage();
                break;
            case R.id.edit:
                String text = qsntxt.getText().toString();
                // The text is not trimmed, so a question made only of spaces still passes this
                // check.
                if (!TextUtils.isEmpty(text) && text.length() > 0) {
                    Editdata(text);
                    // The database writes are not awaited; the screen closes as soon as they are
                    // issued.
                    finish();
                } else
                    Myfun.SnackbarIt(getString(R.string.ask_question), this);
                break;
        }
    }

    private void getImageFromLocalStorage() {
        Intent i = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, result_IMAGE_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only this request, and only when the picker returned a URI and was not
        // cancelled.
        if (requestCode == result_IMAGE_GALLERY && (data != null && data.getData() != null && resultCode != RESULT_CANCELED)) {
            Uri uri = data.getData();
            String cppath = uri.toString().toLowerCase();
            if (cppath.contains("image") || cppath.contains("jpg") || cppath.contains("jpeg") || cppath.contains("png")) {
                Bitmap bmp = CompressorKt.compress(this, resultCode, data);
                // A null bitmap from the compressor means nothing is uploaded and no message is
                // shown.
                if (bmp != null)
                    sendImage2Firebase(bmp);
            } else
                Myfun.SnackbarIt(getString(R.string.choosephoto), this);
        }
    }

    private void sendImage2Firebase(Bitmap bmp) {
        // The bar is stopped in both the success and the failure listener.
        uploadimagepb.setVisibility(View.VISIBLE);
        uploadimagepb.progressiveStart();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);

        byte[] data = baos.toByteArray();
        // Uploads go under qsns/<channel>/images/, with each file named by Myfun.getDate().
        final StorageReference storageRef = storage.getReferenceFromUrl(Const.FBstorage_URL).child("qsns").child(App.mChannel());
        final StorageReference riversRef = storageRef.child("images/" + Myfun.getDate());
        UploadTask uploadTask = riversRef.putBytes(data);

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Myfun.SnackbarIt(getString(R.string.sent), EditQActivity.this);
                Uri downloadUrl = taskSnapshot.getDownloadUrl();
                glideit(downloadUrl);

                // imageurl is set only here, so Editdata picks up the newest successful upload.
                imageurl = downloadUrl.toString();
                uploadimagepb.progressiveStop();
            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Myfun.SnackbarIt(getString(R.string.uploadfaild), EditQActivity.this);
                uploadimagepb.progressiveStop();

                // Handle unsuccessful uploads
            }
        });
    }

    /**
     * Late upload or read callbacks can arrive after the screen closes, and Glide rejects a
     * destroyed activity, so those loads are skipped; thumbnail(0.1f) first shows a tenth-size
     * preview.
     */
    private void glideit(Uri downloadUrl) {
        if (!EditQActivity.this.isDestroyed() && (!EditQActivity.this.isFinishing()))
            Glide.with(EditQActivity.this).load(downloadUrl).asBitmap().thumbnail(0.1f).into(qImage);
    }
}
