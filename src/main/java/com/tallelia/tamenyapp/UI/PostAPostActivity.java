/*
 * Lets the user write a post, attach either an uploaded image or a YouTube link, choose a
 * specialty, and hand the result to Myfun for posting. Links arrive two ways: the text watcher
 * scans the typed text, and the youtube button's dialog takes a single link. An image comes from
 * the gallery picker; it is compressed, uploaded to Firebase Storage, and its download URL is
 * kept. YoutubeUrl and ImageURL are the shared state: whichever is set last clears the other, and
 * checkData reads them to send a video post, an image post or a plain text post. A specialty must
 * be picked first, through a grid dialog that sets specialtyid.
 */
package com.tallelia.tamenyapp.UI;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.Adapters.topicsSubscribeAdapter;
import com.tallelia.tamenyapp.Utils.CompressorKt;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.MyViews.MyButton;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.Youtube.Youtube;
import com.tallelia.tamenyapp.Utils.models.PostModel;
import com.tallelia.tamenyapp.Utils.models.VideoModel;
import com.tallelia.tamenyapp.Utils.models.mTopic;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Button taps reach onClick, which dispatches on the view id; the thumbnail listener interface is
 * also implemented here.
 */
public class PostAPostActivity extends AppCompatActivity  implements View.OnClickListener,
        YouTubeThumbnailView.OnInitializedListener {
    private EditText post;
    private ImageView qimgview, img;
    private SmoothProgressBar uploadphotopb;
    /**
     * The post's attachment: the image download URL or the YouTube link. Every setter of one nulls
     * the other, so at most one is non-null.
     */
    private String ImageURL, YoutubeUrl;
    private RelativeLayout down;
    /**
     * Request code for the gallery pick; onActivityResult only handles results carrying this
     * value.
     */
    private int result_IMAGE_GALLERY = 298;
    private MyButton postit;
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    /**
     * One Dialog shared by the pickers; each use replaces its content view before showing it.
     */
    private Dialog dialog;
    private ActionBar actionBar;
    private Menu menu;
    Youtube.ThumbnailListener thumbnailListener = new Youtube.ThumbnailListener();
    private MyTextView specialtytxt;
    private View separator;
    private LinearLayout spcview;
    /**
     * Index into the unsorted R.array.specialties, sent as a string with every post. It is 0 until
     * chosen, so checkData tests specialtytxt to know whether a choice was made.
     */
    private int specialtyid;
    private boolean Darktheme;
    private YouTubeThumbnailView thumbnail;
    // Whether the text held the stored link before its last change (a dialog's link is not in it).
    private boolean linkInText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This preference only colors the bottom bar below; the theme itself follows
        // Const.Darktheme.
        Darktheme = getSharedPreferences("Tameny", MODE_PRIVATE).getBoolean("Darktheme", false);
        // setTheme must run before setContentView so that the inflated views take the theme.
        if (Const.Darktheme)
            setTheme(R.style.Holo);
        else
            setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_post_article);
        initView();
        if (Darktheme)
            down.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkd));

        // finish() does not return from onCreate, so the setup below still runs before the screen
        // closes.
        if (!App.mFirebaseRemoteConfig.getBoolean("post_on")) {
            Myfun.ToastIt(getString(R.string.unavilable_service),this);
            finish();
        }
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        dialog = new Dialog(this);
        // Thumbnail loading goes through thumbnailListener, not this activity's own
        // OnInitializedListener methods.
        thumbnail.initialize("YOUR_YOUTUBE_API_KEY", thumbnailListener);
        post.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Recorded before each edit so that afterTextChanged can tell whether this edit
                // removed the link, for example by deleting its last character.
                linkInText = YoutubeUrl != null && s.toString().contains(YoutubeUrl);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each token of the text is checked for a link, and a valid one takes over the
                // post. Setting YoutubeUrl clears ImageURL, so the post is then sent as a video
                // and the uploaded image is hidden. A link taken from the text goes once the text
                // no longer holds it.
                if (linkInText && !s.toString().contains(YoutubeUrl)) {
                    thumbnail.setVisibility(View.GONE);
                    YoutubeUrl = null;
                }
                // A case-insensitive pre-check. Text without "youtu" skips the token scan and can
                // show the uploaded image again.
                if (s.toString().toLowerCase().contains("youtu")) {
                    img.setVisibility(View.GONE);
                    // Splits on newlines and single spaces; two spaces in a row give an empty
                    // token, which matches neither branch.
                    String[] ss = s.toString().split("\n|\\ ");
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String token : ss)
                        if (token.toLowerCase().contains("youtube.com")) {
                            if (Myfun.IsYoutubeLink(token)) {
                                thumbnail.setVisibility(View.VISIBLE);
                                try {
                                    if (token.split("=").length > 1)
                                        thumbnail.setTag(token.split("=")[1]);
                                } catch (Exception e) {
                                    Timber.e(e);
                                }
                                // The loop goes on after a match, so a later valid token
                                // overwrites this one and the last link in the text wins.
                                YoutubeUrl = token;
                                ImageURL = null;
                                img.setVisibility(View.GONE);

                            } else if (YoutubeUrl != null)
                                if (!YoutubeUrl.toLowerCase().contains("youtu"))
                                    thumbnail.setVisibility(View.GONE);

                        } else if (token.toLowerCase().contains("youtu.be")) {
                            if (Myfun.IsYoutubeLink(token)) {
                                thumbnail.setVisibility(View.VISIBLE);
                                try {
                                    if (token.split("//")[1].split("/").length > 1)
                                        thumbnail.setTag(token.split("//")[1].split("/")[1]);
                                } catch (Exception e) {
                                    Timber.e(e);
                                }
                                YoutubeUrl = token;
                                ImageURL = null;
                                img.setVisibility(View.GONE);
                            } else if (YoutubeUrl != null)
                                if (!YoutubeUrl.toLowerCase().contains("youtu"))
                                    thumbnail.setVisibility(View.GONE);

                        }
                } else {
                    // No link text now. The image hidden at the top of the link branch is shown
                    // again if one was uploaded.
                    if (YoutubeUrl != null)
                        if (!YoutubeUrl.toLowerCase().contains("youtu"))
                            thumbnail.setVisibility(View.GONE);
                    if (ImageURL != null)
                        img.setVisibility(View.VISIBLE);
                }

            }

        });


    }

    private void initView() {
        spcview = (LinearLayout) findViewById(R.id.spcview);
        spcview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterspecialty();
            }
        });
        specialtytxt = (MyTextView) findViewById(R.id.specialtytxt);
        separator = findViewById(R.id.separator);
        img = (ImageView) findViewById(R.id.img);
        post = (EditText) findViewById(R.id.post);
        qimgview = (ImageView) findViewById(R.id.qimgview);
        uploadphotopb = (SmoothProgressBar) findViewById(R.id.uploadphotopb);
        down = (RelativeLayout) findViewById(R.id.down);
        postit = (MyButton) findViewById(R.id.postit);
        thumbnail = (YouTubeThumbnailView) findViewById(R.id.thumbnail);
    }

    /**
     * The specialty is checked first, then the trimmed text. YoutubeUrl is tested before ImageURL;
     * their setters keep them exclusive. Each branch closes the screen right after handing the
     * model to Myfun, with no result awaited here.
     */
    private void checkData() {
        String thePost = post.getText().toString().trim();
        if (specialtytxt.getText().toString().trim().length() > 0)
            if (thePost.length() > 0) {
                if (YoutubeUrl != null) {
                    VideoModel model = new VideoModel(YoutubeUrl,
                            App.mChannel(), Myfun.getDate(), String.valueOf(specialtyid));
                    model.setTitle(thePost.replace(YoutubeUrl, ""));
                    Myfun.PostVid(model);
                    finish();
                } else if (ImageURL != null) {
                    // An image post keeps the whole text and carries the download URL as its
                    // picture id.
                    PostModel postModel = new PostModel(thePost,
                            Myfun.getDate(), App.mChannel(), String.valueOf(specialtyid));
                    postModel.setPicId(ImageURL);
                    Myfun.PostAPost(postModel);
                    finish();
                } else {
                    PostModel postModel = new PostModel(thePost,
                            Myfun.getDate(), App.mChannel(), String.valueOf(specialtyid));
                    Myfun.PostAPost(postModel);
                    finish();
                }
            } else
                Myfun.SnackbarIt(getString(R.string.Write_post), this);
        else
            Myfun.SnackbarIt(getString(R.string.pick_specialty), this);
    }


    private void getspecialty() {
        dialog.setContentView(R.layout.mystringpicker2);
        Button b1 = dialog.findViewById(R.id.button1);
        final NumberPicker picker = dialog.findViewById(R.id.stringpicker1);
        picker.setMaxValue(getResources().getStringArray(R.array.specialties).length - 1);
        picker.setMinValue(0);
        final List list = Arrays.asList(getResources().getStringArray(R.array.specialties));
        Collections.sort(list);
        picker.setDisplayedValues((String[]) list.toArray());
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sp = String.valueOf(list.toArray()[picker.getValue()]);
                specialtytxt.setText(sp);
                List list = Arrays.asList(getResources().getStringArray(R.array.specialties));
                specialtyid = list.indexOf(sp);
                dialog.dismiss();
            }
        });
        dialog.setTitle(getString(R.string.choose_speciality));
        dialog.show();
    }

    /**
     * Shows every specialty as a three-column grid of tiles in the shared dialog; tapping one sets
     * both the label and specialtyid.
     */
    private void filterspecialty() {

        ArrayList<mTopic> topicList = new ArrayList<mTopic>();
        dialog.setContentView(R.layout.fragment_allqaa);


        RecyclerView recyclerView = (RecyclerView) dialog
                .findViewById(R.id.contactsRecyclerView);
        final String[] specialtiesList = getResources().getStringArray(R.array.specialties);
        topicsSubscribeAdapter adapter = new topicsSubscribeAdapter(this, topicList, true) {
            @Override
            public void OnItemClick(String s) {
                // s is parsed as an index into the resource array: "4" shows specialtiesList[4]
                // and sets specialtyid to 4, so ids follow resource order. Text that is not a
                // number throws NumberFormatException.
                String sp = String.valueOf(specialtiesList[Integer.parseInt(s)]);
                specialtytxt.setText(sp);
                specialtyid = Integer.parseInt(s);
                dialog.dismiss();
            }
        };

        for (int i = 0; i < specialtiesList.length; i++) {
            // Tile i carries id i with the name and icon at the same index, so Const.iconsList
            // needs at least as many entries as the specialties array, or this line throws an
            // index exception.
            topicList.add(new mTopic(i, specialtiesList[i], Const.iconsList[i]));
        }

        final RecyclerView.LayoutManager dLinearLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(dLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Caches as many views as there are specialties, so tiles that scroll off are kept rather
        // than rebound.
        recyclerView.setItemViewCacheSize(specialtiesList.length);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setAdapter(adapter);
        dialog.setTitle(getString(R.string.choose_speciality));
        dialog.show();


    }

    /**
     * Opens the system gallery; the pick comes back to onActivityResult under
     * result_IMAGE_GALLERY.
     */
    private void getImageFromLocalStorage() {
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, result_IMAGE_GALLERY);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == result_IMAGE_GALLERY) {
            // Cancelled picks and results without a URI are ignored with no message.
            if (data != null && data.getData() != null && resultCode != RESULT_CANCELED) {
                Uri uri = data.getData();
                String cppath = uri.toString().toLowerCase();
                if (cppath.contains("image") || cppath.contains("jpg") ||
                        cppath.contains("jpeg") || cppath.contains("png")) {

                    Bitmap bmp = CompressorKt.compress(PostAPostActivity.this,
                            resultCode, data);
                    // A null bitmap from the compressor ends the flow silently.
                    if (bmp != null)
                        sendImage2Firebase(bmp);
                } else
                    Myfun.SnackbarIt(getString(R.string.please_choose_photo), this);
            }
        }
    }

    /**
     * Uploads the bitmap's bytes to posts/<channel>/images/<date> under the storage root and, on
     * success, makes the image the post's attachment. Firebase runs both listeners on the main
     * thread once the upload ends.
     */
    private void sendImage2Firebase(Bitmap bmp) {
        uploadphotopb.setVisibility(View.VISIBLE);
        uploadphotopb.progressiveStart();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] data = baos.toByteArray();

        StorageReference storageRef = storage.getReferenceFromUrl(Const.FBstorage_URL).child("posts").child(App.mChannel());
        StorageReference riversRef = storageRef.child("images/" + Myfun.getDate());
        UploadTask uploadTask = riversRef.putBytes(data);
        uploadTask.addOnSuccessListener
                (new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot
                                                  taskSnapshot) {
                        // The screen may be gone (left or posted) before the upload ends.
                        if (isDestroyed())
                            return;
                        Myfun.SnackbarIt(getString(R.string.sent), PostAPostActivity.this);
                        img.setVisibility(View.VISIBLE);
                        Uri downloadUrl = taskSnapshot.getDownloadUrl();
                        glideit(downloadUrl);
                        // Taking the image drops any link and its thumbnail. A valid link still in
                        // the text comes back on the next edit, since afterTextChanged rescans the
                        // text and clears ImageURL again.
                        ImageURL = downloadUrl.toString();
                        YoutubeUrl = null;
                        thumbnail.setVisibility(View.GONE);
                        uploadphotopb.progressiveStop();

                    }
                });
        // On failure, ImageURL and YoutubeUrl keep whatever values they had before the upload.
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Myfun.SnackbarIt(getString(R.string.uploadfaild), PostAPostActivity.this);
                uploadphotopb.progressiveStop();
            }
        });
    }

    /**
     * Loads the uploaded image into img, showing a copy at a tenth of full size while the full
     * bitmap loads.
     */
    private void glideit(Uri downloadUrl) {
        Glide.with(this).
                load(downloadUrl).
                asBitmap().
                thumbnail(0.1f).
                into(img);
    }

    /**
     * Dispatches on the view id; any id not listed does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.youtube:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("add youtube link");


                // Set up the input
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                builder.setView(input);
                // Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String link = input.getText().toString();
                        // The trimmed input must be one word, so "a b" is refused. An empty entry
                        // splits into one empty string and is then refused by the "youtu" check.
                        if (link.trim().split(" ").length == 1)
                            if (link.contains("youtu")) {
                                thumbnail.setVisibility(View.VISIBLE);

                                // Initialized again for each link that passes the word check, with
                                // the same listener as in onCreate.
                                thumbnail.initialize("YOUR_YOUTUBE_API_KEY", thumbnailListener);

                                if (link.toLowerCase().contains("youtube.com")) {
                                    // Same parsing as the text watcher. An invalid link only hides
                                    // the thumbnail and leaves any earlier YoutubeUrl in place.
                                    if (Myfun.IsYoutubeLink(link)) {
                                        thumbnail.setVisibility(View.VISIBLE);
                                        try {
                                            if (link.split("=").length > 1)
                                                thumbnail.setTag(link.split("=")[1]);
                                        } catch (Exception e) {
                                            Timber.e(e);
                                        }
                                        // A dialog link is not put into the text, so later edits
                                        // never clear it through linkInText; a valid link typed
                                        // into the text still replaces it.
                                        YoutubeUrl = link;
                                        ImageURL = null;
                                        img.setVisibility(View.GONE);

                                    } else
                                        thumbnail.setVisibility(View.GONE);

                                } else if (link.toLowerCase().contains("youtu.be")) {
                                    if (Myfun.IsYoutubeLink(link)) {
                                        thumbnail.setVisibility(View.VISIBLE);
                                        try {
                                            if (link.split("//")[1].split("/").length > 1)
                                                thumbnail.setTag(link.split("//")[1].split("/")[1]);
                                        } catch (Exception e) {
                                            Timber.e(e);
                                        }
                                        YoutubeUrl = link;
                                        ImageURL = null;
                                        img.setVisibility(View.GONE);
                                    } else
                                        thumbnail.setVisibility(View.GONE);
                                }
                            } else
                                Myfun.ToastIt(getString(R.string.not_valid_youtube), PostAPostActivity.this);
                        else
                            Myfun.ToastIt(getString(R.string.not_valid_youtube), PostAPostActivity.this);

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
                break;
            case R.id.postit:
                checkData();
                break;
            case R.id.imgit:
                getImageFromLocalStorage();
                break;
            case R.id.exam:
                // This screen closes after starting the test composer, so back does not return to
                // it.
                startActivity(new Intent(this, PostATestActivity.class));
                finish();
                break;
        }

    }

    /**
     * Empty: the thumbnail view here is initialized with thumbnailListener rather than with this
     * activity.
     */
    @Override
    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {

    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

    }
}
