/*
 * Lets a doctor edit their own profile, call and chat settings and clinic schedule in the Firebase
 * Realtime Database, all under USRS for the current App.mChannel(). onCreateView builds a ListView
 * whose header holds the profile form. onViewCreated then attaches live listeners (getDrdata) that
 * fill the form and set user, and a clinic adapter (setclinics) whose rows each nest a live list
 * of that clinic's time slots. Header rows open dialogs for call, chat and question settings and
 * for creating or editing clinics; most of these write to the database at once. The name, city,
 * practice year, specialties and about text are written only when the save menu item runs
 * savedata, and a picked gallery image is uploaded to Firebase Storage with its URL stored as
 * photourl.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.GetPointsActivity;
import com.tallelia.tamenyapp.Utils.Adapters.DrSpAdapter;
import com.tallelia.tamenyapp.Utils.CompressorKt;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.ClinicModel;
import com.tallelia.tamenyapp.Utils.models.DrModel;
import com.tallelia.tamenyapp.Utils.models.TimeModel;
import com.tallelia.tamenyapp.Utils.models.User;
import com.tallelia.tamenyapp.Utils.models.mTopic;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.database.FirebaseListAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class EditDrProfileFragment extends Fragment {


    private ListView mListview;

    private EditText drName;
    private EditText aboutme;
    private ImageView ContactPhoto;
    private MyTextView citytxt;
    /**
     * Used only by sendProfileImage2Firebase, which resolves Const.FBstorage_URL against it to
     * find the upload location.
     */
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    /**
     * Request code passed to startActivityForResult by getImageFromLocalStorage; onActivityResult
     * acts only on results carrying this same code.
     */
    private int result_IMAGE_GALLERY = 303;
    /**
     * Each dialog is created once in onCreate and reused for every opening. Every flow calls
     * setContentView first, so its views and listeners are rebuilt each time. dialog serves the
     * city picker, dialogc is shared by CallDialog, EditClinic and CreateClinic, dialogt is the
     * time-slot entry shared by all three, dialogsp holds the question settings and dialogpc the
     * chat settings.
     */
    private Dialog dialog, dialogc, dialogt, dialogsp,dialogpc;
    private SmoothProgressBar uploadimagepb;
    private EditText yearsView;
    /**
     * drSpList holds the raw parts of the stored specialtyIDs string. drSpListint holds their
     * parsed indices and pre-checks items in getSpeciality. specialities holds the indices chosen
     * in that dialog, as strings, and savedata writes them only when it is not empty.
     */
    String[] drSpList;
    ArrayList<String> specialities = new ArrayList<>();
    ArrayList<Integer> drSpListint = new ArrayList<>();
    /**
     * Set by getDrdata's listener on the "this" node and null until the first snapshot arrives;
     * the settings click handlers in onViewCreated do nothing while it is null.
     */
    User user;
    Dialog SpecialityDialog;
    LinearLayout VidcallSettings;
    LinearLayout VoicecallSettings;
    LinearLayout PrivateChatSettings;
    LinearLayout SpecialqSettings;
    private Button addClinic;

    /**
     * Live adapter for the clinic list; kept so onDestroy can detach it.
     */
    private FirebaseListAdapter<ClinicModel> mFirebaseAdapter;
    /**
     * Reassigned by populateIt on every clinic row bind, so it holds the adapter of the most
     * recently bound row.
     */
    private FirebaseListAdapter<TimeModel> mFirebaseAdapter2;
    // every clinic row's times adapter, each cleaned up at destroy
    private final ArrayList<FirebaseListAdapter<TimeModel>> clinicTimesAdapters = new ArrayList<>();
    // getDrdata's persistent listeners, removed in onDestroyView
    private DatabaseReference drThisRef, drRef;
    private ValueEventListener drThisListener, drListener;
    private TextView specialityView;
    private UserProfileChangeRequest profileUpdatename;
    private UserProfileChangeRequest profileUpdateimg;
    /**
     * 999 means no city was picked in this session; savedata writes city only after getcity
     * replaces it with an index into R.array.cityarray.
     */
    private int cityIndex;

    /**
     * Dialogs are built here rather than in onCreateView because every settings and clinic flow
     * reuses the same instances. setHasOptionsMenu(true) is what makes onCreateOptionsMenu and
     * onOptionsItemSelected run for this fragment.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Timber.e("edit dr");
        super.onCreate(savedInstanceState);
        dialog = new Dialog(getActivity());
        dialogc = new Dialog(getActivity());
        dialogt = new Dialog(getActivity());
        dialogsp = new Dialog(getActivity());
        dialogpc = new Dialog(getActivity());
        SpecialityDialog = new Dialog(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // set the menu design
        inflater.inflate(R.menu.save, menu);
        // tint the save icon in the menu
        MenuItem saveItem = menu.findItem(R.id.save);
        Drawable icon = saveItem.getIcon();
        // mutate() gives this icon its own drawable state, so the SRC_IN colour filter does not
        // spread to other places that load the same icon resource.
        icon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        saveItem.setIcon(icon);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.save:
                // savedata reads the form views and only starts its database writes; finish() then
                // closes the activity without waiting for them. savedata must therefore run first,
                // while the views still hold the user's input.
                savedata();
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_editdrprofile, container, false);
        // Reset on every view creation, so a recreated view starts with no city choice pending.
        cityIndex = 999;


        mListview = (ListView) rootView.findViewById(R.id.contactsRecyclerView);


        // Inflated with a null parent because it becomes the list's header, not a child of
        // container; every header field below is looked up on headerView, not rootView.
        View headerView = inflater.inflate(R.layout.header_editprofiledr, null);
        // The header holds several EditTexts, and this keeps the soft keyboard closed when the
        // screen opens until the user taps a field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        ContactPhoto = (ImageView) headerView.findViewById(R.id.conact_photo);
        drName = (EditText) headerView.findViewById(R.id.drname);
        citytxt = (MyTextView) headerView.findViewById(R.id.drcity);
        citytxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getcity();
            }
        });
        aboutme = (EditText) headerView.findViewById(R.id.draboutme);
        uploadimagepb = (SmoothProgressBar) headerView.findViewById(R.id.uploadimagepb);
        uploadimagepb.setIndeterminateDrawable(new SmoothProgressDrawable.Builder(getActivity())
                .interpolator(new AccelerateInterpolator())
                .build());

        ContactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changepic();
            }
        });


        addClinic = (Button) headerView.findViewById(R.id.addclnk);


        addClinic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creating a clinic is gated on points. The remote config value CreateClinic_min
                // is read as a long and cast to int, and CreateClinic opens only when App.points
                // is at least that value. For example, with a minimum of 50, a user with 49 points
                // gets the snackbar stating the minimum, with an action leading to
                // GetPointsActivity, and a user with 50 gets the dialog.
                int x=(int) App.mFirebaseRemoteConfig.getLong("CreateClinic_min");
                if(App.points >=x ){
                    CreateClinic();
                }else{
                    Myfun.SnackbarIt2(getString(R.string.no_points_msg)+x+" "+getString(R.string.le),getActivity()
                            ,getActivity().getString(R.string.get_points),new Intent(getActivity(), GetPointsActivity.class));
                }

            }
        });

        // The header is added here, and setclinics sets the adapter later in onViewCreated. Older
        // ListView versions require headers to be added before setAdapter, and this order meets
        // that.
        mListview.addHeaderView(headerView);


        yearsView = (EditText) headerView.findViewById(R.id.yearsview);
        specialityView = (TextView) headerView.findViewById(R.id.speciltyview);
        VidcallSettings=(LinearLayout)headerView.findViewById(R.id.videocallsettings);
        VoicecallSettings=(LinearLayout)headerView.findViewById(R.id.voicecallsettings);
        PrivateChatSettings=(LinearLayout)headerView.findViewById(R.id.private_chat);
        SpecialqSettings=(LinearLayout)headerView.findViewById(R.id.special_q);
        // The settings rows and specialityView found above get their click listeners in
        // onViewCreated, once getDrdata has started loading user.
        return rootView;
    }



    /**
     * Edits the private question setting kept under DATAUSRS/<channel>/this as the private_Ask
     * flag and private_Ask_price. The switch enables or disables the price field as it changes.
     * Done with the switch on saves both values only when the price passes the minimum check
     * below. With the switch off, Done writes only the flag.
     */
    private void SpecialqSettingsDialg() {

        dialogsp.setContentView(R.layout.dialog_check_edit);
        final Switch radio=(Switch)dialogsp.findViewById(R.id.rd);
        final EditText edit=(EditText)dialogsp.findViewById(R.id.edt_txt);
        MyTextView txt1=(MyTextView) dialogsp.findViewById(R.id.txt1);
        txt1.setText(R.string.special_q_points_hint);
        if(user!=null){
            if(user.getPrivate_Ask_price()!=null){
                // Any minus sign in the stored price is stripped before it is shown, so the field
                // holds only digits when edited.
                edit.setText(user.getPrivate_Ask_price().replace("-",""));
            }
            radio.setChecked(user.getPrivate_Ask());
            if(radio.isChecked()){
                edit.setEnabled(true);


            }else{
                edit.setEnabled(false);

            }
        }
        radio.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
                if (isChecked){
                    edit.setEnabled(true);

                }else{
                    edit.setEnabled(false);

                }

            }
        });
        Button done=(Button)dialogsp.findViewById(R.id.done);
        radio.setText(R.string.radio_npecial_q);
        edit.setHint(R.string.special_q_points);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(radio.isChecked()){
                    if(edit.getText().toString().trim().length()>0){
                        // The check is strict and uses the absolute value of special_q_min. With a
                        // minimum of 20, entering 20 shows the minimum-price toast and 21 saves. A
                        // blank field gets the same toast through the else branch below, and the
                        // dialog stays open in both failing cases.
                        if((Integer.parseInt(edit.getText().toString()))>(Math.abs((App.mFirebaseRemoteConfig.getLong("special_q_min"))))){
                            App.mFirebaseDatabaseReference()
                                    .child("USRS")
                                    .child("DATAUSRS")
                                    .child(App.mChannel())
                                    .child("this")
                                    .child("private_Ask")
                                    .setValue(true);

                            App.mFirebaseDatabaseReference()
                                    .child("USRS")
                                    .child("DATAUSRS")
                                    .child(App.mChannel())
                                    .child("this")
                                    .child("private_Ask_price")
                                    .setValue(edit.getText().toString());
                            dialogsp.dismiss();
                        }else{
                            Myfun.ToastIt(getString(R.string.price_min_toast)+" "+App.mFirebaseRemoteConfig.getLong("special_q_min"),getActivity());

                        }

                    }else{
                        Myfun.ToastIt(getString(R.string.price_min_toast)+" "+App.mFirebaseRemoteConfig.getLong("special_q_min"),getActivity());
                    }
                }else{
                    // Switching off writes only private_Ask=false. private_Ask_price stays stored
                    // and is shown again the next time the dialog opens.
                    App.mFirebaseDatabaseReference()
                            .child("USRS")
                            .child("DATAUSRS")
                            .child(App.mChannel())
                            .child("this")
                            .child("private_Ask")
                            .setValue(false);
                    dialogsp.dismiss();
                }
            }
        });
        dialogsp.show();

    }

    /**
     * Edits the private chat setting using the same dialog_check_edit layout as the question
     * dialog, but shows its second row for a 30-day price. With the switch on, Done needs both
     * fields non-blank, then a 7-day price strictly above private_chat_7_min, then a 30-day price
     * strictly above private_chat_30_min. Only then does it write private_Chat=true and both
     * prices under this. The checks run in that order, so the toast names the first limit that
     * failed.
     */
    private void PrivateChatSettingsDialog() {

        dialogpc.setContentView(R.layout.dialog_check_edit);
        final Switch radio=(Switch)dialogpc.findViewById(R.id.rd);
        final EditText edit=(EditText)dialogpc.findViewById(R.id.edt_txt);
        final EditText edit2=(EditText)dialogpc.findViewById(R.id.edt_txt2);
        final MyTextView txt1=(MyTextView) dialogpc.findViewById(R.id.txt1);
        final MyTextView txt2=(MyTextView) dialogpc.findViewById(R.id.txt2);
        final LinearLayout lyt2=(LinearLayout)dialogpc.findViewById(R.id.lyt2);

        if(user!=null){
            if(user.getPrivate_Chat_7_price()!=null){
                edit.setText(user.getPrivate_Chat_7_price());
            }
            if(user.getPrivate_Chat_30_price()!=null){
                edit2.setText(user.getPrivate_Chat_30_price());
            }
            radio.setChecked(user.getPrivate_Chat());
            if(radio.isChecked()){
                edit.setEnabled(true);
                edit2.setEnabled(true);

            }else{
                edit.setEnabled(false);
                edit2.setEnabled(false);
            }
        }
        radio.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
                if (isChecked){
                    edit.setEnabled(true);
                    edit2.setEnabled(true);

                }else{
                    edit.setEnabled(false);
                    edit2.setEnabled(false);
                }

            }
        });
        // The second price row is made visible only here; the question dialog inflates the same
        // layout without it.
        lyt2.setVisibility(View.VISIBLE);
        Button done=(Button)dialogpc.findViewById(R.id.done);
        radio.setText(R.string.radio_private_chat);

        edit.setHint(R.string.chat_7days_hint);
        txt1.setText(R.string.chat_7days);

        edit2.setHint(R.string.chat_30days_hint);
        txt2.setText(R.string.chat_30days);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(radio.isChecked()){
                    if( (edit.getText().toString().trim().length()>0) && (edit2.getText().toString().trim().length()>0)){
                        if(Integer.parseInt(edit.getText().toString())> App.mFirebaseRemoteConfig.getLong("private_chat_7_min")){
                            if(Integer.parseInt(edit2.getText().toString())> App.mFirebaseRemoteConfig.getLong("private_chat_30_min")){
                                App.mFirebaseDatabaseReference()
                                        .child("USRS")
                                        .child("DATAUSRS")
                                        .child(App.mChannel())
                                        .child("this")
                                        .child("private_Chat")
                                        .setValue(true);
                                App.mFirebaseDatabaseReference()
                                        .child("USRS")
                                        .child("DATAUSRS")
                                        .child(App.mChannel())
                                        .child("this")
                                        .child("private_Chat_7_price")
                                        .setValue(edit.getText().toString());

                                App.mFirebaseDatabaseReference()
                                        .child("USRS")
                                        .child("DATAUSRS")
                                        .child(App.mChannel())
                                        .child("this")
                                        .child("private_Chat_30_price")
                                        .setValue(edit2.getText().toString());
                                dialogpc.dismiss();
                            }else{
                                Myfun.ToastIt(getString(R.string.price_min_toast)+" "+App.mFirebaseRemoteConfig.getLong("private_chat_30_min"),getActivity());

                            }
                        }else{
                            Myfun.ToastIt(getString(R.string.price_min_toast)+" "+App.mFirebaseRemoteConfig.getLong("private_chat_7_min"),getActivity());

                        }

                    }else{
                        // A blank field in either box reports the 7-day minimum, because both
                        // emptiness checks share this one branch.
                        Myfun.ToastIt(getString(R.string.price_min_toast)+" "+App.mFirebaseRemoteConfig.getLong("private_chat_7_min"),getActivity());
                    }
                }else{
                    // Switching off writes only private_Chat=false; both stored prices are kept
                    // and are prefilled next time.
                    App.mFirebaseDatabaseReference()
                            .child("USRS")
                            .child("DATAUSRS")
                            .child(App.mChannel())
                            .child("this")
                            .child("private_Chat")
                            .setValue(false);
                    dialogpc.dismiss();
                }
            }
        });
        dialogpc.show();

    }

    /**
     * getDrdata and setclinics run here because they need the views found in onCreateView. Every
     * handler below checks user, which getDrdata's listener sets on its first snapshot, so taps
     * made before the profile loads do nothing. The isAdded guard skips all of this if the
     * fragment is no longer attached.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(isAdded()){
            getDrdata();
            setclinics();

            VidcallSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(user!=null){
                        CallDialog(Const.FB_BCHILD_VideoCallTimes);
                    }
                }
            });
            VoicecallSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(user!=null) {
                        CallDialog(Const.FB_BCHILD_VoiceCallTimes);
                    }
                }
            });

            PrivateChatSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(user!=null) {
                        PrivateChatSettingsDialog();

                    }
                }
            });
            SpecialqSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(user!=null) {
                        SpecialqSettingsDialg();

                    }
                }
            });
            specialityView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(user!=null){
                        getSpeciality();
                    }

                }
            });
        }

    }


    /**
     * Shared editor for video and voice call availability; child is Const.FB_BCHILD_VideoCallTimes
     * or Const.FB_BCHILD_VoiceCallTimes. The slots live in DATAUSRS/<channel>/<child> and are
     * shown live with a clear button per row. The on/off flag and the price live under
     * DATAUSRS/<channel>/this, at child and child+"_price". New slots are written at once by
     * saveccalltime, while the flag and price are written only when Done is pressed.
     */
    private void CallDialog(final String child) {
        final ArrayList<TimeModel> list = new ArrayList<>();
        dialogc.setContentView(R.layout.dialog_call);
        ListView listView = (ListView) dialogc.findViewById(R.id.list);


        // This local adapter hides the field of the same name. It is detached in the dismiss
        // listener below and is not tracked in clinicTimesAdapters.
        FirebaseListAdapter<TimeModel> mFirebaseAdapter2 = new FirebaseListAdapter<TimeModel>(
                getActivity(),
                TimeModel.class,
                R.layout.card_times,
                App.mFirebaseDatabaseReference()
                        .child("USRS")
                        .child("DATAUSRS")
                        .child(App.mChannel())
                        .child(child)
        ) {
            @Override
            protected void populateView(View v, TimeModel ss, int position) {
                ImageView clear = (ImageView) v.findViewById(R.id.clear);
                clear.setVisibility(View.VISIBLE);
                clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getRef(position) is the database node behind this row, so clear deletes
                        // the slot itself, and the adapter's live listener then drops the row.
                        getRef(position).removeValue();
                    }
                });
                StringBuilder s = null;
                TextView time = (TextView) v.findViewById(R.id.time);
                TextView days = (TextView) v.findViewById(R.id.days);
                if (ss.isSat() || ss.isSun() || ss.isMon() || ss.isTue() || ss.isWed() || ss.isThr() || ss.isFri()) {
                    s = new StringBuilder();

                    if (ss.isSat()) s.append(getString(R.string.sat) + " ");
                    if (ss.isSun()) s.append(getString(R.string.sun) + " ");
                    if (ss.isMon()) s.append(getString(R.string.mon) + " ");
                    if (ss.isTue()) s.append(getString(R.string.tue) + " ");
                    if (ss.isWed()) s.append(getString(R.string.wed) + " ");
                    if (ss.isThr()) s.append(getString(R.string.thr) + " ");
                    if (ss.isFri()) s.append(getString(R.string.fri) + " ");


                }
                // s stays null when the slot has no day flag set, and the days line is then left
                // blank.
                days.setText(s);

                // Call slots are stored in the form returned by Myfun.time2Gmt, so they go back
                // through Gmt2Time before the 12-hour formatting. Clinic slots in populateIt and
                // EditClinic are stored as plain HH:mm and skip that step.
                time.setText(Myfun.from24to12(Myfun.Gmt2Time(ss.getFrom())) + "  -  " + Myfun.from24to12(Myfun.Gmt2Time(ss.getTo())));

            }
        };
        listView.setAdapter(mFirebaseAdapter2);
        dialogc.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // the dialog's live slot list stops listening once the dialog closes
                mFirebaseAdapter2.cleanup();
            }
        });
        matchparentit(dialogc);


        Button addtime = (Button) dialogc.findViewById(R.id.addtime);
        addtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One-element arrays let the picker callbacks below assign the chosen times. Both
                // stay null until picked, and Add refuses to save while either is still null.
                final String[] from = {null};
                final String[] to = {null};

                dialogt.setContentView(R.layout.dialog_clinictime);
                final TextView fromview = (TextView) dialogt.findViewById(R.id.fromview);
                fromview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int hour = 0;
                        int minute = 0;

                        TimePickerDialog mTimePicker;


                        // Opens at 00:00 with the default theme (0). The final false selects the
                        // 12-hour clock face.
                        mTimePicker = new TimePickerDialog(getActivity(), 0,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker,
                                                          int selectedHour, int selectedMinute) {

                                        // Both parts are padded to two digits with Locale.ENGLISH,
                                        // so 9:05 PM becomes "21:05" in ASCII digits whatever the
                                        // device locale. That string is shown through from24to12
                                        // and stored only after Myfun.time2Gmt.
                                        fromview.setText(Myfun.from24to12(String.format(Locale.ENGLISH, "%02d", selectedHour) + ":" + String.format(Locale.ENGLISH, "%02d", selectedMinute)));
                                        from[0] = Myfun.time2Gmt(String.format(Locale.ENGLISH, "%02d", selectedHour) + ":" + String.format(Locale.ENGLISH, "%02d", selectedMinute));

                                    }
                                }, hour, minute, false);
                        mTimePicker.setTitle(getString(R.string.select_time));

                        mTimePicker.show();
                    }
                });

                final TextView toview = (TextView) dialogt.findViewById(R.id.toview);
                toview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int hour = 0;
                        int minute = 0;

                        TimePickerDialog mTimePicker;

                        mTimePicker = new TimePickerDialog(getActivity(), 0,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker,
                                                          int selectedHour, int selectedMinute) {

                                        toview.setText(Myfun.from24to12(String.format(Locale.ENGLISH, "%02d", selectedHour) + ":" + String.format(Locale.ENGLISH, "%02d", selectedMinute)));
                                        to[0] = Myfun.time2Gmt(String.format(Locale.ENGLISH, "%02d", selectedHour) + ":" + String.format(Locale.ENGLISH, "%02d", selectedMinute));
                                    }
                                }, hour, minute, false);
                        mTimePicker.setTitle(getString(R.string.select_time));

                        mTimePicker.show();

                    }
                });


                final Button add = (Button) dialogt.findViewById(R.id.add);
                final CheckBox sat = (CheckBox) dialogt.findViewById(R.id.sat);
                final CheckBox sun = (CheckBox) dialogt.findViewById(R.id.sun);
                final CheckBox mon = (CheckBox) dialogt.findViewById(R.id.mon);
                final CheckBox tue = (CheckBox) dialogt.findViewById(R.id.tue);
                final CheckBox wed = (CheckBox) dialogt.findViewById(R.id.wed);
                final CheckBox thr = (CheckBox) dialogt.findViewById(R.id.thr);
                final CheckBox fri = (CheckBox) dialogt.findViewById(R.id.fri);

                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A slot needs both times and at least one weekday. When no day is ticked,
                        // the method returns before anything is saved and leaves dialogt open so a
                        // day can be ticked. A missing time shows the please-choose-time toast
                        // instead.
                        if (from[0] != null && to[0] != null) {


                            final TimeModel time = new TimeModel(from[0] + "-" + to[0], from[0], to[0]);


                            if (sat.isChecked()) time.setSat(true);
                            if (sun.isChecked()) time.setSun(true);
                            if (mon.isChecked()) time.setMon(true);
                            if (tue.isChecked()) time.setTue(true);
                            if (wed.isChecked()) time.setWed(true);
                            if (thr.isChecked()) time.setThr(true);
                            if (fri.isChecked()) time.setFri(true);
                            if (time.isSat() || time.isSun() || time.isMon() || time.isTue() || time.isWed() || time.isThr() || time.isFri()) {
                            } else {
                                Myfun.ToastIt(getString(R.string.please_choose_days), getActivity());

                                return;
                            }
                            StringBuilder s = new StringBuilder();
                            s.append(" {");
                            if (sat.isChecked()) s.append(getString(R.string.sat) + " ");
                            if (sun.isChecked()) s.append(getString(R.string.sun) + " ");
                            if (mon.isChecked()) s.append(getString(R.string.mon) + " ");
                            if (tue.isChecked()) s.append(getString(R.string.tue) + " ");
                            if (wed.isChecked()) s.append(getString(R.string.wed) + " ");
                            if (thr.isChecked()) s.append(getString(R.string.thr) + " ");
                            if (fri.isChecked()) s.append(getString(R.string.fri) + " ");

                            s.append("}");


                            // saveccalltime keys the slot by its from and to values, so a slot
                            // with the same pair as an existing one replaces it.
                            saveccalltime(time, child);
                            dialogt.dismiss();

                        } else {
                            Myfun.ToastIt(getString(R.string.please_choose_time), getActivity());
                        }

                    }
                });
                dialogt.show();
            }
        });

        Button done = (Button) dialogc.findViewById(R.id.done);
        final EditText priceview=(EditText)dialogc.findViewById(R.id.price);
        // A one-time read prefills the price field; if the price node does not exist yet, the
        // field is left empty.
        App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child("this")
                .child(child+"_price")
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if(dataSnapshot.exists()){
                                    priceview.setText(dataSnapshot.getValue(String.class));
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        }
                );

        // The switch starts from the user's stored VideoCallTimes or VoiceCallTimes flag. While it
        // is off, the price field and the add-time button are disabled and dimmed to half opacity;
        // the existing slot list stays visible and its clear buttons still work.
        final Switch aSwitch=(Switch)dialogc.findViewById(R.id.switch1);
        if(child.equals(Const.FB_BCHILD_VideoCallTimes)){
            if(user!=null){
                aSwitch.setChecked(user.getVideoCallTimes());
            }
            if(aSwitch.isChecked()){
                priceview.setEnabled(true);
                priceview.setAlpha((float) 1.0);
                addtime.setEnabled(true);
                addtime.setAlpha((float)1.0);
            }else{
                priceview.setEnabled(false);
                priceview.setAlpha((float) 0.5);
                addtime.setEnabled(false);
                addtime.setAlpha((float)0.5);
            }

        }else if(child.equals(Const.FB_BCHILD_VoiceCallTimes)){
            if(user!=null){
                aSwitch.setChecked(user.getVoiceCallTimes());
            }
            if(aSwitch.isChecked()){
                priceview.setEnabled(true);
                priceview.setAlpha((float) 1.0);
                addtime.setEnabled(true);
                addtime.setAlpha((float)1.0);
            }else{
                priceview.setEnabled(false);
                priceview.setAlpha((float) 0.5);
                addtime.setEnabled(false);
                addtime.setAlpha((float)0.5);
            }
        }
        // Listens for clicks rather than checked changes, so only the user's taps toggle the
        // controls. isChecked already holds the new state when onClick runs.
        aSwitch.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (aSwitch.isChecked()){
                                priceview.setEnabled(true);
                                priceview.setAlpha((float) 1.0);
                                addtime.setEnabled(true);
                                addtime.setAlpha((float) 1.0);

                        }else{
                            priceview.setEnabled(false);
                            priceview.setAlpha((float) 0.5);
                            addtime.setEnabled(false);
                            addtime.setAlpha((float) 0.5);
                        }
                    }
                }
        );
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With the switch on, the flag is written true first. The price is then written
                // trimmed, or "0" when blank. A one-time read of the slot node follows, and the
                // dialog closes only if at least one slot exists; otherwise the toast shows and
                // the dialog stays open, though the flag and price writes have already been sent.
                if(aSwitch.isChecked()){
                    App.mFirebaseDatabaseReference()
                            .child("USRS")
                            .child("DATAUSRS")
                            .child(App.mChannel())
                            .child("this")
                            .child(child)
                            .setValue(true);
                    if(priceview.getText().toString().trim().length()>0){

                        App.mFirebaseDatabaseReference()
                                .child("USRS")
                                .child("DATAUSRS")
                                .child(App.mChannel())
                                .child("this")
                                .child(child+"_price")
                                .setValue(priceview.getText().toString().trim());
                    }else{
                        App.mFirebaseDatabaseReference()
                                .child("USRS")
                                .child("DATAUSRS")
                                .child(App.mChannel())
                                .child("this")
                                .child(child+"_price")
                                .setValue("0");
                    }

                    App.mFirebaseDatabaseReference()
                            .child("USRS")
                            .child("DATAUSRS")
                            .child(App.mChannel())
                            .child(child)
                            .addListenerForSingleValueEvent(
                                    new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if(dataSnapshot.getChildrenCount()>0){
                                                dialogc.dismiss();
                                            }else{
                                                Myfun.ToastIt(getString(R.string.please_choose_time),getActivity());
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    }
                            );

                }else{
                    // Switching off writes only the flag false; the stored slots and price stay in
                    // place.
                    App.mFirebaseDatabaseReference()
                            .child("USRS")
                            .child("DATAUSRS")
                            .child(App.mChannel())
                            .child("this")
                            .child(child)
                            .setValue(false);
                    dialogc.dismiss();
                }

            }
        });
        dialogc.show();
    }

    /**
     * Writes one call slot under DATAUSRS/<channel>/<child>, keyed by its from and to values
     * joined with "_". Adding a slot whose from and to match an existing one therefore overwrites
     * it, day flags included.
     */
    private void saveccalltime(TimeModel time,String child) {

        App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child(child)
                .child(time.getFrom() + "_" + time.getTo())
                .setValue(time);
    }

    /**
     * Builds a three-column grid of every entry in R.array.specialties, using Const.iconsList at
     * the same index for each icon, so iconsList must be at least as long as that array. Items
     * whose index is in drSpListint start checked. Done copies the checked items' indices into
     * specialities and shows their titles in specialityView; nothing is written until savedata.
     */
    private void getSpeciality() {
        SpecialityDialog.setContentView(R.layout.dialog_list);

        RecyclerView recyclerView = (RecyclerView) SpecialityDialog.findViewById(R.id.contactsRecyclerView);

        ArrayList<mTopic> list = new ArrayList<>();
        final String[] specialtiesList = getResources().getStringArray(R.array.specialties);
        for (int i = 0; i < specialtiesList.length; i++) {
            if (drSpListint.contains(i)) {
                mTopic mTopic = new mTopic(i, specialtiesList[i], Const.iconsList[i]);
                mTopic.setChecked(true);
                list.add(mTopic);
            } else {

                list.add(new mTopic(i, specialtiesList[i], Const.iconsList[i]));
            }
        }
        LinearLayoutManager dLinearLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(dLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(true);
        final DrSpAdapter adapter = (new DrSpAdapter(getActivity(), list) {
            @Override
            public void OnItemClick(String s) {
                String speciality = String.valueOf(specialtiesList[Integer.parseInt(s)]);
            }
        });
        recyclerView.setAdapter(adapter);

        final Button done = (Button) SpecialityDialog.findViewById(R.id.button1);


        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared so the result reflects only this dialog's final selection. If everything
                // is unchecked it stays empty, and savedata then leaves the stored specialties as
                // they were.
                specialities.clear();
                StringBuilder s = new StringBuilder();
                for (mTopic spp : adapter.getItemList()) {
                    if (spp.isChecked()) {
                        Timber.e(spp.toString());
                        // Titles A and B give " A - B -"; removing the last character below leaves
                        // " A - B " for specialityView.
                        s.append(" " + spp.getTitle() + " -");
                        // The item list was built above in resource order, so an item's index in
                        // it is its specialty's index in R.array.specialties.
                        specialities.add(String.valueOf(adapter.getItemList().indexOf(spp)));
                    }
                }

                // The length check avoids deleting from an empty builder when no item is checked.
                if (s.length() > 0) s.deleteCharAt(s.length() - 1);
                specialityView.setText(s);
                SpecialityDialog.dismiss();
            }
        });


        SpecialityDialog.show();
    }

    /**
     * Binds the main list live to DATAUSRS/<channel>/Clinics. Each ClinicModel becomes a
     * card_clinic row filled by populateIt, and clinics added, edited or deleted in the database
     * appear without a reload.
     */
    private void setclinics() {

        mFirebaseAdapter = new FirebaseListAdapter<ClinicModel>(
                getActivity(),
                ClinicModel.class,
                R.layout.card_clinic,
                App.mFirebaseDatabaseReference()
                        .child("USRS")
                        .child("DATAUSRS")
                        .child(App.mChannel())
                        .child("Clinics")
        ) {

            @Override
            protected void populateView(View v, final ClinicModel clinicModel, int position) {

                populateIt(v, clinicModel, position);

            }
        };

        // Removes the ListView's divider between clinic cards and below the header.
        mListview.setDivider(null);
        mListview.setAdapter(mFirebaseAdapter);
    }

    /**
     * Fills one clinic row with its name, address and phone numbers, plus edit and delete buttons,
     * and nests that clinic's slot list. Rows can be rebound to other clinics, so every listener
     * is set again on each bind and captures the ClinicModel for the current position.
     */
    private void populateIt(View v, final ClinicModel clinic, int position) {

        final TextView cnameView = (TextView) v.findViewById(R.id.cname);
        TextView cadressView = (TextView) v.findViewById(R.id.caddress);

        ListView list = (ListView) v.findViewById(R.id.list);


        cnameView.setText(clinic.getName());
        cadressView.setText(clinic.getAddress());

        TextView contacts = (TextView) v.findViewById(R.id.contacts_in);

        contacts.setText(clinic.getPhoneNumbers());

        ImageView edit = (ImageView) v.findViewById(R.id.edit);
        edit.setVisibility(View.VISIBLE);

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditClinic(clinic);
            }
        });
        ImageView delete = (ImageView) v.findViewById(R.id.delete);
        delete.setVisibility(View.VISIBLE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.detete_clnk_title)
                        .setMessage(R.string.delete_clnk_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirmed deletion removes both the clinic node and its
                                // ClinicsTimes node, both keyed by clinic.getId(). The main list's
                                // live adapter then drops the row.
                                App.mFirebaseDatabaseReference()
                                        .child("USRS")
                                        .child("DATAUSRS")
                                        .child(App.mChannel())
                                        .child("Clinics")
                                        .child(clinic.getId())
                                        .removeValue();
                                App.mFirebaseDatabaseReference()
                                        .child("USRS")
                                        .child("DATAUSRS")
                                        .child(App.mChannel())
                                        .child("ClinicsTimes")
                                        .child(clinic.getId())
                                        .removeValue();

                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();

            }
        });
        // Each clinic row gets its own live adapter on that clinic's ClinicsTimes node, so slot
        // changes show up in the nested list. A rebound row's earlier adapter stops listening.
        if (list.getAdapter() instanceof FirebaseListAdapter) ((FirebaseListAdapter) list.getAdapter()).cleanup();
        // Stored in the field and also added to clinicTimesAdapters below, so onDestroy can detach
        // every row adapter created, not only the last one.
        mFirebaseAdapter2 = new FirebaseListAdapter<TimeModel>(
                getActivity(),
                TimeModel.class,
                R.layout.card_times,
                App.mFirebaseDatabaseReference()
                        .child("USRS")
                        .child("DATAUSRS")
                        .child(App.mChannel())
                        .child("ClinicsTimes")
                        .child(clinic.getId())
        ) {
            @Override
            protected void populateView(View v, TimeModel ss, int position) {
                StringBuilder s = null;
                TextView time = (TextView) v.findViewById(R.id.time);
                TextView days = (TextView) v.findViewById(R.id.days);
                if (ss.isSat() || ss.isSun() || ss.isMon() || ss.isTue() || ss.isWed() || ss.isThr() || ss.isFri()) {
                    s = new StringBuilder();

                    if (ss.isSat()) s.append(getString(R.string.sat) + " ");
                    if (ss.isSun()) s.append(getString(R.string.sun) + " ");
                    if (ss.isMon()) s.append(getString(R.string.mon) + " ");
                    if (ss.isTue()) s.append(getString(R.string.tue) + " ");
                    if (ss.isWed()) s.append(getString(R.string.wed) + " ");
                    if (ss.isThr()) s.append(getString(R.string.thr) + " ");
                    if (ss.isFri()) s.append(getString(R.string.fri) + " ");


                }
                days.setText(s);

                // Clinic slots are stored as plain HH:mm, so they go straight to from24to12, e.g.
                // "21:05" to its 12-hour form.
                time.setText(Myfun.from24to12(ss.getFrom()) + "  -  " + Myfun.from24to12(ss.getTo()));

            }
        };
        clinicTimesAdapters.add(mFirebaseAdapter2);

        list.setAdapter(mFirebaseAdapter2);

    }

    /**
     * Edits an existing clinic in the shared dialogc. Its slot list is live on ClinicsTimes/<id>
     * with clear buttons, and new slots are written at once by saveclnctime, so they stay saved
     * even if the dialog is dismissed without Done. Done copies the name, address and phone text
     * into the model and rewrites Clinics/<id> through saveclnc; no field is required to be
     * filled.
     */
    private void EditClinic(final ClinicModel clinic) {
        dialogc.setContentView(R.layout.dialog_clinic);
        ListView listView = (ListView) dialogc.findViewById(R.id.list);


        // This local adapter hides the field of the same name and is detached in the dismiss
        // listener below.
        FirebaseListAdapter<TimeModel> mFirebaseAdapter2 = new FirebaseListAdapter<TimeModel>(
                getActivity(),
                TimeModel.class,
                R.layout.card_times,
                App.mFirebaseDatabaseReference()
                        .child("USRS")
                        .child("DATAUSRS")
                        .child(App.mChannel())
                        .child("ClinicsTimes")
                        .child(clinic.getId())
        ) {
            @Override
            protected void populateView(View v, TimeModel ss, int position) {
                ImageView clear = (ImageView) v.findViewById(R.id.clear);
                clear.setVisibility(View.VISIBLE);
                clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getRef(position).removeValue();
                    }
                });
                StringBuilder s = null;
                TextView time = (TextView) v.findViewById(R.id.time);
                TextView days = (TextView) v.findViewById(R.id.days);
                if (ss.isSat() || ss.isSun() || ss.isMon() || ss.isTue() || ss.isWed() || ss.isThr() || ss.isFri()) {
                    s = new StringBuilder();

                    if (ss.isSat()) s.append(getString(R.string.sat) + " ");
                    if (ss.isSun()) s.append(getString(R.string.sun) + " ");
                    if (ss.isMon()) s.append(getString(R.string.mon) + " ");
                    if (ss.isTue()) s.append(getString(R.string.tue) + " ");
                    if (ss.isWed()) s.append(getString(R.string.wed) + " ");
                    if (ss.isThr()) s.append(getString(R.string.thr) + " ");
                    if (ss.isFri()) s.append(getString(R.string.fri) + " ");


                }
                days.setText(s);

                time.setText(Myfun.from24to12(ss.getFrom()) + "  -  " + Myfun.from24to12(ss.getTo()));

            }
        };
        listView.setAdapter(mFirebaseAdapter2);
        dialogc.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // the dialog's live slot list stops listening once the dialog closes
                mFirebaseAdapter2.cleanup();
            }
        });


        final EditText name = (EditText) dialogc.findViewById(R.id.cname);
        final EditText address = (EditText) dialogc.findViewById(R.id.caddress);
        final EditText contacts = (EditText) dialogc.findViewById(R.id.enableview);


        name.setText(clinic.getName());
        address.setText(clinic.getAddress());
        contacts.setText(clinic.getPhoneNumbers());


        Button addtime = (Button) dialogc.findViewById(R.id.addtime);
        addtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] from = {null};
                final String[] to = {null};

                dialogt.setContentView(R.layout.dialog_clinictime);
                final TextView fromview = (TextView) dialogt.findViewById(R.id.fromview);
                fromview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int hour = 0;
                        int minute = 0;

                        TimePickerDialog mTimePicker;


                        mTimePicker = new TimePickerDialog(getActivity(), 0,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker,
                                                          int selectedHour, int selectedMinute) {

                                        fromview.setText(Myfun.from24to12(String.format(Locale.ENGLISH, "%02d", selectedHour) + ":" + String.format(Locale.ENGLISH, "%02d", selectedMinute)));
                                        // Stored as plain HH:mm, e.g. "21:05", with no time2Gmt
                                        // conversion, which is the form populateIt and the list
                                        // above expect.
                                        from[0] = String.format(Locale.ENGLISH, "%02d", selectedHour) + ":" + String.format(Locale.ENGLISH, "%02d", selectedMinute);

                                    }
                                }, hour, minute, false);
                        mTimePicker.setTitle(getString(R.string.select_time));

                        mTimePicker.show();
                    }
                });

                final TextView toview = (TextView) dialogt.findViewById(R.id.toview);
                toview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int hour = 0;
                        int minute = 0;

                        TimePickerDialog mTimePicker;

                        mTimePicker = new TimePickerDialog(getActivity(), 0,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker,
                                                          int selectedHour, int selectedMinute) {

                                        toview.setText(Myfun.from24to12(String.format(Locale.ENGLISH, "%02d", selectedHour) + ":" + String.format(Locale.ENGLISH, "%02d", selectedMinute)));
                                        to[0] = String.format(Locale.ENGLISH, "%02d", selectedHour) + ":" + String.format(Locale.ENGLISH, "%02d", selectedMinute);

                                    }
                                }, hour, minute, false);
                        mTimePicker.setTitle(getString(R.string.select_time));

                        mTimePicker.show();

                    }
                });


                final Button add = (Button) dialogt.findViewById(R.id.add);
                final CheckBox sat = (CheckBox) dialogt.findViewById(R.id.sat);
                final CheckBox sun = (CheckBox) dialogt.findViewById(R.id.sun);
                final CheckBox mon = (CheckBox) dialogt.findViewById(R.id.mon);
                final CheckBox tue = (CheckBox) dialogt.findViewById(R.id.tue);
                final CheckBox wed = (CheckBox) dialogt.findViewById(R.id.wed);
                final CheckBox thr = (CheckBox) dialogt.findViewById(R.id.thr);
                final CheckBox fri = (CheckBox) dialogt.findViewById(R.id.fri);

                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (from[0] != null && to[0] != null) {


                            final TimeModel time = new TimeModel(from[0] + "-" + to[0], from[0], to[0]);


                            if (sat.isChecked()) time.setSat(true);
                            if (sun.isChecked()) time.setSun(true);
                            if (mon.isChecked()) time.setMon(true);
                            if (tue.isChecked()) time.setTue(true);
                            if (wed.isChecked()) time.setWed(true);
                            if (thr.isChecked()) time.setThr(true);
                            if (fri.isChecked()) time.setFri(true);
                            if (time.isSat() || time.isSun() || time.isMon() || time.isTue() || time.isWed() || time.isThr() || time.isFri()) {
                            } else {
                                Myfun.ToastIt(getString(R.string.please_choose_days), getActivity());

                                return;
                            }

                            // The key is from_to, e.g. "09:00_13:00" under ClinicsTimes/<id>;
                            // adding the same range again replaces that slot's day flags.
                            saveclnctime(time, clinic.getId());
                            dialogt.dismiss();

                        } else {

                            Myfun.ToastIt(getString(R.string.please_choose_time), getActivity());
                        }

                    }
                });
                dialogt.show();
            }
        });

        Button done = (Button) dialogc.findViewById(R.id.done);


        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clinic.setName(name.getText().toString());
                clinic.setAddress(address.getText().toString());
                clinic.setPhoneNumbers(contacts.getText().toString());

                // Slots were already saved one by one, so no list is passed. The existing ID is
                // passed, so the clinic keeps its key even when its name changes.
                saveclnc(clinic, null, clinic.getId());
                dialogc.dismiss();
            }
        });
        dialogc.show();
    }

    /**
     * Collects a new clinic in memory. No slot or clinic data is written until Done, which needs a
     * non-blank name and address and at least one slot; the phone text may be empty. Done stamps
     * Myfun.getDate() and calls saveclnc with a null id, which builds the new key. Dismissing
     * without Done discards everything entered.
     */
    private void CreateClinic() {
        final ArrayList<TimeModel> list = new ArrayList<>();
        ArrayList<TimeModel> list2 = new ArrayList<>();
        // list holds the slots for validation and saving, and list2 backs the adapter. Each Add
        // puts the slot into both, list directly and list2 through adapter.add.
        final ArrayAdapter<TimeModel> adapter = new mAdapter(getContext(), R.layout.card_times, list2);
        final ClinicModel model = new ClinicModel();
        dialogc.setContentView(R.layout.dialog_clinic);
        ListView listView = (ListView) dialogc.findViewById(R.id.list);
        listView.setAdapter(adapter);
        // Called after setContentView, so the full-screen size applies to the dialog as built for
        // this clinic.
        matchparentit(dialogc);

        final EditText name = (EditText) dialogc.findViewById(R.id.cname);
        final EditText address = (EditText) dialogc.findViewById(R.id.caddress);
        final EditText contacts = (EditText) dialogc.findViewById(R.id.enableview);

        Button addtime = (Button) dialogc.findViewById(R.id.addtime);
        addtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] from = {null};
                final String[] to = {null};

                dialogt.setContentView(R.layout.dialog_clinictime);
                final TextView fromview = (TextView) dialogt.findViewById(R.id.fromview);
                fromview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int hour = 0;
                        int minute = 0;

                        TimePickerDialog mTimePicker;


                        mTimePicker = new TimePickerDialog(getActivity(), 0,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker,
                                                          int selectedHour, int selectedMinute) {

                                        fromview.setText(Myfun.from24to12(String.format(Locale.ENGLISH, "%02d", selectedHour) + ":" + String.format(Locale.ENGLISH, "%02d", selectedMinute)));
                                        from[0] = String.format(Locale.ENGLISH, "%02d", selectedHour) + ":" + String.format(Locale.ENGLISH, "%02d", selectedMinute);

                                    }
                                }, hour, minute, false);
                        mTimePicker.setTitle(getString(R.string.select_time));

                        mTimePicker.show();
                    }
                });

                final TextView toview = (TextView) dialogt.findViewById(R.id.toview);
                toview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int hour = 0;
                        int minute = 0;

                        TimePickerDialog mTimePicker;

                        mTimePicker = new TimePickerDialog(getActivity(), 0,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker,
                                                          int selectedHour, int selectedMinute) {

                                        toview.setText(Myfun.from24to12(String.format(Locale.ENGLISH, "%02d", selectedHour) + ":" + String.format(Locale.ENGLISH, "%02d", selectedMinute)));
                                        to[0] = String.format(Locale.ENGLISH, "%02d", selectedHour) + ":" + String.format(Locale.ENGLISH, "%02d", selectedMinute);

                                    }
                                }, hour, minute, false);
                        mTimePicker.setTitle(getString(R.string.select_time));

                        mTimePicker.show();

                    }
                });


                final Button add = (Button) dialogt.findViewById(R.id.add);
                final CheckBox sat = (CheckBox) dialogt.findViewById(R.id.sat);
                final CheckBox sun = (CheckBox) dialogt.findViewById(R.id.sun);
                final CheckBox mon = (CheckBox) dialogt.findViewById(R.id.mon);
                final CheckBox tue = (CheckBox) dialogt.findViewById(R.id.tue);
                final CheckBox wed = (CheckBox) dialogt.findViewById(R.id.wed);
                final CheckBox thr = (CheckBox) dialogt.findViewById(R.id.thr);
                final CheckBox fri = (CheckBox) dialogt.findViewById(R.id.fri);

                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (from[0] != null && to[0] != null) {


                            final TimeModel time = new TimeModel(from[0] + "-" + to[0], from[0], to[0]);


                            if (sat.isChecked()) time.setSat(true);
                            if (sun.isChecked()) time.setSun(true);
                            if (mon.isChecked()) time.setMon(true);
                            if (tue.isChecked()) time.setTue(true);
                            if (wed.isChecked()) time.setWed(true);
                            if (thr.isChecked()) time.setThr(true);
                            if (fri.isChecked()) time.setFri(true);
                            if (time.isSat() || time.isSun() || time.isMon() || time.isTue() || time.isWed() || time.isThr() || time.isFri()) {
                            } else {
                                Myfun.ToastIt(getString(R.string.please_choose_days), getActivity());

                                return;
                            }
                            StringBuilder s = new StringBuilder();
                            s.append(" {");
                            if (sat.isChecked()) s.append(getString(R.string.sat) + " ");
                            if (sun.isChecked()) s.append(getString(R.string.sun) + " ");
                            if (mon.isChecked()) s.append(getString(R.string.mon) + " ");
                            if (tue.isChecked()) s.append(getString(R.string.tue) + " ");
                            if (wed.isChecked()) s.append(getString(R.string.wed) + " ");
                            if (thr.isChecked()) s.append(getString(R.string.thr) + " ");
                            if (fri.isChecked()) s.append(getString(R.string.fri) + " ");

                            s.append("}");

                            // list is what Done checks and saves. adapter.add appends to list2 and
                            // refreshes the rows, so list2 must not also be added to directly.
                            list.add(time);
                            adapter.add(time);
                            dialogt.dismiss();

                        } else {

                            Myfun.ToastIt(getString(R.string.please_choose_time), getActivity());
                        }

                    }
                });
                dialogt.show();
            }
        });

        Button done = (Button) dialogc.findViewById(R.id.done);


        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cname = name.getText().toString().trim();
                String caddress = address.getText().toString().trim();
                String ccontacts = contacts.getText().toString().trim();
                if (cname.length() > 0 && caddress.length() > 0) {

                    if (list.size() > 0) {
                        model.setName(cname);
                        model.setAddress(caddress);
                        model.setPhoneNumbers(ccontacts);

                        // The date must be set before saveclnc, because the new clinic ID is built
                        // from the name and this date.
                        model.setDate(Myfun.getDate());

                        saveclnc(model, list, null);
                        dialogc.dismiss();
                    } else {

                        Myfun.ToastIt(getString(R.string.please_choose_time), getActivity());
                    }


                } else {

                    Myfun.ToastIt(getString(R.string.please_add_name_and_address), getActivity());
                }
            }
        });
        dialogc.show();
    }

    /**
     * Copies the window's current attributes and changes only width and height to MATCH_PARENT, so
     * every other window setting is kept.
     */
    private void matchparentit(Dialog dialogc) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialogc.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Writes a clinic and, when list is given, its slots. Slots go under ClinicsTimes/<id> first,
     * one saveclnctime call each, then the clinic itself under Clinics/<id>.
     */
    private void saveclnc(ClinicModel model, ArrayList<TimeModel> list, String id) {
        String clnkID;
        if (id != null) {
            clnkID = id;
        } else {
            // A new clinic ID is the name with spaces (and . # $ [ ] /, which a database key cannot
            // hold) replaced by underscores, then "__", then the creation date. For example,
            // "Al Noor" becomes "Al_Noor__" followed by the date. An existing ID is passed in when
            // editing, so the node is overwritten in place.
            clnkID = model.getName().replaceAll("[ .#$\\[\\]/]", "_") + "__" + model.getDate();
        }
        // The ID is stored inside the model, so populateIt and EditClinic can read it back with
        // getId to find both the clinic and its slot node.
        model.setId(clnkID);
        if (list != null) {
            for (TimeModel time : list) {
                saveclnctime(time, clnkID);
            }
        }
        App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child("Clinics")
                .child(clnkID)
                .setValue(model);
    }

    /**
     * Writes one clinic slot under ClinicsTimes/<clnkID>, keyed by from and to joined with "_",
     * e.g. "09:00_13:00". A slot with the same pair replaces the stored one.
     */
    private void saveclnctime(TimeModel time, String clnkID) {

        App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child("ClinicsTimes")
                .child(clnkID)
                .child(time.getFrom() + "_" + time.getTo())
                .setValue(time);
    }

    /**
     * Writes the header form. The display name goes to the Auth profile first, and then to
     * this/displayname. City and practice year go to DCRS/<channel> as ints, specialties are
     * re-indexed, and the about text is written last. Each step is skipped when its input is
     * blank, or, for the city, still 999, so such fields keep their stored values. All writes are
     * asynchronous and nothing is reported back.
     */
    private void savedata() {
        String usernameinput = drName.getText().toString().trim();

        if (!TextUtils.isEmpty(usernameinput) && usernameinput.length() > 0) {
            profileUpdatename = new UserProfileChangeRequest.Builder()
                    .setDisplayName(usernameinput)
                    .build();
            // The database copy of the name is written only after the Auth update reports success,
            // so a failed update writes nothing to the database.
            App.mFirebaseUser().updateProfile(profileUpdatename)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                App.mFirebaseDatabaseReference()
                                        .child("USRS")
                                        .child("DATAUSRS")
                                        .child(App.mChannel())
                                        .child("this")
                                        .child("displayname")
                                        .setValue(usernameinput);
                            }
                        }
                    });
        }
        if (cityIndex != 999) setdrvalueint("city", cityIndex);

        String years = yearsView.getText().toString().trim();
        // The text is parsed as an int and written as practice_since, e.g. "2010" becomes 2010.
        if (years.length() > 0) setdrvalueint("practice_since", Integer.parseInt(years));

        if (!specialities.isEmpty()) {
            // Re-indexes the doctor's specialties. The old specialtyIDs string, e.g. " 3 - 7 ", is
            // read and split on "-", and each DRS_sp/<id>/<channel> entry it names is deleted.
            // Then DRS_sp/<id>/<channel>/s is set to the channel for each newly chosen ID, and the
            // new string is stored. The deletions are issued before the additions, so an ID kept
            // in both lists ends up present.
            App.mFirebaseDatabaseReference()
                    .child("USRS")
                    .child("DCRS")
                    .child(App.mChannel())
                    .child("specialtyIDs")
                    .addListenerForSingleValueEvent(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        String[] parts = dataSnapshot.getValue(String.class).split("-");
                                        for (String s : parts) {
                                            App.mFirebaseDatabaseReference()
                                                    .child("USRS")
                                                    .child("DRS_sp")
                                                    .child(s.trim())
                                                    .child(App.mChannel())
                                                    .removeValue();
                                        }
                                    }
                                    StringBuilder s = new StringBuilder();
                                    for (String ss : specialities) {
                                        App.mFirebaseDatabaseReference()
                                                .child("USRS")
                                                .child("DRS_sp")
                                                .child(ss)
                                                .child(App.mChannel())
                                                .child("s")
                                                .setValue(App.mChannel());

                                        s.append(" " + ss + " -");
                                    }
                                    // specialities is non-empty here because of the guard above,
                                    // so the builder has a last character to drop. For example,
                                    // ["3","7"] gives " 3 - 7 -", which becomes " 3 - 7 ".
                                    s.deleteCharAt(s.length() - 1);
                                    setdrvalue("specialtyIDs", String.valueOf(s));
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            }
                    );
        }
        String aboutmetxt = aboutme.getText().toString().trim();
        // Skipped when blank, so clearing the field leaves the stored about text unchanged.
        if (!TextUtils.isEmpty(aboutmetxt) && aboutmetxt.length() > 0) {
            setdrvalue("aboutme", aboutmetxt);
        }

    }

    /**
     * Writes a string under USRS/DCRS/<channel>/<key>; setdrvalueint below does the same for int
     * values.
     */
    private void setdrvalue(String key, String value) {
        App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DCRS")
                .child(App.mChannel())
                .child(key)
                .setValue(value);
    }
    private void setdrvalueint(String key, int value) {
        App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DCRS")
                .child(App.mChannel())
                .child(key)
                .setValue(value);
    }


    /**
     * Attaches two live listeners. The one on DATAUSRS/<channel>/this reads a User, sets the name
     * field and loads photourl into ContactPhoto with Glide. The one on DCRS/<channel> reads a
     * DrModel and fills the about text, city name, practice year and specialties. Both fire on
     * every change, so a change that arrives while the form is open replaces what is shown.
     */
    private void getDrdata() {
        // These listeners stay attached until onDestroyView. Each later change under these nodes
        // refills the form fields and, for this node, replaces user.
        drThisRef = App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child("this");
        drThisListener = drThisRef.addValueEventListener(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    // user is replaced on each snapshot, and the settings dialogs
                                    // read it when they open, so they always start from the latest
                                    // stored values.
                                    user = dataSnapshot.getValue(User.class);
                                    drName.setText(user.getDisplayname());
                                    if(user.getPhotourl()!=null){
                                        if(isAdded()){
                                            Glide
                                                    .with(getActivity())
                                                    .load(user.getPhotourl())
                                                    .fitCenter()
                                                    .into(ContactPhoto);
                                        }
                                    }


                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        }
                );

        drRef = App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DCRS")
                .child(App.mChannel());
        drListener = drRef.addValueEventListener(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    if(!isAdded()) return;
                                    // This local DrModel hides the user field, which this listener
                                    // does not change.
                                    DrModel user = dataSnapshot.getValue(DrModel.class);

                                    if (user.getAboutme() != null)
                                        aboutme.setText(user.getAboutme());
                                    // The stored city is an index into R.array.cityarray in
                                    // resource order, the same order getcity stores; 999 means no
                                    // city and is not looked up.
                                    if(user.getCity()!=999 &&getActivity()!=null)  citytxt.setText(getActivity().getResources().getStringArray(R.array.cityarray)[user.getCity()]);

                                    // 0 means no practice year is stored, and the field is then
                                    // left as it is.
                                    if(user.getPractice_since()!=0L) yearsView.setText((int) user.getPractice_since()+"");

                                    // An empty specialtyIDs names no specialty.
                                    if (user.getSpecialtyIDs() != null && !user.getSpecialtyIDs().trim().isEmpty()) {
                                        // For example, " 3 - 7 " splits into " 3 " and " 7 ". The
                                        // trimmed values 3 and 7 are added to drSpListint, which
                                        // getSpeciality uses to pre-check items, and
                                        // specialityView shows the specialty names at those
                                        // indices.
                                        drSpList = user.getSpecialtyIDs().split("-");
                                        for (String s : drSpList) {
                                            drSpListint.add(Integer.parseInt(s.toString().trim()));
                                        }

                                        StringBuilder s = new StringBuilder();
                                        for (String ss : drSpList) {
                                            s.append(" " + getActivity().getResources().getStringArray(R.array.specialties)[Integer.parseInt(ss.trim())] + " -");
                                        }
                                        s.deleteCharAt(s.length() - 1);
                                        specialityView.setText(s);

                                    }

                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        }
                );


    }

    /**
     * Opens the gallery picker; the chosen image comes back through onActivityResult.
     */
    private void changepic() {
        getImageFromLocalStorage(result_IMAGE_GALLERY);

    }


    /**
     * ACTION_PICK on the external image store lets the user choose one image. The result returns
     * to this fragment's onActivityResult with requestCode.
     */
    private void getImageFromLocalStorage(int requestCode) {
        Intent i = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, requestCode);
    }


    /**
     * Uploads a new profile photo. The bitmap is encoded as PNG and stored at
     * <channel>/images/<channel> under Const.FBstorage_URL, so each upload replaces the same
     * object. On success the download URL is written to this/photourl and loaded into
     * ContactPhoto. On failure a snackbar reports it, and the progress bar is hidden in both
     * cases.
     */
    public void sendProfileImage2Firebase(Bitmap bmp) {
        uploadimagepb.setVisibility(View.VISIBLE);
        uploadimagepb.progressiveStart();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 for it.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] data = baos.toByteArray();

        StorageReference storageRef = storage.getReferenceFromUrl(Const.FBstorage_URL).child(App.mChannel());
        StorageReference riversRef = storageRef.child("images/" + App.mChannel());

        UploadTask uploadTask = riversRef.putBytes(data);
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                // Get a URL to the uploaded content
                Uri downloadUrl = taskSnapshot.getDownloadUrl();

                // The URL is stored before the isAdded check below, so it is saved even when the
                // screen was left during the upload. getDrdata's listener also receives this
                // change.
                App.mFirebaseDatabaseReference()
                        .child("USRS")
                        .child("DATAUSRS")
                        .child(App.mChannel())
                        .child("this")
                        .child("photourl")
                        .setValue(downloadUrl.toString());

                // The upload can finish after the screen was left (save finishes the activity).
                if (!isAdded() || getActivity().isFinishing()) return;
                Glide
                        .with(getActivity())
                        .load(downloadUrl)
                        .thumbnail(0.1f)
                        .listener(

                                new RequestListener<Uri, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        // Returning false lets Glide handle the failure in its
                                        // usual way.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        uploadimagepb.progressiveStop();
                                        uploadimagepb.setVisibility(View.GONE);
                                        // Returning false lets Glide put the image into
                                        // ContactPhoto itself.
                                        return false;
                                    }
                                }
                        )
                        .centerCrop()

                        .into(ContactPhoto);

                // Runs as soon as the load is queued, before the image arrives, so the bar is
                // hidden here and hidden again in onResourceReady.
                uploadimagepb.progressiveStop();
                uploadimagepb.setVisibility(View.GONE);

            }

        });

        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // getString and getActivity below need an attached fragment, so a failure after
                // leaving the screen is dropped silently.
                if (!isAdded()) return;
                Myfun.SnackbarIt(getString(R.string.faild), getActivity());
                uploadimagepb.progressiveStop();
                uploadimagepb.setVisibility(View.GONE);
            }

        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == result_IMAGE_GALLERY) {

            if ((data != null) || (resultCode != Activity.RESULT_CANCELED)) {
                Uri uri = data.getData();
                String cppath = uri.toString().toLowerCase();
                if (cppath.contains("image") || cppath.contains("jpg") || cppath.contains("jpeg") || cppath.contains("png")) {

                    Bitmap bmp = CompressorKt.compress(getActivity(), resultCode, data);
                    if (bmp != null) {
                        sendProfileImage2Firebase(bmp);
                    }


                } else {
                    Myfun.SnackbarIt(getString(R.string.choosephoto), getActivity());
                }
            }
        }


    }


    /**
     * Shows a wheel of the cities in R.array.cityarray, sorted by name for display, and stores the
     * pick in cityIndex as an index in resource order. Only citytxt and cityIndex change here;
     * savedata writes the city.
     */
    private void getcity() {

        dialog.setContentView(R.layout.mystringpicker2);
        Button b1 = (Button) dialog.findViewById(R.id.button1);
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.stringpicker1);
        // The wheel runs from 0 to length-1, which matches the number of displayed values set
        // below.
        picker.setMaxValue(getActivity().getResources().getStringArray(R.array.cityarray).length - 1);
        picker.setMinValue(0);
        // The sorted list is used only for what the wheel shows; its positions differ from the
        // stored city indices.
        final List list = Arrays.asList(getActivity().getResources().getStringArray(R.array.cityarray));
        Collections.sort(list);

        picker.setDisplayedValues((String[]) list.toArray(new String[0]));
        picker.setWrapSelectorWheel(true);
        // Keeps the picker's inner text field from taking focus, so the wheel scrolls without
        // opening the keyboard.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sp = String.valueOf(list.toArray()[picker.getValue()]);

                citytxt.setText(sp);
                List cities = Arrays.asList(getActivity().getResources().getStringArray(R.array.cityarray));
                // Maps the sorted pick back to its position in the array as read in resource
                // order. For example, with cityarray ["Cairo", "Alexandria"], the wheel shows
                // Alexandria first; picking it stores index 1, which is what getDrdata looks up
                // later.
                cityIndex=cities.indexOf(sp);
                dialog.dismiss();
            }
        });
        dialog.setTitle(getString(R.string.choose_speciality));
        dialog.show();

    }


    /**
     * drThisRef and drRef are assigned together in getDrdata, so one null check covers both.
     * Removing the listeners here keeps snapshots from writing into views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (drThisRef != null) {
            drThisRef.removeEventListener(drThisListener);
            drRef.removeEventListener(drListener);
        }
    }

    /**
     * cleanup() detaches the Firebase listeners held by the adapters, each clinic row's included.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
        if (mFirebaseAdapter2 != null) {
            mFirebaseAdapter2.cleanup();
        }
        for (FirebaseListAdapter<TimeModel> times : clinicTimesAdapters) {
            times.cleanup();
        }

    }

    //New Array Adapter
    public class mAdapter extends ArrayAdapter<TimeModel> {
        /**
         * objects is the list ArrayAdapter.add appends to; CreateClinic passes list2.
         */
        public mAdapter(Context context, int resource, List<TimeModel> objects) {
            super(context, resource, objects);
        }

        /**
         * ss is rebuilt only when the slot has at least one day set. Every slot reaching this
         * adapter comes from CreateClinic's Add, which rejects slots with no day, so each row
         * builds its own text.
         */
        StringBuilder ss;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TimeModel time = getItem(position);
            // A row view is inflated only when there is none to reuse; a recycled row's fields are
            // overwritten below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.card_times, parent, false);
            }


            TextView days = (TextView) convertView.findViewById(R.id.days);
            TextView times = (TextView) convertView.findViewById(R.id.time);

            if (time.isSat() || time.isSun() || time.isMon() || time.isTue() || time.isWed() || time.isThr() || time.isFri()) {
                ss = new StringBuilder();
                if (time.isSat()) ss.append(getString(R.string.sat) + " ");
                if (time.isSun()) ss.append(getString(R.string.sun) + " ");
                if (time.isMon()) ss.append(getString(R.string.mon) + " ");
                if (time.isTue()) ss.append(getString(R.string.tue) + " ");
                if (time.isWed()) ss.append(getString(R.string.wed) + " ");
                if (time.isThr()) ss.append(getString(R.string.thr) + " ");
                if (time.isFri()) ss.append(getString(R.string.fri) + " ");
            }


            // Slots here are plain HH:mm from CreateClinic, so the times go straight to from24to12
            // on the next line.
            days.setText(ss);
            // Populate views
            times.setText(Myfun.from24to12(time.getFrom()) + "  -  " + Myfun.from24to12(time.getTo()));
            // Return the completed view to render on screen
            return convertView;

        }
    }

}
