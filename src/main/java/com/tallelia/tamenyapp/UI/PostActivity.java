/*
 * Shows one post, read once from CHTS/POSTS under an id taken from the last path segment of an
 * opening link or, failing that, from the "id" extra. When the post exists, the views are filled
 * and the like button is wired. Four listeners stay attached: the like state, the bookmark state,
 * and the author's photo and display name. Their references and listeners are kept in fields so
 * onDestroy can detach them. The menu's share and bookmark actions do nothing until the post has
 * loaded, while the two report actions need only the id.
 */
package com.tallelia.tamenyapp.UI;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.ExtensionsKt;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextViewsmall;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextViewsmallest;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.VoidFun;
import com.tallelia.tamenyapp.Utils.models.PostModel;
import com.tallelia.tamenyapp.Utils.models.ReportModel;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import timber.log.Timber;

public class PostActivity extends AppCompatActivity {
    private static final String TAG = "PostActivity";
    private FloatingActionButton likFab;
    /**
     * The post key used for every database path here; the report actions use it directly, so they
     * work even before the post has loaded.
     */
    String id;
    /**
     * Stays null until the single read finds an existing post; the share and bookmark menu actions
     * check it.
     */
    PostModel model;
    private Menu menu;
    private CircleImageView userphoto;
    private MyTextView username;
    private MyTextViewsmallest date;
    private MyTextViewsmall topic;
    private ImageView pic;
    private MyTextView head;
    private MyTextView post;
    /**
     * Assigned in onCreateOptionsMenu. If the bookmark listener fires before then, its update is
     * skipped and the icon stays as inflated until the bookmark node changes again.
     */
    MenuItem bookmark;
    // The live listeners, removed in onDestroy.
    private DatabaseReference likeRef, bookmarkRef, photoRef, nameRef;
    private ValueEventListener likeListener, bookmarkListener, photoListener, nameListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();
        // Opened from a deep link: the post id is the last path segment
        if (appLinkData != null) {
            // A link built by the share action ends in the post id, so opening it here yields that
            // same id back.
            id =  appLinkData.getLastPathSegment();
            Timber.d("ref is " + id);
        }else {
            id = getIntent().getStringExtra("id");
            Timber.d("here is your ref: " + id);
        }
        // Must run before the database read, because the read callbacks and PopulatePost write
        // into the views this looks up.
        initView();
        // A single read, so later edits to the post body are not shown; only the like, bookmark,
        // photo and name listeners keep updating. If the node is missing, nothing is filled and no
        // listener is attached, which is why onDestroy checks likeRef first.
        App.mFirebaseDatabaseReference().child("CHTS").child("POSTS").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    model = dataSnapshot.getValue(PostModel.class);
                    PopulatePost(model);
                    // The like button gets its click handler only here, after the post has loaded.
                    likFab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Myfun.likeP(model);
                        }
                    });
                    // This listener stays attached while the screen lives, so the heart follows the current user's entry
                    // under LKS/<postId>/<channel>. A present entry shows the filled red icon; an
                    // absent one shows the outline.
                    likeRef = App.mFirebaseDatabaseReference().child("CHTS").child("LKS").child(model.getId()).child(App.mChannel());
                    likeListener = likeRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()){
                                likFab.setImageResource(R.drawable.ic_favorite_red_24dp);
                            }else {
                                likFab.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // Presence of the post id under the current user's BOOKMARKS marks the post as
                    // bookmarked.
                    bookmarkRef = App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("BOOKMARKS").child(model.getId());
                    bookmarkListener = bookmarkRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()){
                                // The listener can fire before the options menu exists, in which
                                // case there is no item to update yet.
                                if (bookmark != null) {
                                    bookmark.setIcon(R.drawable.ic_bookmark_black_24dp);
                                    // setIcon loads a fresh, untinted drawable, so the tint is
                                    // applied again. mutate keeps the colour filter from spreading
                                    // to other users of the same drawable.
                                    Drawable bookmarkicon = bookmark.getIcon();
                                    bookmarkicon.mutate().setColorFilter(PostActivity.this.getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
                                    bookmark.setIcon(bookmarkicon);
                                }
                            }else {
                                if (bookmark != null) {
                                    bookmark.setIcon(R.drawable.ic_bookmark_border_black_24dp);
                                    Drawable bookmarkicon = bookmark.getIcon();
                                    bookmarkicon.mutate().setColorFilter(PostActivity.this.getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
                                    bookmark.setIcon(bookmarkicon);
                                }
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(com.tallelia.tamenyapp.R.menu.post_menu, menu);

        // Share and bookmark are tinted with the same colour that the bookmark listener reapplies
        // on each change.
        MenuItem share = menu.findItem(R.id.share);
        Drawable shareicon = share.getIcon();
        shareicon.mutate().setColorFilter(this.getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        share.setIcon(shareicon);

        bookmark = menu.findItem(R.id.bookmark);
        Drawable bookmarkicon = bookmark.getIcon();
        bookmarkicon.mutate().setColorFilter(this.getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        bookmark.setIcon(bookmarkicon);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the items handled here; other items fall to the default branch, which asks the
        // superclass.
        boolean proc = true;
        switch (item.getItemId()) {
            case R.id.share: {
                if (model == null) break; // not loaded yet, or no such post
                // The post id is the last path segment, matching how onCreate reads an id from an
                // opening link.
                String link = "https://app.postshare.example/post/" + model.getId();
                ExtensionsKt.shareDynamicLink(this,link,model.getPost(),"",model.getPicId(), false);
                break;
            }
            case R.id.bookmark: {
                if (model == null) break;
                Myfun.Bookmark(this.model);
            }
            break;
            case R.id.rp_offensive:

                // push() creates a new key each time, so repeated reports are stored as separate
                // entries under REPORT/Posts.
                ReportModel offensiveReport = new ReportModel(ReportModel.typeOffensive, App.mChannel(), Myfun.getDate(),id);
                App.mFirebaseDatabaseReference().child("REPORT").child("Posts").push().setValue(offensiveReport);


            break;
            case R.id.rp_wrong:

                ReportModel wrongReport = new ReportModel(ReportModel.typeWrong, App.mChannel(), Myfun.getDate(),id);
                App.mFirebaseDatabaseReference().child("REPORT").child("Posts").push().setValue(wrongReport);


            break;

            default:
                proc = super.onOptionsItemSelected(item);
                break;
        }
        return proc;
    }

    /**
     * Fills the text, date, picture and topic from the model and attaches the photo and name
     * listeners to the author's profile node. A null model leaves the views untouched.
     */
    private void PopulatePost(final PostModel model) {
        if (model != null) {
            post.setText(model.getPost());
            head.setText(model.getHead());
            // The server timestamp is used when present; otherwise the model's own date field is
            // formatted.
            if (model.getServerDateLong() != null) {
                date.setText(Myfun.serverDateinterval(model.getServerDateLong()));
            }else {
                date.setText(Myfun.dateinterval(model.getDate()));
            }

            if (model.getPicId() != null) {
                // thumbnail(0.1f) shows a tenth-size version while the full picture loads.
                Glide.with(this).load(model.getPicId()).centerCrop().thumbnail( 0.1f).into(pic);
                pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent newint = new Intent(PostActivity.this, ViewImgActivity.class);
                        // Tapping the picture opens ViewImgActivity with the same URL in the
                        // "theurl" extra.
                        newint.putExtra("theurl", model.getPicId());
                        startActivity(newint);
                    }
                });
            } else {
                // With no picture, the view is removed from layout so it leaves no blank space.
                pic.setVisibility(View.GONE);
            }
            // Watches the author's photourl, so a changed profile photo updates while the screen
            // is open; a null value leaves the current image.
            photoRef = App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getUser()).child("this").child("photourl");
            photoListener = photoRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        Glide.with(App.getAppContext()).load(dataSnapshot.getValue()).thumbnail( 0.1f).into(userphoto);
                    }
                }


                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Watches the author's displayname the same way; a null value leaves the current text.
            nameRef = App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getUser()).child("this").child("displayname");
            nameListener = nameRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        username.setText(dataSnapshot.getValue().toString());
                    }
                }


                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });


            // topicId is a numeric string indexing the specialties array; for example "2" picks
            // its third entry. A non-numeric value throws NumberFormatException, and an index past
            // the end throws ArrayIndexOutOfBoundsException.
            topic.setText(getResources().getStringArray(R.array.specialties)[Integer.parseInt(model.getTopicId())]);


            // Tapping either the name or the photo opens the author's profile.
            username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VoidFun.openProfile(model.getUser(), false,PostActivity.this);
                }
            });

            userphoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VoidFun.openProfile(model.getUser(), false,PostActivity.this);
                }
            });
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set only once the post was read.
        if (likeRef != null) {
            // likeRef is assigned after PopulatePost has set photoRef and nameRef, with
            // bookmarkRef assigned right after it in the same callback, so all four are set
            // whenever likeRef is.
            likeRef.removeEventListener(likeListener);
            bookmarkRef.removeEventListener(bookmarkListener);
            photoRef.removeEventListener(photoListener);
            nameRef.removeEventListener(nameListener);
        }
    }




    private void initView() {

        // The casts require the layout to declare these exact view types, or a ClassCastException
        // is thrown.
        userphoto = (CircleImageView) findViewById(R.id.userphoto);
        username = (MyTextView) findViewById(R.id.username);
        date = (MyTextViewsmallest) findViewById(R.id.date);
        topic = (MyTextViewsmall) findViewById(R.id.topic);
        pic = (ImageView) findViewById(R.id.ppic);
        head = (MyTextView) findViewById(R.id.head);
        post = (MyTextView) findViewById(R.id.post);
        likFab = (FloatingActionButton) findViewById(R.id.lik_fab);
    }
}
