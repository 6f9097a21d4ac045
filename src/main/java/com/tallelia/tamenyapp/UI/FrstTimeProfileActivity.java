/*
 * Runs first-time profile setup: the user gives a display name, an optional photo, a language and
 * a referral code, while the account kind comes from the intent's "type" extra ("doc", "inst" or
 * anything else). On next, the name goes to Firebase Auth and then to the database, a user record
 * is written under USRS/DATAUSRS/<channel>/this, and a doctor record under USRS/DCRS or a patient
 * record under USRS/PSNT is added. Welcome messages are then posted to the chat with Const.Appch,
 * the intro screen opens, and this one finishes. A photo picked from the gallery is uploaded to
 * Storage, and its URL in mpUrl is used as the profile photo if the upload ended before next was
 * tapped. Otherwise the Auth photo URL is used.
 */
package com.tallelia.tamenyapp.UI;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.RadioButton;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.DrModel;
import com.tallelia.tamenyapp.Utils.models.MsgModel;
import com.tallelia.tamenyapp.Utils.models.PsntModel;
import com.tallelia.tamenyapp.Utils.models.User;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.util.Locale;

import timber.log.Timber;

public class FrstTimeProfileActivity extends AppCompatActivity implements View.OnClickListener {

    boolean isFirst;
    EditText usernameview, RefCode;
    CircleImageView userphoto;
    private String ref;
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    /**
     * Request code shared by getImageFromLocalStorage and onActivityResult.
     */
    private int result_IMAGE_GALLERY = 303;
    private SmoothProgressBar uploadimagepb;
    UserProfileChangeRequest profileUpdateimg;
    UserProfileChangeRequest profileUpdateName;
    /**
     * mpUrl stays null until a photo upload succeeds; type is read once in onCreate and then used
     * again on next.
     */
    String usernameinput, type, mpUrl;
    private Dialog dialog;
    RadioButton ar, en;
    /**
     * Set only by tapping a radio button. The preselection in onCreate uses setChecked, which does
     * not fire click listeners, so an untouched choice leaves this null and next keeps the current
     * locale.
     */
    private String langstring;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Const.Darktheme = getSharedPreferences("Tameny", MODE_PRIVATE).getBoolean("Darktheme", false);
        if (Const.Darktheme) setTheme(R.style.Holo);
        else setTheme(R.style.AppTheme);

        // Referral code passed in by the caller, if any.
        ref = getIntent().getStringExtra("ref");
        setContentView(R.layout.activity_update_profile);
        usernameview = (EditText) findViewById(R.id.usernameedit);
        userphoto = (CircleImageView) findViewById(R.id.conact_photo);
        uploadimagepb = (SmoothProgressBar) findViewById(R.id.upoadstation);
        ar = (RadioButton) findViewById(R.id.radioarabic);
        ar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ar.isChecked())
                    langstring = "ar";
            }
        });
        en = (RadioButton) findViewById(R.id.radioenglish);
        en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (en.isChecked())
                    langstring = "en";
            }
        });


        uploadimagepb.setIndeterminateDrawable(new SmoothProgressDrawable.Builder(this)
                .interpolator(new AccelerateInterpolator()).build());

        // prefillUser dereferences the signed-in user, so it runs only when one exists.
        if (App.mFirebaseUser() != null) {
            prefillUser();
        }
        dialog = new Dialog(this);

        RefCode = (EditText) findViewById(R.id.ref_code);
        // A supplied code is hidden but still copied into the field, because next reads the field,
        // not ref.
        if (ref != null) {
            RefCode.setVisibility(View.GONE);
            RefCode.setText(ref);
        }
        // type is dereferenced here and in onClick, so the launching intent must carry this extra;
        // values other than "doc" and "inst" are treated as a patient.
        type = getIntent().getStringExtra("type");

        if (type.equals("doc"))
            userphoto.setImageResource(R.drawable.ic_doc);

        else if (type.equals("inst"))
            userphoto.setImageResource(R.drawable.ic_hospital);
        else userphoto.setImageResource(R.drawable.ic_person_black_100dp);

        // check language
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()))
            en.setChecked(true);
        else if (Locale.getDefault().getLanguage().equals(new Locale("ar").getLanguage()))
            ar.setChecked(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.changepic:
                changepic();
                break;

            case R.id.privacy:
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(App.mFirebaseRemoteConfig.getString("privacy_policy")));
                startActivity(intent);

                break;

            case R.id.next1:

                usernameinput = usernameview.getText().toString().trim();
                // A blank name skips only the profile update; the rest of next still runs.
                if (!TextUtils.isEmpty(usernameinput) && usernameinput.length() > 0) {

                    profileUpdateName = new UserProfileChangeRequest.Builder()
                            .setDisplayName(usernameinput)
                            .build();

                    // The database copy of the name is written only after Auth accepts the update,
                    // so both hold the same value.
                    App.mFirebaseUser().updateProfile(profileUpdateName).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful())
                                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("displayname").setValue(usernameinput);
                        }
                    });
                }


                // "doc" and "inst" both mark the user as a doctor and write a doctor record;
                // "inst" differs only in the institution flag passed on.
                if (type.equals("doc")) {
                    Const.isAdoc = true;
                    set1sTimeDr(false);
                    // openTouturial calls finish(), which only schedules closing, so the language
                    // and referral steps below still run.
                    openTouturial();
                } else if (type.equals("inst")) {
                    Const.isAdoc = true;
                    set1sTimeDr(true);
                    openTouturial();
                }
                else {
                    Const.isAdoc = false;
                    Set1sTimePsnt();
                    openTouturial();
                }
                // Updates the base context's resources and the process default locale, then stores
                // the code, e.g. "ar", under the user's this node.
                if (langstring != null) {
                    Locale locale = new Locale(langstring);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.setLayoutDirection(locale);
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config,
                            getBaseContext().getResources().getDisplayMetrics());
                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child(Const.FB_CHILD_lang).setValue(langstring);
                }
                // Codes of three or more characters after trimming are rewarded, e.g. "AB" is
                // ignored while "AB1" is passed on.
                if (RefCode.getText().toString().trim().length() > 2)
                    Myfun.RewardRef(RefCode.getText().toString().trim());
                SplashActivity.Companion.getmeta();
                break;


        }
    }





    /**
     * Pushes two messages into the chat keyed Const.Appch + channel (a welcome text and a link).
     * push() gives each a unique key, so neither overwrites the other. Const.Appch is then added
     * to the user's contacts with fixed chatdate and email values.
     */
    private void sayhellopsnt() {
        String channel = Const.Appch + App.mChannel();
        MsgModel msgModel = new MsgModel(getString(R.string.welcome_msg_psnt), Myfun.getDate(), Const.Appch, Const.MSG_TYPE_TXT);
        MsgModel msgModel2 = new MsgModel("https://social.example/app-page", Myfun.getDate(), Const.Appch, Const.MSG_TYPE_lnk);
        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel).child("chat").push().setValue(msgModel);
        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel).child("chat").push().setValue(msgModel2);
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").child(Const.Appch).child("chatdate").setValue("9");
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").child(Const.Appch).child("email").setValue(Const.Appch);

    }

    /**
     * Same writes as sayhellopsnt, apart from the welcome text meant for doctors.
     */
    private void sayhellodr() {
        String channel = Const.Appch + App.mChannel();
        MsgModel msgModel = new MsgModel(getString(R.string.welcome_msg_dr), Myfun.getDate(), Const.Appch, Const.MSG_TYPE_TXT);
        MsgModel msgModel2 = new MsgModel("https://social.example/app-page", Myfun.getDate(), Const.Appch, Const.MSG_TYPE_lnk);
        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel).child("chat").push().setValue(msgModel);
        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel).child("chat").push().setValue(msgModel2);
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").child(Const.Appch).child("chatdate").setValue("9");
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").child(Const.Appch).child("email").setValue(Const.Appch);

    }

    /**
     * Finishing removes this screen from the back stack, so Back from the intro does not return to
     * setup.
     */
    private void openTouturial() {
        Intent intent = new Intent(this, MIntroActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * Photo precedence: the uploaded mpUrl first, then the Auth photo URL, otherwise none.
     */
    private void Set1sTimePsnt() {
        User user = new User(App.mChannel(), false);
        if (mpUrl == null) {
            if (App.mFirebaseUser().getPhotoUrl() != null)
                user.setPhotourl(App.mFirebaseUser().getPhotoUrl().toString());
        } else
            user.setPhotourl(mpUrl);

        if (App.mUsername() != null)
            user.setDisplayname(App.mUsername());
        PsntModel psntModel = new PsntModel(App.mChannel());
        psntModel.setSignupdate(Myfun.getDate());
        // setValue replaces the whole this node with the new User object.
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").setValue(user);
        App.mFirebaseDatabaseReference().child("USRS").child("PSNT").child(App.mChannel()).setValue(psntModel);
        Myfun.check_frst_Points();


        sayhellopsnt();
    }

    /**
     * Same user record as the patient path; the extra doctor record starts unverified and with the
     * given institution flag.
     */
    private void set1sTimeDr(boolean isInst) {
        User user = new User(App.mChannel(), true);
        if (mpUrl == null) {
            if (App.mFirebaseUser().getPhotoUrl() != null)
                user.setPhotourl(App.mFirebaseUser().getPhotoUrl().toString());
        } else
            user.setPhotourl(mpUrl);

        if (App.mUsername() != null)
            user.setDisplayname(App.mUsername());
        DrModel drModel = new DrModel(App.mChannel());
        drModel.setSignupdate(Myfun.getDate());
        drModel.setVerified(false);
        drModel.setCity(999);
        drModel.setInstitution(isInst);
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").setValue(user);
        App.mFirebaseDatabaseReference().child("USRS").child("DCRS").child(App.mChannel()).setValue(drModel);


        sayhellodr();
    }


    private void changepic() {
        getImageFromLocalStorage(result_IMAGE_GALLERY);
    }

    /**
     * The request code is a parameter, but the only caller passes result_IMAGE_GALLERY.
     */
    private void getImageFromLocalStorage(int requestcode) {
        Intent i = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, requestcode);
    }


    private void prefillUser() {
        if (App.mUsername() != null)
            usernameview.setText(App.mUsername());
        // Glide refuses a destroyed activity, so the load runs only while the screen is alive.
        if (App.mFirebaseUser().getPhotoUrl() != null && (!isDestroyed()) && (!isFinishing()))
            Glide.with(this).load(App.mFirebaseUser().getPhotoUrl()).centerCrop().thumbnail(0.1f).into(userphoto);
    }


    /**
     * The object path is <channel>/images/<channel>, a fixed name per user, so each new upload
     * replaces the previous photo. The picked file is sent as it is, without compression.
     */
    private void sendProfileImage2Firebase(Uri uri) {
        final StorageReference storageRef = storage.getReferenceFromUrl(Const.FBstorage_URL).child(App.mChannel());
        final StorageReference riversRef = storageRef.child("images/" + App.mChannel());
        UploadTask uploadTask = riversRef.putFile(uri);

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Uri downloadUrl = taskSnapshot.getDownloadUrl();
                // The URL is stored before the destroyed check, so it is kept even if the preview
                // is skipped.
                mpUrl = downloadUrl.toString();
                // Glide refuses a destroyed activity (next pressed while the upload ran).
                if (isDestroyed())
                    return;

                Glide.with(FrstTimeProfileActivity.this).load(downloadUrl).thumbnail(0.1f).listener(new RequestListener<Uri, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {

                        // Returning false lets Glide go on with its default error handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // The progress bar stops only once the uploaded image has loaded into the
                        // view.
                        uploadimagepb.progressiveStop();

                        return false;
                    }
                }).centerCrop().into(userphoto);


            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Myfun.SnackbarIt(getString(R.string.uploadfaild), FrstTimeProfileActivity.this);
                uploadimagepb.progressiveStop();

                // Handle unsuccessful uploads
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d(" ", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Only a non-cancelled result of this request, with a URI, is handled.
        if (requestCode == result_IMAGE_GALLERY && (data != null && data.getData() != null && resultCode != RESULT_CANCELED)) {
            Uri uri = data.getData();
            String cppath = uri.toString().toLowerCase();
            // Type check by substring of the lower-cased URI, e.g. a MediaStore images URI
            // contains "image" and is accepted.
            if (cppath.contains("image") || cppath.contains("jpg") || cppath.contains("jpeg") || cppath.contains("png"))
                sendProfileImage2Firebase(uri);
            else {
                Myfun.SnackbarIt(getString(R.string.please_choose_photo), FrstTimeProfileActivity.this);
                // Returning here keeps the progress bar hidden when nothing is uploaded.
                return;
            }
            // Upload listeners run later on the main thread, so starting the bar after the upload
            // was created still comes before any stop call.
            uploadimagepb.setVisibility(View.VISIBLE);
            uploadimagepb.progressiveStart();


        }
    }
}
