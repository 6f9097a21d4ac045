/*
 * Lets the user edit a stored profile: name, photo, birth date, height, weight, gender, a
 * free-text chronic field and a list of chronic-condition tags. Once the view exists, getPsntdata
 * reads Firebase Realtime Database into the widgets, and the date and number-picker dialogs change
 * only those widgets. Nothing is written until the save menu item runs savedata, which writes each
 * non-empty field and the tag indexes. The photo works separately: a gallery pick comes back
 * through onActivityResult, is compressed and uploaded to Firebase Storage, and its download URL
 * is written at once.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.CompressorKt;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.PsntModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class EditpsntProfileFragment extends Fragment {

    ImageView ContactPhoto;
    EditText psntName;
    /**
     * Request code for the gallery pick. getImageFromLocalStorage receives it as a parameter, and
     * onActivityResult matches it to recognise the result.
     */
    private int result_IMAGE_GALLERY = 303;
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    /**
     * Built once in onCreate and reused on every open: dd for weight, d for height and dtag for
     * tag deletion. Each open calls setContentView again, which replaces the previous views and
     * click listeners.
     */
    Dialog dd ,d,dtag;
    TextView birthdate, hight, weight;
    RadioButton gendermaleb, genderfemaleb;
    TagContainerLayout tagContainerLayout;
    AutoCompleteTextView chronics;
    /**
     * Hold the picked birth date. getbirthdate resets them to today minus 14 years before each
     * picker opens, and onDateSet overwrites them only when the age check passes.
     */
    int mYear, mMonth, mDay;
    private SmoothProgressBar uploadimagepb;
    UserProfileChangeRequest profileUpdateimg,profileUpdatename;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialogs need a Context, and getContext() is available here because the fragment is
        // already attached when onCreate runs.
        d = new Dialog(getContext());
        dd = new Dialog(getContext());
        dtag = new Dialog(getContext());
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        MenuItem saveItem = menu.findItem(R.id.save);
        Drawable icon = saveItem.getIcon();
        // Drawables loaded from the same resource share state, so mutate() keeps the colour filter
        // on this icon from tinting other uses of it.
        icon = icon.mutate();
        icon.setColorFilter(getActivity().getResources().getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN);
        saveItem.setIcon(icon);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.save:
                // setValue calls return before their writes complete, so the activity finishes
                // without waiting for them. A refused name keeps the screen open with its edits.
                if (savedata()) getActivity().finish();
                handled = true;
                break;
            default:
                // Any other item goes to the base Fragment, which reports it unhandled so the
                // activity can deal with it.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_editpsntprofile, container, false);

        ContactPhoto = (ImageView) view.findViewById(R.id.conact_photo);
        psntName = (EditText) view.findViewById(R.id.psntname);
        birthdate = (TextView) view.findViewById(R.id.birthdate);
        hight = (TextView) view.findViewById(R.id.hight);
        chronics = (AutoCompleteTextView) view.findViewById(R.id.chronics);
        weight = (TextView) view.findViewById(R.id.weight);
        gendermaleb = (RadioButton) view.findViewById(R.id.gendermale);
        genderfemaleb = (RadioButton) view.findViewById(R.id.genderfemale);
        uploadimagepb = (SmoothProgressBar) view.findViewById(R.id.savedatapb);
        // The bar stays idle until sendProfileImage2Firebase calls progressiveStart, and it is
        // stopped again on success or failure.
        uploadimagepb.setIndeterminateDrawable(new SmoothProgressDrawable.Builder(getContext()).interpolator(new AccelerateInterpolator()).build());

        tagContainerLayout = (TagContainerLayout) view.findViewById(R.id.tagcontainerLayout);
        tagContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                deletedialog(position, text);
            }

            @Override
            public void onTagLongClick(int position, String text) {

            }

            @Override
            public void onTagCrossClick(int position) {

            }
        });

        // picking a suggestion adds it as a tag (once) and clears the input
        chronics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds Strings, so contains compares text equality, and a condition
                // already shown is not added a second time.
                if (!tagContainerLayout.getTags().contains(parent.getItemAtPosition(position))) {
                    tagContainerLayout.addTag(parent.getItemAtPosition(position).toString());
                }
                chronics.setText("");
            }
        });
        setonclicks();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.chronics));
        chronics.setAdapter(adapter);
        getPsntdata();
    }

    private void getPsntdata() {
        //  read actual data
        App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child("this")
                .child("displayname")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null)
                            psntName.setText(dataSnapshot.getValue().toString());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child("this")
                .child("photourl")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The read can complete after the fragment has left its activity, and then
                        // getActivity() cannot supply a live activity to load into.
                        if (dataSnapshot.exists() && isAdded() && !getActivity().isFinishing()) {
                            Glide.with(getActivity())
                                    .load(dataSnapshot.getValue())
                                    .thumbnail(0.1f)
                                    .fitCenter()
                                    .into(ContactPhoto);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        App.mFirebaseDatabaseReference()
                .child("USRS").child("PSNT").child(App.mChannel())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // The snapshot maps onto PsntModel through its getters, and each field
                            // is applied only when it is non-null, so a partly filled profile
                            // leaves the other widgets as they are.
                            PsntModel psntModel = dataSnapshot.getValue(PsntModel.class);

                            if (psntModel.getHeight() != null)
                                hight.setText(psntModel.getHeight());
                            if (psntModel.getWeight() != null)
                                weight.setText(psntModel.getWeight());
                            if (psntModel.getChronic() != null)
                                chronics.setText(psntModel.getChronic());

                            if (psntModel.getBirthDate() != null)
                                birthdate.setText(psntModel.getBirthDate());

                            if (psntModel.getGender() != null) {
                                // Any stored value other than exactly "Male" checks the female
                                // button, which matches the only two strings savedata writes.
                                if (psntModel.getGender().toString().equals("Male"))
                                    gendermaleb.setChecked(true);
                                else genderfemaleb.setChecked(true);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        // tags are stored as indexes into the chronics array
        App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child("tags")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        List<String> list = new ArrayList<String>();
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            // Each child holds an int index into the chronics array, read in key
                            // order: a stored list [2, 5] becomes the names at positions 2 and 5.
                            list.add(getResources().getStringArray(R.array.chronics)[data.getValue(int.class)]);
                        }
                        // Replaces any tags already shown with the stored list.
                        tagContainerLayout.setTags(list);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    private void setonclicks() {
        weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getweight();
            }
        });

        hight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getheight();
            }
        });
        birthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getbirthdate();
            }
        });

        ContactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changepic();
            }
        });
    }

    private void getbirthdate() {
        final Calendar c = Calendar.getInstance();
        // An age of 14 is the first one the year-only check in onDateSet accepts (14 > 13), so the
        // picker opens on a year that is already valid.
        mYear = c.get(Calendar.YEAR) - 14;
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
        dialog.show();

    }

    /**
     * Shared by getbirthdate and onCreateDialog, so both pickers report through the same age
     * check.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            // Only the years are compared; month and day are ignored. In a current year Y, picking
            // year Y-14 gives age 14 and is accepted, while Y-13 gives 13 and is rejected.
            int age = c.get(Calendar.YEAR) - year;
            if (age > 13) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updatedateDisplay();
            } else {
                // On rejection the field is emptied, so savedata skips it, and the picker reopens
                // at the default year.
                birthdate.setText("");
                getbirthdate();
                Myfun.SnackbarIt(getString(R.string.age_limit_error), getActivity());
            }
        }
    };

    private void updatedateDisplay() {
        // Produces month/day/year with a trailing space. For example, month index 0, day 5 and
        // year Y give "1/5/Y ", and savedata trims the space before storing.
        birthdate
                .setText(new StringBuilder()
                        // Month is 0 based so add 1
                        .append(mMonth + 1).append("/").append(mDay).append("/")
                        .append(mYear).append(" "));
    }

    protected Dialog onCreateDialog(int id) {
        return new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth,
                mDay);
    }

    private void getweight() {
        dd.setContentView(R.layout.mynumberpicker);

        Button b1 = (Button) dd.findViewById(R.id.button1);
        final NumberPicker numberPicker = (NumberPicker) dd.findViewById(R.id.numberPicker1);

        // Weight runs from 20 to 200 and always starts at 70, whatever the field shows. With
        // wrapping, scrolling past 200 continues at 20.
        numberPicker.setMaxValue(200);
        numberPicker.setMinValue(20);
        numberPicker.setValue(70);
        // Blocks focus on the picker's inner text field, so no keyboard opens and the value
        // changes only by scrolling.
        numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setWrapSelectorWheel(true);


        b1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stored later as the plain number text, for example "70".
                weight.setText(String.valueOf(numberPicker.getValue()));
                dd.dismiss();
            }

        });
        dd.setTitle(R.string.choose_weight);
        dd.show();
    }

    private void getheight() {
        d.setContentView(R.layout.mynumberpicker);
        Button b1 = (Button) d.findViewById(R.id.button1);
        final NumberPicker numberPicker = (NumberPicker) d.findViewById(R.id.numberPicker1);
        // Height runs from 20 to 210 and always starts at 160, independent of the value currently
        // shown.
        numberPicker.setMaxValue(210);
        numberPicker.setMinValue(20);
        numberPicker.setValue(160);
        numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setWrapSelectorWheel(true);

        b1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hight.setText(String.valueOf(numberPicker.getValue()));
                d.dismiss();
            }

        });
        d.setTitle(R.string.choose_height);
        d.show();
    }

    //saving
    private boolean savedata() {

        String usernameinput = psntName.getText().toString().trim();
        // The name is refused if it contains Const.Appch in any letter case or either of the two
        // literal strings. Every write comes after this check, so a refusal saves nothing.
        if (usernameinput.toLowerCase().contains(Const.Appch.toLowerCase()) || usernameinput.contains("طمني") || usernameinput.contains("طمنى")) {
            Myfun.SnackbarIt(getString(R.string.your_name_cant_be_Tameny), getActivity());
            return false;
        } else {
            // An empty name after trimming writes nothing, so the stored name stays as it was.
            if (!TextUtils.isEmpty(usernameinput) && usernameinput.length() > 0) {
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("displayname").setValue(usernameinput);
            }

            String birthtxt = birthdate.getText().toString().trim();
            if (!TextUtils.isEmpty(birthtxt) && birthtxt.length() > 0) {
                // Each field is written only when non-empty, so clearing a widget never deletes
                // the value already stored.
                setPsntvalue("birthDate", birthtxt);
            }
            String highttxt = hight.getText().toString().trim();
            if (!TextUtils.isEmpty(highttxt) && highttxt.length() > 0) {
                setPsntvalue("height", highttxt);
            }
            String weighttxt = weight.getText().toString().trim();
            if (!TextUtils.isEmpty(weighttxt) && weighttxt.length() > 0) {
                setPsntvalue("weight", weighttxt);
            }
            String chronicstxt = chronics.getText().toString().trim();
            if (!TextUtils.isEmpty(chronicstxt) && chronicstxt.length() > 0) {
                setPsntvalue("chronic", chronicstxt);
            }
            // When neither button is checked, no gender is written.
            if (gendermaleb.isChecked()) {
                setPsntvalue("gender", "Male");
            }
            if (genderfemaleb.isChecked()) {
                setPsntvalue("gender", "Female");
            }
            // The whole list is written at once and replaces the stored one, with each tag's
            // position in the list becoming its key.
            if (tagContainerLayout.getTags() != null) {
                List<Integer> list = new ArrayList<>();
                for (String tag : tagContainerLayout.getTags()) {
                    List<String> chronicNames = Arrays.asList(getResources().getStringArray(R.array.chronics));
                    // Converts each tag back to its position in the chronics array, the same form
                    // getPsntdata decodes.
                    list.add(chronicNames.indexOf(tag));
                }
                App.mFirebaseDatabaseReference()
                        .child("USRS")
                        .child("DATAUSRS")
                        .child(App.mChannel())
                        .child("tags")
                        .setValue(list);
            }

            // a completed profile earns points
            if (birthdate.getText().toString().length() > 0 && hight.getText().toString().length() > 0 && weight.getText().toString().length() > 0 && (gendermaleb.isChecked() || genderfemaleb.isChecked())) {
                // The points amount comes from the remote config key "Prfile_cost", narrowed from
                // long to int. addPoint runs on each save where the date, height, weight and
                // gender are all set.
                int x = (int) App.mFirebaseRemoteConfig.getLong("Prfile_cost");
                Myfun.addPoint("Prfl", "", x);
            }
        }
        // Reached whenever the name passes the check, before any write has completed, so true does
        // not mean the data was stored.
        return true;


    }

    // pick a photo from the gallery
    private void changepic() {
        getImageFromLocalStorage(result_IMAGE_GALLERY);
    }

    private void getImageFromLocalStorage(int result_IMAGE_GALLERY) {
        // Opens a picker over external media images, and the result arrives in onActivityResult
        // with the given request code.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, result_IMAGE_GALLERY);
    }

    // upload the profile photo and show it
    public void sendProfileImage2Firebase(final Bitmap bmp) {
        uploadimagepb.setVisibility(View.VISIBLE);
        uploadimagepb.progressiveStart();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 here.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] data = stream.toByteArray();

        StorageReference storageRef = storage.getReferenceFromUrl(Const.FBstorage_URL).child(App.mChannel());
        // Objects sit at <channel>/images/<channel> under the storage root, so each new photo
        // replaces the previous one.
        final StorageReference riversRef = storageRef.child("images/" + App.mChannel());
        UploadTask uploadTask = riversRef.putBytes(data);
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Uri downloadUrl = taskSnapshot.getDownloadUrl();
                // The URL is written before the attachment check below, so the profile points to
                // the new photo even if this screen is already gone.
                App.mFirebaseDatabaseReference()
                        .child("USRS")
                        .child("DATAUSRS")
                        .child(App.mChannel())
                        .child("this")
                        .child("photourl")
                        .setValue(downloadUrl.toString());
                // The upload can finish after the screen was left (save finishes the activity).
                if (!isAdded() || getActivity().isFinishing()) return;
                Glide.with(getActivity()).load(downloadUrl).thumbnail(0.1f).listener(new RequestListener<Uri, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false lets Glide apply its default handling for the error.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false from here still lets Glide place the image into
                        // ContactPhoto itself.
                        uploadimagepb.progressiveStop();
                        uploadimagepb.setVisibility(View.GONE);
                        return false;
                    }
                }).centerCrop().into(ContactPhoto);
                uploadimagepb.progressiveStop();
                uploadimagepb.setVisibility(View.GONE);

            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // getString and the snackbar need an attached fragment, so a failure that arrives
                // after leaving the screen is dropped.
                if (!isAdded()) return;
                Myfun.SnackbarIt(getString(R.string.faild), getActivity());
                uploadimagepb.progressiveStop();
                uploadimagepb.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Writes to USRS/PSNT/<channel>/<key>, the node getPsntdata maps onto PsntModel. Keys must
     * therefore match its property names: birthDate, height, weight, chronic and gender.
     */
    private void setPsntvalue(String key, String value) {
        App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("PSNT")
                .child(App.mChannel())
                .child(key)
                .setValue(value);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Requires a non-null result and a result other than cancelled. A picker dismissed without
        // a choice reports RESULT_CANCELED.
        if (requestCode == result_IMAGE_GALLERY && (data != null && resultCode != Activity.RESULT_CANCELED)) {

            Uri resultUri = data.getData();
            String cppath = resultUri.toString().toLowerCase();

            if (!cppath.contains("image") && !cppath.contains("jpg") && !cppath.contains("jpeg") && !cppath.contains("png")) {
                Myfun.SnackbarIt(getString(R.string.choosephoto), getActivity());
            } else {
                // The resultCode and Intent are passed through for CompressorKt.compress to read.
                // If it returns null, no upload starts and no message is shown.
                Bitmap bmp = CompressorKt.compress(getActivity(), resultCode, data);
                if (bmp != null)
                    sendProfileImage2Firebase(bmp);
            }

        }
    }

    /**
     * The position is captured when the dialog opens, and Delete removes the tag at that position.
     */
    private void deletedialog(final int position, String text) {
        dtag.setContentView(R.layout.dialog_simple);
        TextView textView = (TextView) dtag.findViewById(R.id.dialogtext);
        textView.setText(getString(R.string.delete_item) + " \"" + text + "\"");
        // In this layout, button2 acts as Delete and button1 as Cancel. Both buttons get fresh
        // listeners on each open because the content view was just replaced.
        Button b1 = (Button) dtag.findViewById(R.id.button2);
        b1.setText(getString(R.string.delete));
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagContainerLayout.removeTag(position);
                dtag.dismiss();

            }

        });
        Button b2 = (Button) dtag.findViewById(R.id.button1);
        b2.setText(getString(R.string.cancel));
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dtag.dismiss();
            }

        });
        dtag.setTitle(R.string.delete);
        dtag.show();
    }
}
