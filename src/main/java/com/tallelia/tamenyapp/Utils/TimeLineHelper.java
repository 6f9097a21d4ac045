/*
 * Binds the cards of a RecyclerView timeline from Firebase Realtime Database data, for five card
 * kinds: questions, posts, videos, tests and ads. Each FromBaseModel method reads only the id of
 * the Model it receives and fetches the full record from under CHTS. It then either passes the
 * typed model to the matching populate method, or collapses the card when the record is missing or
 * the activity is destroyed. The populate methods fill the one shared CardViewHelper holder type,
 * load images with Glide, read author names and photos once, and route taps to ExtensionsKt and
 * Myfun helpers. Like counts, like state and bookmark icons follow live listeners registered
 * through listen, and every method that calls listen first calls release, so a recycled holder
 * keeps listeners only for the item it shows now.
 */
package com.tallelia.tamenyapp.Utils;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.ExtensionsKt;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.ViewImgActivity;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView;
import com.tallelia.tamenyapp.Utils.models.AdModel;
import com.tallelia.tamenyapp.Utils.models.Model;
import com.tallelia.tamenyapp.Utils.models.PostModel;
import com.tallelia.tamenyapp.Utils.models.PsntModel;
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.tallelia.tamenyapp.Utils.models.TestModel;
import com.tallelia.tamenyapp.Utils.models.VideoModel;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Only static binding helpers and int constants; the only per-item state is the live map kept in
 * each holder.
 */
public class TimeLineHelper {
    public static final int Q_MODEL=0;
    public static final int P_MODEL=1;
    public static final int V_MODEL=2;
    public static final int T_MODEL=3;
    public static final int A_MODEL=4;
    /**
     * One holder type serves every card kind, so it carries the views of all of them. findViewById
     * returns null for an id missing from the inflated layout; populatePost checks bookmarks for
     * null before each use, while the other populate methods use it directly.
     */
    public static class CardViewHelper extends RecyclerView.ViewHolder {
        public  TextView specialty;
        public  CircleImageView userphoto;
        public  TextView username;
        public  TextView date;
        public  LinearLayout vidCard;
        public  ImageView thumbnail;
        public  TextView text;
        public  LinearLayout cardq;
        public  TextView qtxt;
        public  ImageView qimgview;
        public  View separator3;
        public  CircleImageView drphoto;
        public  TextView drname;
        public  TextView adate;
        public  TextView atxt;
        public  ImageView aimgview;
        public  LinearLayout cardpost;
        public  ImageView ppic;
        public  RelativeLayout linearLayout2;
        public  View separator2;
        public  LinearLayout likeview;
        public  ImageView likebutton;
        public  TextView likecount;
        public  LinearLayout shareview;

        public  LinearLayout moreview;
        public  TextView head;
        public  TextView post;
        public  ImageView more;
        public   RelativeLayout header;
        public ImageView bookmarks;

        /**
         * These are read only by populateTest and populateAd. Being nested, the holder exposes its
         * private fields to the enclosing class's static methods, since Java grants an enclosing
         * class access to the private members of its nested classes.
         */
        private LinearLayout cardTest;
        private ImageView imgTest;
        private Button btnStart;
        private MyTextView txtDiscr,txtad;
        private ImageView imgad;
        // The live listeners of the item bound last, with their refs; they are removed before the
        // holder is bound again, so they neither pile up nor write an earlier item into the holder.
        private final Map<ValueEventListener, DatabaseReference> live = new HashMap<>();

        /**
         * Every view is looked up once per holder, so binding never repeats findViewById. The like
         * views are found by the qlikeicon and qliketxt ids whatever the card kind.
         */
        public CardViewHelper(View itemView) {super(itemView);
            specialty = itemView.findViewById(R.id.topic);
            userphoto = itemView.findViewById(R.id.userphoto);
            username = itemView.findViewById(R.id.username);
            date = itemView.findViewById(R.id.date);
            vidCard = itemView.findViewById(R.id.vid_card);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            text = itemView.findViewById(R.id.text);
            cardq = itemView.findViewById(R.id.cardq);
            qtxt = itemView.findViewById(R.id.qtxt);
            qimgview = itemView.findViewById(R.id.qimgview);
            separator3 = itemView.findViewById(R.id.separator3);
            drphoto = itemView.findViewById(R.id.drphoto);
            drname = itemView.findViewById(R.id.drname);
            adate = itemView.findViewById(R.id.adate);
            atxt = itemView.findViewById(R.id.atxt);
            aimgview = itemView.findViewById(R.id.aimgview);
            cardpost = itemView.findViewById(R.id.cardpost);
            ppic = itemView.findViewById(R.id.ppic);
            linearLayout2 = itemView.findViewById(R.id.linearLayout2);
            separator2 = itemView.findViewById(R.id.separator2);
            likeview = itemView.findViewById(R.id.likeview);
            likebutton = itemView.findViewById(R.id.qlikeicon);
            likecount = itemView.findViewById(R.id.qliketxt);
            shareview = itemView.findViewById(R.id.shareview);

            moreview = itemView.findViewById(R.id.moreview);
            head = itemView.findViewById(R.id.head);
            post = itemView.findViewById(R.id.post);
            more = itemView.findViewById(R.id.more);
            header = itemView.findViewById(R.id.header);
            bookmarks = itemView.findViewById(R.id.bookmark);

            cardTest= itemView.findViewById(R.id.card_test);
            imgTest= itemView.findViewById(R.id.img_test);
            btnStart= itemView.findViewById(R.id.btn_start);
            txtDiscr= itemView.findViewById(R.id.txt_discr);
            txtad= itemView.findViewById(R.id.txt_ad);
            imgad= itemView.findViewById(R.id.img_ad);

        }
    }

    /**
     * Attaches the listener to ref as a live listener and records the pair. addValueEventListener
     * returns the same listener it was given, so the map is keyed by listener, and two listeners
     * on one ref stay two entries. The first callback delivers the current value, and later ones
     * follow each change.
     */
    private static void listen(CardViewHelper viewHolder, DatabaseReference ref, ValueEventListener listener) {
        viewHolder.live.put(ref.addValueEventListener(listener), ref);
    }

    /**
     * Detaches every recorded listener from its ref, then empties the map. On a holder with no
     * entries it does nothing, so each populate method can call it first without checking.
     */
    private static void release(CardViewHelper viewHolder) {
        for (Map.Entry<ValueEventListener, DatabaseReference> e : viewHolder.live.entrySet()) e.getValue().removeEventListener(e.getKey());
        viewHolder.live.clear();
    }

    /**
     * Fills a question card: question and answer text and images, topic, answerer name and photo,
     * dates, asker label, likes, bookmark and tap targets. release comes first, so the listeners
     * of the item this holder showed before stop writing into it.
     */
    public static void populateQ(final CardViewHelper viewHolder, final QModel model, final int position, final Activity activity){
        release(viewHolder);
        // When id is null, the qid value is copied in, so the BOOKMARKS path at the end, the share
        // link and Myfun.Bookmark use the qid. A non-null id is kept as it is.
        if(model.getId()==null){
            model.setId(model.getqid());
        }


        // Tapping the question text, the answer text or the more view opens the same question
        // through ExtensionsKt.openQ.
        viewHolder.qtxt.setText(model.getQsnTxt());
        viewHolder.qtxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExtensionsKt.openQ(model, activity);
            }
        });
        viewHolder.atxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExtensionsKt.openQ(model, activity);
            }
        });
        viewHolder.atxt.setText(model.getAnsrTxt());
        // The answerer's photo opens that user's profile with false as the second argument, as the
        // answerer's name does below.
        viewHolder.drphoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtensionsKt.openProfile(model.getAnsrDr(), false, activity);
            }
        });
        // The holder may still show a gender icon from an earlier question, so the default person
        // icon is set first. Only the PSNT read in the else branch further down replaces it.
        viewHolder.userphoto.setImageResource(R.drawable.ic_person_black_100dp);
        viewHolder.specialty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        viewHolder.moreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExtensionsKt.openQ(model, activity);
            }
        });

        // The link ends in model.getId(), which may hold the qid copied in at the top of this
        // method.
        viewHolder.shareview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String deepLink = "https://links.example/question/" + model.getId();
                Timber.d("__::Getting dynamic link::__");
                // The question image, when present, becomes the share preview. Otherwise the photo
                // URL of the getAnsrDr user is read once; with no photo on record the link gets the
                // default picture.
                if (model.getQimg() != null){
                    ExtensionsKt.shareDynamicLink(activity, deepLink, model.getQsnTxt(), model.getQsnTxt(), model.getQimg(), false);
                }else {
                    // This read runs once per tap. Its onCancelled is empty, so when the read
                    // fails shareDynamicLink is not called at all.
                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getAnsrDr()).child("this").child("photourl").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                                ExtensionsKt.shareDynamicLink(activity, deepLink, model.getQsnTxt(), model.getQsnTxt(), dataSnapshot.getValue(String.class), false);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                }

            }
        });

        // Both branches set visibility because the holder is reused. Without the GONE branch, a
        // question with no image would keep showing the image of the item bound before it.
        if (model.getQimg() != null){
            viewHolder.qimgview.setVisibility(View.VISIBLE);
            Glide.with(App.getAppContext())
                    .load(model.getQimg())
                    .thumbnail(0.5f)
                    .into(viewHolder.qimgview);

            // Opens ViewImgActivity with the image URL under the "theurl" extra key. The answer
            // image below does the same with its own URL.
            viewHolder.qimgview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity,ViewImgActivity.class);
                    intent.putExtra("theurl",model.getQimg());
                    activity.startActivity(intent);
                }
            });
        }else
            viewHolder.qimgview.setVisibility(View.GONE);

        // Same pattern as the question image: the view is shown and loaded for a non-null URL, and
        // hidden otherwise.
        if (model.getAnsimg() != null){
            viewHolder.aimgview.setVisibility(View.VISIBLE);
            Glide.with(App.getAppContext())
                    .load(model.getAnsimg())
                    .thumbnail(0.5f)
                    .into(viewHolder.aimgview);
            viewHolder.aimgview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity,ViewImgActivity.class);
                    intent.putExtra("theurl",model.getAnsimg());
                    activity.startActivity(intent);
                }
            });

        }else
            viewHolder.aimgview.setVisibility(View.GONE);

        // getSpecialtyID is used directly as an index into the specialties string array, so it
        // must lie between 0 and the array length minus one; for example, 2 selects the third
        // entry.
        viewHolder.specialty.setText(activity.getResources().getStringArray(R.array.specialties)[model.getSpecialtyID()]);

        // Determine if the current user has liked this Question and set UI accordingly
        if (model.getqid()!=null) {
            // This block binds likes, names, photos, dates and the asker label. When qid is null
            // none of it runs, and those views keep whatever the previous item left in them.
            if (model.getId()!=null) {
                    // The like count is the number of children under CHTS/LKS/<qid>; three
                    // children display "3", and an absent node displays "0". The listener stays
                    // attached while the holder shows this question, so the number follows later
                    // changes to that node.
                    listen(viewHolder, App.mFirebaseDatabaseReference().child("CHTS").child("LKS").child(model.getqid()), new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                viewHolder.likecount.setText(dataSnapshot.getChildrenCount() + "");
                            } else {
                                viewHolder.likecount.setText(0 + "");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                // Listens on the child of this question's likes that is keyed by App.mChannel().
                // If it exists, the filled red heart is shown, and if not, the outlined one. The
                // icon updates live while the holder shows this question.
                listen(viewHolder, App.mFirebaseDatabaseReference().child("CHTS").child("LKS").child(model.getqid()).child(App.mChannel()), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            viewHolder.likebutton.setImageResource(R.drawable.ic_favorite_red_24dp);
                        } else {
                            viewHolder.likebutton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The like toggle gets the qid, the same key that both like listeners above read
                // under CHTS/LKS.
                viewHolder.likeview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Myfun.likeQ(model.getqid());
                    }
                });
                // The answerer's photo URL and display name are read once with
                // addListenerForSingleValueEvent. These reads are not recorded by listen, so
                // release does not detach them, and each callback fires at most once.
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getAnsrDr()).child("this").child("photourl").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue()!=null) {
                            Glide.with(App.getAppContext())
                                    .load(dataSnapshot.getValue())
                                    .thumbnail(0.5f)
                                    .into(viewHolder.drphoto);
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // The name is set only when a value exists; a missing displayname leaves drname as
                // it was.
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getAnsrDr()).child("this").child("displayname").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue()!=null&&activity!=null) {
                            viewHolder.drname.setText(dataSnapshot.getValue().toString());
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                viewHolder.drname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExtensionsKt.openProfile(model.getAnsrDr(), false, activity);
                    }
                });
                // Dates prefer the numeric server time through Myfun.serverDateinterval and fall
                // back to the stored date through Myfun.dateinterval when the long is null. The
                // answer date and the question date each choose their source separately.
                if (model.getansServerDateLong() != null) {
                    viewHolder.adate.setText(Myfun.serverDateinterval(model.getansServerDateLong()));
                } else {
                    viewHolder.adate.setText(Myfun.dateinterval(model.getAnsrDate()));
                }

                if (model.getServerDateLong() != null) {
                    viewHolder.date.setText(Myfun.serverDateinterval(model.getServerDateLong()));
                } else {
                    viewHolder.date.setText(Myfun.dateinterval(model.getQsnDate()));
                }
                // When the question is not private and Const.isAdoc is true, the asker's display
                // name is shown and links to a profile opened with false. In every other case the
                // else branch below shows the asker's age and a gender icon instead of a name.
                if (!model.isAskedPrivate() && Const.isAdoc) {
                    if (Const.isAdoc) {
                        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getAskr()).child("this").child("displayname").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    viewHolder.username.setText(dataSnapshot.getValue().toString());
                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                        viewHolder.username.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ExtensionsKt.openProfile(model.getAskr(), false, activity);
                            }
                        });
                    } else {
                        App.mFirebaseDatabaseReference().child("USRS").child("PSNT").child(model.getAskr()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    PsntModel patient = dataSnapshot.getValue(PsntModel.class);
                                    if (patient.getBirthDate() != null && patient.getGender() != null) {
                                        int birthYear = Integer.valueOf(patient.getBirthDate().toString().split("/")[2]);
                                        int year = GregorianCalendar.getInstance().get(Calendar.YEAR);
                                        viewHolder.username.setText(patient.getGender() + " / " + (year - birthYear) + " Yr");
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                        viewHolder.username.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ExtensionsKt.openProfile(model.getAskr(), true, activity);
                            }
                        });
                    }
                } else {
                    // Reads the asker's PSNT record once. A missing record leaves username as it
                    // was and userphoto at the default person icon set at the top of this method.
                    App.mFirebaseDatabaseReference().child("USRS").child("PSNT").child(model.getAskr()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                PsntModel patient = dataSnapshot.getValue(PsntModel.class);
                                if (patient.getBirthDate() != null&&patient.getGender()!=null) {
                                    // The third slash-separated field of the birth date must be a
                                    // year in digits. The age is the current calendar year minus
                                    // that year, ignoring month and day: a birth year 30 below the
                                    // current year shows "30 Yr" even before the birthday.
                                    int birthYear = Integer.valueOf(patient.getBirthDate().toString().split("/")[2]);
                                    int year = GregorianCalendar.getInstance().get(Calendar.YEAR);
                                    viewHolder.username.setText((year - birthYear) + " Yr");
                                    // The gender string is lowercased and checked for the letter
                                    // f. "Female" becomes "female", which contains f, so it gets
                                    // the female icon; "Male" contains no f, so it gets the male
                                    // icon.
                                    if (patient.getGender().toLowerCase().contains("f")){
                                        viewHolder.userphoto.setImageResource(R.drawable.ic_female);
                                    }else {
                                        viewHolder.userphoto.setImageResource(R.drawable.ic_male);
                                    }
                                }else {
                                    // Without both a birth date and a gender, the person icon is
                                    // set again and username keeps its earlier text.
                                    viewHolder.userphoto.setImageResource(R.drawable.ic_person_black_100dp);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // The second openProfile argument is true here, where the display-name taps in
                    // this class pass false.
                    viewHolder.username.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ExtensionsKt.openProfile(model.getAskr(), true, activity);
                        }
                    });

                }
            }
        }
        // The bookmark listener sits outside the qid check, so it is attached for every question.
        // Its path uses id, which holds the qid when id was null on entry.
        listen(viewHolder, App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("BOOKMARKS").child(model.getId()), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    viewHolder.bookmarks.setImageResource(R.drawable.ic_bookmark_black_24dp);
                }else {
                    viewHolder.bookmarks.setImageResource(R.drawable.ic_bookmark_border_black_24dp);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Tapping hands the whole model to Myfun.Bookmark. The icon is set by the live listener
        // above, not by this click.
        viewHolder.bookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Myfun.Bookmark(model);
            }
        });
    }

    /**
     * Reads one question from CHTS/PBLCQA/<id> once and binds it. The callback runs after this
     * method returns, so the holder shows its previous content until the data arrives.
     */
    public static void populateQFromBaseModel(final CardViewHelper viewHolder, Model baseModel, final int position, final Activity activity){
        App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQA").child(baseModel.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // A missing record and a destroyed activity both lead to the collapse branch, so
                // nothing is bound into an activity that is already gone.
                if (dataSnapshot.exists()&&!activity.isDestroyed()) {
                    final QModel model = dataSnapshot.getValue(QModel.class);
                    // The question is bound before the deletions below, so a record removed here
                    // still shows on this pass.
                    populateQ(viewHolder, model, position, activity);
                    // A question with no asker is deleted from PBLCQA through the snapshot's own
                    // ref.
                    if (model.getAskr()==null){
                        dataSnapshot.getRef().removeValue();
                    }
                    // A hidden question is moved: it is written whole to CHTS/hidden/PBLCQA under
                    // the same id, then deleted from PBLCQA in the completion callback.
                    if (model.isHidden()){
                        App.mFirebaseDatabaseReference().child("CHTS").child("hidden").child("PBLCQA").child(model.getId()).setValue(model).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // onComplete is called when the copy task finishes, whether it
                                // succeeded or failed, so the removal waits for a copy that succeeded.
                                if (task.isSuccessful()) dataSnapshot.getRef().removeValue();
                            }
                        });
                    }

                }else {
                    // The card is collapsed in place rather than removed from the adapter. GONE
                    // hides it, and zero width and height in its RecyclerView.LayoutParams stop it
                    // taking space in the list. The cast holds because a RecyclerView sets
                    // RecyclerView.LayoutParams on its children.
                    final RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    viewHolder.itemView.setVisibility(View.GONE);
                    param.height = 0;
                    param.width = 0;
                    viewHolder.itemView.setLayoutParams(param);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Fills a post card. Every binding after release sits inside the null-id check, so a post
     * without an id only has the holder's previous listeners removed.
     */
    public static void populatePost(final CardViewHelper viewHolder, final PostModel model, final int position, final Activity activity){
        release(viewHolder);


        // Determine if the current user has liked this post and set UI accordingly
        if (model.getId()!=null) {
                // Same counter scheme as for questions, keyed by the post id under CHTS/LKS, with
                // the heart below keyed by App.mChannel().
                listen(viewHolder, App.mFirebaseDatabaseReference().child("CHTS").child("LKS").child(model.getId()), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            viewHolder.likecount.setText(dataSnapshot.getChildrenCount() + "");
                        } else {
                            viewHolder.likecount.setText(0 + "");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                listen(viewHolder, App.mFirebaseDatabaseReference().child("CHTS").child("LKS").child(model.getId()).child(App.mChannel()), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            viewHolder.likebutton.setImageResource(R.drawable.ic_favorite_red_24dp);
                        } else {
                            viewHolder.likebutton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // TextView treats a null text as empty, so a post with no head shows a blank
                // header rather than the previous item's text.
                viewHolder.post.setText(model.getPost());
                viewHolder.head.setText(model.getHead());

                if (model.getServerDateLong() != null) {
                    viewHolder.date.setText(Myfun.serverDateinterval(model.getServerDateLong()));
                } else {
                    viewHolder.date.setText(Myfun.dateinterval(model.getDate()));
                }
                // As with question images, both branches set visibility so that a reused holder
                // never keeps an earlier post's picture.
                if (model.getPicId() != null) {
                    viewHolder.ppic.setVisibility(View.VISIBLE);
                    // Glide.with(activity) refuses a destroyed activity, so the load is skipped in
                    // that case, while visibility and the click are still set. centerCrop fills
                    // the view and crops the overflow.
                    if (!activity.isDestroyed()) {
                        Glide.with(activity).load(model.getPicId())
                                .centerCrop()
                                .thumbnail(0.5f)
                                .into(viewHolder.ppic);
                    }
                    viewHolder.ppic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(activity,ViewImgActivity.class);
                            intent.putExtra("theurl",model.getPicId());
                            activity.startActivity(intent);
                        }
                    });
                } else
                    viewHolder.ppic.setVisibility(View.GONE);


                // Author photo and display name come from one-time reads of
                // USRS/DATAUSRS/<user>/this, as for the answerer of a question.
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getUser()).child("this").child("photourl").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue()!=null) {
                            Glide.with(App.getAppContext())
                                    .load(dataSnapshot.getValue())
                                    .thumbnail(0.5f)
                                    .into(viewHolder.userphoto);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getUser()).child("this").child("displayname").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue()!=null&&activity!=null) {
                            viewHolder.username.setText(dataSnapshot.getValue().toString());
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The more view opens the post through ExtensionsKt.openPost with the whole model.
                viewHolder.moreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ExtensionsKt.openPost(model, activity);
                    }
                });

                viewHolder.shareview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String deepLink = "https://links.example/post/" + model.getId();
                        Timber.d("getPicId >>>> " + model.getPicId());
                        // With a picture, the picture becomes the preview, and the head goes as
                        // the second text, or an empty string when the head is null. Without a
                        // picture, the author's photo URL is read once and the head is left out.
                        if (model.getPicId() != null) {
                            if (model.getHead() != null) {
                                ExtensionsKt.shareDynamicLink(activity, deepLink, model.getPost(), model.getHead(), model.getPicId(), false);
                            } else {
                                ExtensionsKt.shareDynamicLink(activity, deepLink, model.getPost(), "", model.getPicId(), false);
                            }
                        } else {
                            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getUser()).child("this").child("photourl").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    ExtensionsKt.shareDynamicLink(activity, deepLink, model.getPost(), "", dataSnapshot.getValue(String.class), false);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                    }
                });

                // Myfun.likeP receives the whole model, where questions pass only the qid.
                viewHolder.likeview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Myfun.likeP(model);
                    }
                });
                // getTopicId is a string here, parsed into an index of the specialties array: "4"
                // selects the fifth entry. A non-numeric string makes Integer.parseInt throw a
                // NumberFormatException.
                viewHolder.specialty.setText(activity.getResources().getStringArray(R.array.specialties)[Integer.parseInt(model.getTopicId())]);

                // This bookmark listener also checks the activity and a null view. With a
                // destroyed or finishing activity the filled icon is never set, and the outlined
                // icon shows even when the bookmark exists.
                listen(viewHolder, App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("BOOKMARKS").child(model.getId()), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()&&!activity.isDestroyed()&&!activity.isFinishing() && viewHolder.bookmarks != null){
                            viewHolder.bookmarks.setImageResource(R.drawable.ic_bookmark_black_24dp);
                        }else {
                            if (viewHolder.bookmarks != null)
                                viewHolder.bookmarks.setImageResource(R.drawable.ic_bookmark_border_black_24dp);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The click is wired only when the layout has a bookmark view, matching the null
                // checks in the listener above.
                if (viewHolder.bookmarks != null)
                viewHolder.bookmarks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Myfun.Bookmark(model);
                    }
                });

                // The name and the photo open the same author profile with false as the second
                // argument.
                viewHolder.username.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExtensionsKt.openProfile(model.getUser(), false, activity);
                    }
                });

                viewHolder.userphoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExtensionsKt.openProfile(model.getUser(), false, activity);
                    }
                });
            }


        }

    /**
     * Reads the post once from CHTS/POSTS/<id>. An existing record in a live activity is bound
     * through populatePost; anything else collapses the card as in populateQFromBaseModel.
     */
    public static void populatePostFromBaseModel(final CardViewHelper viewHolder, Model baseModel, final int position, final Activity activity){
        App.mFirebaseDatabaseReference().child("CHTS").child("POSTS").child(baseModel.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()&&!activity.isDestroyed()) {
                    final PostModel model = dataSnapshot.getValue(PostModel.class);
                    populatePost(viewHolder,model,position,activity);

                }else {
                    final RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    viewHolder.itemView.setVisibility(View.GONE);
                    param.height = 0;
                    param.width = 0;
                    viewHolder.itemView.setLayoutParams(param);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Fills a video card. As with posts, everything after release is bound only when the model has
     * an id.
     */
    public static void populateVid(final CardViewHelper viewHolder, final VideoModel model, final int position, final Activity activity){
        release(viewHolder);

        if (model.getId()!=null) {
            // Like count and like state for the video use the record id, not the YouTube id used
            // for the share link and thumbnail.
            listen(viewHolder, App.mFirebaseDatabaseReference().child("CHTS").child("LKS").child(model.getId()), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        viewHolder.likecount.setText(dataSnapshot.getChildrenCount() + "");
                    } else {
                        viewHolder.likecount.setText(0 + "");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            listen(viewHolder, App.mFirebaseDatabaseReference().child("CHTS").child("LKS").child(model.getId()).child(App.mChannel()), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        viewHolder.likebutton.setImageResource(R.drawable.ic_favorite_red_24dp);
                    } else {
                        viewHolder.likebutton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            viewHolder.text.setText(model.getTitle());


            viewHolder.moreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExtensionsKt.openVideo(model, activity);
                }
            });


            viewHolder.shareview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share link is built from getYTID, not from the record id used by the
                    // like and bookmark paths.
                    final String deepLink = "https://links.example/video/" + model.getYTID();
                    // When getUrl is non-null, the preview is the YouTube still image for that
                    // video id. Otherwise the uploader's photo URL is read once, and nothing is
                    // shared when that value is null.
                    if (model.getUrl() != null) {
                        ExtensionsKt.shareDynamicLink(activity, deepLink, model.getTitle(), "", "https://img.youtube.com/vi/" + model.getYTID() + "/0.jpg", false);
                    } else {
                        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getUser()).child("this").child("photourl").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    ExtensionsKt.shareDynamicLink(activity, deepLink, model.getTitle(), "", dataSnapshot.getValue(String.class), false);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }


                }
            });


            // Myfun.likeV receives the whole video model.
            viewHolder.likeview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Myfun.likeV(model);
                }
            });

            // One-time reads of the uploader's photo and name, not tracked by listen.
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getUser()).child("this").child("photourl").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        Glide.with(App.getAppContext())
                                .load(dataSnapshot.getValue())
                                .thumbnail(0.5f)
                                .into(viewHolder.userphoto);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getUser()).child("this").child("displayname").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null && activity != null) {
                        viewHolder.username.setText(dataSnapshot.getValue().toString());
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            // The server time is preferred; the stored date is the fallback when the long is null.
            if (model.getServerDateLong() != null) {

                viewHolder.date.setText(Myfun.serverDateinterval(model.getServerDateLong()));
            } else {

                viewHolder.date.setText(Myfun.dateinterval(model.getDate()));
            }
            // getTopicID is parsed to an index of specialties, just as a post's topic is.
            viewHolder.specialty.setText(activity.getResources().getStringArray(R.array.specialties)[Integer.parseInt(model.getTopicID())]);

            // The live bookmark icon for this video is keyed by its record id under the BOOKMARKS
            // node of App.mChannel().
            listen(viewHolder, App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("BOOKMARKS").child(model.getId()), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()){
                        viewHolder.bookmarks.setImageResource(R.drawable.ic_bookmark_black_24dp);
                    }else {
                        viewHolder.bookmarks.setImageResource(R.drawable.ic_bookmark_border_black_24dp);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            viewHolder.bookmarks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Myfun.Bookmark(model);
                }
            });

            // The name and the photo both open the uploader's profile with false as the second
            // argument.
            viewHolder.username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExtensionsKt.openProfile(model.getUser(), false, activity);
                }
            });

            viewHolder.userphoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExtensionsKt.openProfile(model.getUser(), false, activity);
                }
            });

            // The thumbnail is always loaded from the YouTube still image URL built from getYTID,
            // cropped to fill the view. Tapping it opens the video just as the more view does.
            Glide.with(activity).load("https://img.youtube.com/vi/" + model.getYTID() + "/0.jpg")
                    .centerCrop()
                    .thumbnail(0.5f)
                    .into(viewHolder.thumbnail);

            viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExtensionsKt.openVideo(model, activity);
                }
            });
        }
    }

    /**
     * Reads CHTS/VIDS/<id> once. A record whose id field is null is neither bound nor collapsed,
     * so the holder keeps whatever it showed before.
     */
    public static void populateVidFromBaseModel(final CardViewHelper viewHolder, Model baseModel, final int position, final Activity activity){
        App.mFirebaseDatabaseReference().child("CHTS").child("VIDS").child(baseModel.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()&&!activity.isDestroyed()) {
                    final VideoModel model = dataSnapshot.getValue(VideoModel.class);
                    if (model.getId()!=null) {
                     populateVid(viewHolder,model,position,activity);
                    }
                }else {
                    // Collapses a card whose record is missing or whose activity is destroyed, in
                    // the same way as the other FromBaseModel methods.
                    final RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    viewHolder.itemView.setVisibility(View.GONE);
                    param.height = 0;
                    param.width = 0;
                    viewHolder.itemView.setLayoutParams(param);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Fills a test card. Unlike posts and videos, there is no null-id guard, and model.getId()
     * feeds the LKS and BOOKMARKS paths directly; populateTestFromBaseModel sets it from the
     * snapshot key beforehand.
     */
    public static void populateTest(final CardViewHelper viewHolder, final TestModel model, final int position, final FragmentActivity activity){
        release(viewHolder);
        viewHolder.txtDiscr.setText(model.getDescription());
        // The test image loads with Glide tied to the activity, with a half-size thumbnail pass
        // first.
        Glide.with(activity)
                .load(model.getImageUrl())
                .thumbnail(0.5f)
                .into(viewHolder.imgTest);
        // The start button and the more view both open the test through ExtensionsKt.openTest.
        viewHolder.btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtensionsKt.openTest(model, activity);

            }
        });

        // Like count and like state follow the same CHTS/LKS scheme as the other card kinds, keyed
        // by the test id.
        listen(viewHolder, App.mFirebaseDatabaseReference().child("CHTS").child("LKS").child(model.getId()), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    viewHolder.likecount.setText(dataSnapshot.getChildrenCount() + "");
                } else {
                    viewHolder.likecount.setText(0 + "");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        listen(viewHolder, App.mFirebaseDatabaseReference().child("CHTS").child("LKS").child(model.getId()).child(App.mChannel()), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    viewHolder.likebutton.setImageResource(R.drawable.ic_favorite_red_24dp);
                } else {
                    viewHolder.likebutton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        viewHolder.moreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtensionsKt.openTest(model, activity);

            }
        });
        viewHolder.shareview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share uses fixed text with an empty second text and the test's own image as
                // the preview, with no database read.
                final String deepLink = "https://links.example/test/"+model.getId();
                ExtensionsKt.shareDynamicLink(activity, deepLink, "take this test on Tameny", "", model.getImageUrl(), false);
            }
        });

        // Myfun.likeT receives the whole test model.
        viewHolder.likeview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Myfun.likeT(model);
            }
        });
        // The author's photo and name come from one-time reads keyed by model.getUser().
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getUser()).child("this").child("photourl").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    Glide.with(App.getAppContext())
                            .load(dataSnapshot.getValue())
                            .thumbnail(0.5f)
                            .into(viewHolder.userphoto);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(model.getUser()).child("this").child("displayname").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null && activity != null) {
                    viewHolder.username.setText(dataSnapshot.getValue().toString());
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // The server time is preferred; the stored date is the fallback when the long is null.
        if (model.getServerDateLong() != null) {

            viewHolder.date.setText(Myfun.serverDateinterval(model.getServerDateLong()));
        } else {

            viewHolder.date.setText(Myfun.dateinterval(model.getDate()));
        }
        // getTopicID is parsed to an index of specialties; it must be a numeric string within the
        // array's range.
        viewHolder.specialty.setText(activity.getResources().getStringArray(R.array.specialties)[Integer.parseInt(model.getTopicID())]);

        // Live bookmark state for this test, removed by release at the next bind of the holder.
        listen(viewHolder, App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("BOOKMARKS").child(model.getId()), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    viewHolder.bookmarks.setImageResource(R.drawable.ic_bookmark_black_24dp);
                }else {
                    viewHolder.bookmarks.setImageResource(R.drawable.ic_bookmark_border_black_24dp);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        viewHolder.bookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Myfun.Bookmark(model);
            }
        });

        // The name and the photo both open the author's profile with false as the second argument.
        viewHolder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtensionsKt.openProfile(model.getUser(), false, activity);
            }
        });

        viewHolder.userphoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtensionsKt.openProfile(model.getUser(), false, activity);
            }
        });

    }

    /**
     * Reads CHTS/QuizsData/Tests/<id> once and binds it, or collapses the card when the record is
     * missing or the activity is destroyed.
     */
    public static void populateTestFromBaseModel(final CardViewHelper viewHolder, Model baseModel, final int position, final FragmentActivity activity){
        App.mFirebaseDatabaseReference().child("CHTS").child("QuizsData").child("Tests").child(baseModel.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()&&!activity.isDestroyed()) {
                    final TestModel model = dataSnapshot.getValue(TestModel.class);
                    // The id is taken from the snapshot key, which equals baseModel.getId()
                    // because the read was made at that child. populateTest then uses it for its
                    // likes, bookmark and share link.
                    model.setId(dataSnapshot.getKey());
                    populateTest(viewHolder,model,position,activity);
                }
                else {
                    final RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    viewHolder.itemView.setVisibility(View.GONE);
                    param.height = 0;
                    param.width = 0;
                    viewHolder.itemView.setLayoutParams(param);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Ads go through listen rather than a one-time read, so the card is rebuilt each time
     * CHTS/Ad/<id> changes, and it collapses if that node is later deleted. release first drops
     * the previous item's listeners, including an earlier ad listener.
     */
    public static void populateAdFromBaseModel(final CardViewHelper viewHolder, Model model, final int position, final FragmentActivity activity){
        release(viewHolder);
        listen(viewHolder, App.mFirebaseDatabaseReference().child("CHTS").child("Ad").child(model.getId()), new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()&&!activity.isDestroyed()) {
                    // Inside this callback the local AdModel named model hides the Model
                    // parameter; its id is then set from the snapshot key.
                    final AdModel model = dataSnapshot.getValue(AdModel.class);
                    model.setId(dataSnapshot.getKey());
                    populateAd(viewHolder,model,position,activity);
                }
                else {
                    final RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    viewHolder.itemView.setVisibility(View.GONE);
                    param.height = 0;
                    param.width = 0;
                    viewHolder.itemView.setLayoutParams(param);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }
    /**
     * Sets the ad's text and image, each only when non-null, so a null value leaves that view as
     * the previous bind left it. It attaches no listeners of its own.
     */
    private static void populateAd(CardViewHelper viewHolder, AdModel model, int position, FragmentActivity activity) {
        if(model.getText()!=null)
        viewHolder.txtad.setText(model.getText());
        // The ad image loads with Glide tied to the activity and with no thumbnail pass, unlike
        // the other images in this class.
        if(model.getImageUrl()!=null) {
            Glide.with(activity)
                   .load(model.getImageUrl())

                    .into(viewHolder.imgad);
        }
    }

}
