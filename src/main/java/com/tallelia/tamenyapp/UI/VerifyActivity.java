/*
 * Lets a doctor pick a licence photo from the gallery and submit it. onCreate wires the button to
 * a gallery pick with request code 235. onActivityResult compresses the picked image, previews it
 * and hands it to sendLicence, which uploads it as JPEG to Firebase Storage. Only once the upload
 * succeeds does it write the request record with the file's download URL. Each successful pick
 * uploads at once, and a snackbar reports success or failure.
 */
package com.tallelia.tamenyapp.UI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.CompressorKt;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.DrRQSTModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;

/**
 * A doctor asks to be verified: the picked photo of the medical licence is uploaded and a
 * DrRQSTModel request is written at USRS/DR_RQST/<channel> for the admins, who then set
 * USRS/DCRS/<channel>/verified.
 */
public class VerifyActivity extends AppCompatActivity {
    /**
     * onActivityResult matches this request code to tell the gallery pick apart from other
     * results.
     */
    private static final int result_IMAGE_GALLERY = 235;
    private ImageView licence;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Const.Darktheme ? R.style.Holo : R.style.AppTheme);
        setContentView(R.layout.activity_verify);
        licence = (ImageView) findViewById(R.id.img_licence);
        findViewById(R.id.btn_licence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), result_IMAGE_GALLERY);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a result other than RESULT_OK and is ignored without any
        // message.
        if (requestCode == result_IMAGE_GALLERY && resultCode == RESULT_OK) {
            Bitmap bmp = CompressorKt.compress(this, resultCode, data);
            if (bmp != null) {
                licence.setImageBitmap(bmp);
                sendLicence(bmp);
            } else {
                // A null bitmap means nothing usable came back; the user is asked to choose a
                // photo and nothing is uploaded.
                Myfun.SnackbarIt(getString(R.string.choosephoto), this);
            }
        }
    }

    private void sendLicence(Bitmap bmp) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The bitmap is re-encoded as JPEG at quality 90 of 100 into memory before upload.
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        // The same date string names the stored file and goes into the request, tying the record
        // to its upload.
        final String date = Myfun.getDate();
        UploadTask uploadTask = FirebaseStorage.getInstance().getReferenceFromUrl(Const.FBstorage_URL)
                .child("licences").child(App.mChannel()).child(date).putBytes(stream.toByteArray());
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // The request is built only here because it needs the download URL, which exists
                // only once the upload has finished.
                DrRQSTModel rqst = new DrRQSTModel(App.mChannel(), date, taskSnapshot.getDownloadUrl().toString());
                rqst.setName(App.mUsername());
                // The record is keyed by channel, so a later submission overwrites the earlier
                // request instead of adding another.
                App.mFirebaseDatabaseReference().child("USRS").child("DR_RQST").child(App.mChannel()).setValue(rqst);
                Myfun.SnackbarIt(getString(R.string.sent), VerifyActivity.this);
            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Myfun.SnackbarIt(getString(R.string.uploadfaild), VerifyActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
