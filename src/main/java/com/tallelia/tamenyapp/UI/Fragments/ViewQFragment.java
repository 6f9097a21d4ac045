/*
 * Shows one public question and its answer from the Firebase Realtime Database, keyed by the ID
 * given through setid. Building the options menu calls getmodel, which keeps a live listener on
 * the question node. On every change that listener calls getdata to fill the text and images, the
 * answerer's photo and name, and the live like count and liked state. The value listeners and
 * likedRef are fields, so that a rebuilt menu or onDestroyView can detach the listeners attached
 * before. The menu lets the answering user switch the answer between view and edit mode, and
 * offers share, copy and report actions.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.ExtensionsKt;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.UI.ViewImgActivity;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.tallelia.tamenyapp.Utils.models.ReportModel;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import timber.log.Timber;

public class ViewQFragment extends Fragment {

    private TextView qtxt, atxt, likecount, drname, qspecialty;
    private ImageView likeimg, qimgview, aimgview;
    private CircleImageView drimg;
    /**
     * Found from the same qlikeicon view as likeimg; the liked listener and the like click handler
     * go through this reference.
     */
    private ImageView likebutton;
    /**
     * Key of the question under CHTS/PBLCQA and CHTS/LKS. It lives only in this field, and
     * getmodel runs only when it is non-null, so setid must come before the menu is built.
     */
    String ID;
    /**
     * Assigned in onCreateOptionsMenu before getmodel is called there, so the question listener
     * can already toggle edit.
     */
    MenuItem share, copy, edit, done;
    /**
     * Latest question from the database; null until the first onDataChange, which is why share and
     * copy check it.
     */
    QModel qModel;
    EditText editAnsText;
    // The live listeners on this question and its likes, removed with the view.
    ValueEventListener qListener, likesListener, likedListener;
    /**
     * Kept because the liked path ends in App.mChannel() at attach time, and the listener must
     * come off that same node.
     */
    DatabaseReference likedRef;


    public void setid(String id) {
        this.ID = id;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this onCreateOptionsMenu never runs, and that is where loading starts.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only views are bound here; no data is read until the menu is created.
        View view = inflater.inflate(R.layout.fragment_viewq, container, false);
        qtxt = view.findViewById(R.id.qtxt);
        atxt = view.findViewById(R.id.atxt);
        likeimg = view.findViewById(R.id.qlikeicon);
        likecount = view.findViewById(R.id.qliketxt);
        drimg = view.findViewById(R.id.drphoto);
        drname = view.findViewById(R.id.drname);
        qspecialty = view.findViewById(R.id.qspecialty);
        likebutton = view.findViewById(R.id.qlikeicon);
        qimgview = view.findViewById(R.id.qimgview);
        aimgview = view.findViewById(R.id.aimgview);
        editAnsText = view.findViewById(R.id.atxt_edit);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Attaches the single live listener on CHTS/PBLCQA/ID, removing the previous one first so menu
     * rebuilds never stack listeners.
     */
    private void getmodel() {
        // A menu created again replaces the listener of the one before.
        if (qListener != null)
            App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQA").child(ID).removeEventListener(qListener);
        // A value listener fires once with the current data and again on every change; the
        // returned listener is stored for later removal.
        qListener = App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQA").child(ID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node leaves the views as they were.
                if (dataSnapshot.exists()) {

                    qModel = dataSnapshot.getValue(QModel.class);
                    getdata(qModel);

                    // Edit shows only when Const.isAdoc is set and the answering user's key ansrDr
                    // equals the current user's App.mChannel().
                    if(Const.isAdoc&&qModel.getAnsrDr().equals(App.mChannel())&&edit != null) {
                        edit.setVisible(true);
                    }else{edit.setVisible(false);}
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Runs again on every change of the question, so it resets the click handlers and reattaches
     * the like listeners each time.
     */
    private void getdata(QModel qModel) {

        final QModel model = qModel;
        // The photo and name are read once each time the question is shown.
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(qModel.getAnsrDr()).child("this").child("photourl").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The stored photourl value is handed to Glide as the source, with a 10%-size
                // thumbnail shown while the full image loads.
                if (dataSnapshot.getValue() != null) {
                    Glide.with(App.getAppContext()).load(dataSnapshot.getValue()).thumbnail(.1f).into(drimg);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(qModel.getAnsrDr()).child("this").child("displayname").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    // The stored name is prefixed with no space, e.g. "X" shows as "Dr.X".
                    drname.setText("Dr." + dataSnapshot.getValue().toString());
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        qtxt.setText(qModel.getQsnTxt());
        atxt.setText(qModel.getAnsrTxt());
        // Preloading the edit box means edit mode starts from the current answer.
        editAnsText.setText(qModel.getAnsrTxt());

        drname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // model is the final copy, so the click uses the answerer from this call of
                // getdata.
                openProfile(model.getAnsrDr());
            }
        });
        drimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile(model.getAnsrDr());
            }
        });
        // Each image is loaded, and made clickable, only when its URL is set.
        if (qModel.getQimg()!=null){
            Glide.with(App.getAppContext()).load(qModel.getQimg()).thumbnail(.1f).into(qimgview);
            qimgview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the full-screen image viewer with the URL under the "theurl" extra.
                    Intent intent = new Intent(getActivity(),ViewImgActivity.class);
                    intent.putExtra("theurl",model.getQimg());
                    startActivity(intent);
                }
            });
        }
        if(qModel.getAnsimg()!=null){
            Glide.with(App.getAppContext()).load(qModel.getAnsimg()).thumbnail(.1f).into(aimgview);
            aimgview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(),ViewImgActivity.class);
                    intent.putExtra("theurl",model.getAnsimg());
                    startActivity(intent);
                }
            });
        }
        // get likes no.; the like listeners follow the likes live, one of each at a time.
        if (likesListener != null) {
            App.mFirebaseDatabaseReference().child("CHTS").child("LKS").child(ID).removeEventListener(likesListener);
            // likedRef still points at the node likedListener was added to, so the two listeners
            // come off together.
            likedRef.removeEventListener(likedListener);
        }
        likesListener = App.mFirebaseDatabaseReference().child("CHTS").child("LKS").child(ID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The count is the number of child keys under LKS/ID, one per liking user;
                    // three users show "3".
                    likecount.setText(String.valueOf(dataSnapshot.getChildrenCount()));
                } else {
                    // No likes node at all means zero likes.
                    likecount.setText("0");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // get if the current user likes the question
        likedRef = App.mFirebaseDatabaseReference().child("CHTS").child("LKS").child(ID).child(App.mChannel());
        // The red heart shows when the current user's child exists under the likes node, the
        // outline when it does not.
        likedListener = likedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    likebutton.setImageResource(R.drawable.ic_favorite_red_24dp);
                } else {
                    likebutton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        likebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the write is made here; the count and icon update through the two listeners
                // above.
                Myfun.likeQ(model.getqid());
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the same listeners from the same paths they were added to, so no callback
        // touches the views once they are gone.
        if (qListener != null)
            App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQA").child(ID).removeEventListener(qListener);
        if (likesListener != null) {
            App.mFirebaseDatabaseReference().child("CHTS").child("LKS").child(ID).removeEventListener(likesListener);
            likedRef.removeEventListener(likedListener);
        }
    }

    public void openProfile(String email) {
        Intent i = new Intent(App.getAppContext(), ProfileActivity.class);
        i.putExtra("scnduser", email);
        // The intent is built either way, but an activity starts only for a non-null key, passed
        // as "scnduser".
        if (email != null) startActivity(i);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.q_menu, menu);
        share = menu.findItem(R.id.share);
        copy = menu.findItem(R.id.copy);
        edit = menu.findItem(R.id.edit);
        done = menu.findItem(R.id.done);

        Drawable shareIcon = share.getIcon();
        // mutate() gives this menu its own drawable state, so the tint does not change the same
        // icon shared elsewhere; each of the four icons is tinted the same way.
        shareIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        share.setIcon(shareIcon);
        Drawable copyIcon = copy.getIcon();
        copyIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        copy.setIcon(copyIcon);

        Drawable editIcon = edit.getIcon();
        editIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        edit.setIcon(editIcon);

        Drawable doneIcon = done.getIcon();
        doneIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        done.setIcon(doneIcon);


        super.onCreateOptionsMenu(menu, inflater);

        // Loading starts only once the items exist and the fragment is attached; a rebuilt menu
        // reruns getmodel, which detaches the old listener first.
        if (ID != null && isAdded())
            getmodel();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Enters edit mode: only done stays in the menu, and the EditText takes the answer
            // TextView's place.
            case R.id.edit:

                copy.setVisible(false);
                share.setVisible(false);
                edit.setVisible(false);
                done.setVisible(true);
                atxt.setVisibility(View.GONE);
                editAnsText.setVisibility(View.VISIBLE);

                break;
            case R.id.share:

                // Sharing needs a loaded question with both question and answer text.
                if (qModel != null && qModel.getQsnTxt() != null&&qModel.getAnsrTxt() != null) {
                    //Sharing short dynamic link
                    String deepLink = "https://app.qa-share.example/question/" + qModel.getId();
                    Timber.d("__::Getting dynamic link::__");
                    // A link built from the question id is shared together with the question text
                    // and image.
                    ExtensionsKt.shareDynamicLink(getActivity(), deepLink, qModel.getQsnTxt(), "", qModel.getQimg(),false);
                }

                break;
            // Leaves edit mode and writes the trimmed text to ansrTxt only if it is non-blank. For
            // example "  " trims to empty and nothing is written. A write makes the question
            // listener refresh atxt.
            case R.id.done:

                copy.setVisible(true);
                share.setVisible(true);
                edit.setVisible(true);
                done.setVisible(false);
                atxt.setVisibility(View.VISIBLE);
                editAnsText.setVisibility(View.GONE);
                if(editAnsText.getText().toString().trim().length()>0)
                App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQA").child(ID).child("ansrTxt").setValue(editAnsText.getText().toString().trim());

                break;
            case R.id.copy:
                // Uses the android.text ClipboardManager, whose setText puts plain text on the
                // clipboard.
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (qModel != null)
                    if (qModel.getAnsrTxt() != null) {
                        // Copies the question and the answer, a question mark, and an invitation
                        // line with the store link.
                        cm.setText(qModel.getQsnTxt() + "\n" + qModel.getAnsrTxt() + " ? " + "\nask your own question on Tameny " + "\n https://play.google.com/store/apps/details?id=com.tallelia.tamenyapp");

                    } else {
                        cm.setText(qModel.getQsnTxt() + "\n ? " + "\nask your own question on Tameny " + "\n https://play.google.com/store/apps/details?id=com.tallelia.tamenyapp");

                    }
                Myfun.SnackbarIt(getActivity().getString(R.string.copied), getActivity());
                break;

            case R.id.rp_offensive:
                // push() makes a new unique key, so each report is stored as its own entry with
                // the type, reporting user, date and question ID.
                ReportModel reportModel = new ReportModel(ReportModel.typeOffensive, App.mChannel(), Myfun.getDate(), ID);
                App.mFirebaseDatabaseReference().child("REPORT").child("QSN").push().setValue(reportModel);
                return true;
            case R.id.rp_wrong:
                ReportModel reportModel2 = new ReportModel(ReportModel.typeWrong, App.mChannel(), Myfun.getDate(), ID);
                App.mFirebaseDatabaseReference().child("REPORT").child("QSN").push().setValue(reportModel2);
            default:
                return super.onOptionsItemSelected(item);

        }
        // Returning true marks the item as handled here.
        return true;

    }
}
