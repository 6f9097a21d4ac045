/*
 * Robolectric tests that drive the doctor and patient profile screens against the app's Firebase
 * database. A @Before step signs up two doctors and a patient through the first-time screen and
 * marks only Amal verified. Each test then opens the app as one user and walks screens and dialogs
 * with the click, text and dialog helpers. It checks both what the screen shows, through shown(),
 * which joins the visible texts with "|", and what was stored, through read(). Screens are
 * chained: next() takes the intent a screen has just started and builds that activity, so the
 * click that starts it must come first. listens() counts live database listeners by reflection, to
 * check that closed screens detach.
 */
package com.tallelia.tamenyapp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.tallelia.tamenyapp.UI.ChatActivity;
import com.tallelia.tamenyapp.UI.EActivity.EditProfileActivity;
import com.tallelia.tamenyapp.UI.EActivity.FindADrActivity;
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.UI.FrstTimeProfileActivity;
import com.tallelia.tamenyapp.UI.MainActivity;
import com.tallelia.tamenyapp.UI.SplashActivity;
import com.tallelia.tamenyapp.UI.VerifyActivity;
import com.tallelia.tamenyapp.Utils.Myfun;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Find a doctor, doctors' and patients' profiles, editing them, verification. */
public class ProfileJobsTest extends JobTest {
    private static int run;   // Auth accounts outlive a test: each test signs up its own e-mails
    /**
     * Channels that signIn returned for the three users, set again before each test and used as
     * their keys in database paths.
     */
    private String amal, badr, sara;

    /** Two doctors and a patient, onboarded by the app's own first-time screen; an admin verifies Amal. */
    @Before
    public void cast() {
        // Raised first, so every e-mail built in this test carries the new number, including those
        // open() builds later.
        run++;
        amal = onboard("Amal Hassan", "doc");
        badr = onboard("Badr Nour", "doc");
        sara = onboard("Sara Ali", "psnt");
        // Amal is verified by two writes: the flag on her doctor record and an entry under
        // VERFIED_DCTRS. Badr gets neither, so he is left out of the patient's doctor list and
        // sees a verify button.
        App.mFirebaseDatabaseReference().child("USRS/DCRS/" + amal + "/verified").setValue(true);
        App.mFirebaseDatabaseReference().child("USRS/VERFIED_DCTRS/" + amal).setValue(true);
        // Lets the writes settle before the test body runs.
        idle();
    }

    private static String email(String name) {
        return name.split(" ")[0].toLowerCase() + run + "@profiles.example";
    }

    private static String onboard(String name, String type) {
        String ch = signIn(email(name));
        // The type extra is "doc" for the doctors and "psnt" for the patient; setup() takes the
        // activity through create, start and resume.
        FrstTimeProfileActivity first = Robolectric.buildActivity(FrstTimeProfileActivity.class, new Intent().putExtra("type", type)).setup().get();
        text(first, R.id.usernameedit, name);
        // The profile is submitted only by next1, after the name is typed.
        click(first, R.id.next1);
        return ch;
    }

    /** The app opened by that user: signed out (app and Auth), e-mail sign-in, SplashActivity → MainActivity. */
    private static MainActivity open(String name) {
        // Both the app's stored login and the Auth session are cleared, so the splash screen sees
        // only the user signed in next.
        TamenyPrefs.get(RuntimeEnvironment.getApplication()).logout();
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email(name), "password123");
        idle();
        // The splash screen must start MainActivity; next() asserts that and then builds it.
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // visible() attaches the window, so the views are laid out and can be clicked and read.
        T a = Robolectric.buildActivity(type, intent).setup().visible().get();
        idle();
        return a;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        idle();
        // getNextStartedActivity consumes the intent, so each started screen can be followed once;
        // if nothing was started, getComponent fails on null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /**
     * Clicks the button that starts the screen, then follows it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type, int button) {
        click(from, button);
        return next(from, type);
    }

    private static ProfileActivity profile(Activity from, String ch, String privat) {
        // scnduser is the channel of the profile's owner. privat is a string: the tests pass
        // "false" for an ordinary view and "yes" for the private view.
        return start(ProfileActivity.class, new Intent(from, ProfileActivity.class).putExtra("scnduser", ch).putExtra("privat", privat));
    }

    /** The visible texts of a screen, joined by "|". */
    private static String shown(Activity a) {
        return texts(a.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    private static StringBuilder texts(View v, StringBuilder out) {
        // A hidden view is skipped along with its whole subtree, so its texts can never match.
        if (v.getVisibility() != View.VISIBLE) return out;
        // Every non-empty TextView, including buttons and edit fields, adds its text and a "|", in
        // depth-first layout order; a label followed by its value gives "City|Giza|".
        if (v instanceof TextView && ((TextView) v).length() > 0) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static View view(Object in, int id) {
        // Any argument that is not an Activity is cast to Dialog, so passing something else throws
        // ClassCastException.
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((Dialog) in).findViewById(id);
    }

    private static void text(Object in, int id, String s) {
        ((TextView) view(in, id)).setText(s);
    }

    private static void click(Object in, int id) {
        view(in, id).performClick();
        idle();
    }

    private static Dialog dialog() {
        idle();
        // Returns the most recently shown dialog, so call it right after the click that opens the
        // dialog you want.
        return ShadowDialog.getLatestDialog();
    }

    private static void pickTime(Dialog in, int id, int hour) {
        click(in, id);
        TimePickerDialog picker = (TimePickerDialog) dialog();
        // Minutes are always 0. The positive button is invoked directly, as a tap on OK would.
        picker.updateTime(hour, 0);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        idle();
    }

    private static void pickDate(int year) {
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Month 2 is March, since Calendar months start at 0, and the day is the 7th; this is why
        // the profile later shows "3/7/1990".
        picker.updateDate(year, 2, 7);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        idle();
    }

    /** A slot added in the open clinic or call dialog: from/to hours and the days ticked. */
    private static void addSlot(Dialog in, int from, int to, int... days) {
        // addtime opens the slot dialog, and the from and to fields each open their own time
        // picker.
        click(in, R.id.addtime);
        Dialog slot = dialog();
        pickTime(slot, R.id.fromview, from);
        pickTime(slot, R.id.toview, to);
        // The days are checkbox ids; if none are ticked, the slot is refused with the
        // please_choose_days toast.
        for (int day : days) ((CheckBox) slot.findViewById(day)).setChecked(true);
        click(slot, R.id.add);
    }

    private static ProfileActivity ownProfile(Activity main) {
        // App.mChannel() is the signed-in user's own channel, so this opens their own profile.
        return profile(main, App.mChannel(), "false");
    }

    /** The signed-in doctor's editor, opened from the own profile's edit button. */
    private static EditProfileActivity editor(Activity main) {
        ProfileActivity own = ownProfile(main);
        click(own, R.id.fab_editprofile);
        return next(own, EditProfileActivity.class);
    }

    /** The doctor edits name, city, years, about, one specialty, and adds a clinic with one slot; then saves. */
    private static EditProfileActivity editDoctor(Activity main, String name, String city, int specialty) {
        EditProfileActivity edit = editor(main);
        text(edit, R.id.drname, name);
        click(edit, R.id.drcity);
        Dialog cities = dialog();
        NumberPicker picker = (NumberPicker) cities.findViewById(R.id.stringpicker1);
        // The city is chosen by the index of its name among the picker's displayed values; a name
        // that is not listed gives -1.
        picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf(city));
        click(cities, R.id.button1);
        text(edit, R.id.yearsview, "2010");
        text(edit, R.id.draboutme, "Children's doctor");
        click(edit, R.id.speciltyview);
        Dialog specialties = dialog();
        ((RecyclerView) specialties.findViewById(R.id.contactsRecyclerView)).getChildAt(specialty).performClick();
        // Confirms the specialty picked at that row index of the list.
        click(specialties, R.id.button1);
        click(edit, R.id.addclnk);
        Dialog clinic = dialog();
        text(clinic, R.id.cname, "Nile Clinic");
        addSlot(clinic, 17, 21, R.id.sat, R.id.mon);
        // Two slots are added; profiles list them as "Sun |10:00 AM  -  02:00 PM|Sat Mon |05:00 PM
        // -  09:00 PM|".
        addSlot(clinic, 10, 14, R.id.sun);
        // The first done has a name but no address, so it is refused with a toast; the second
        // done, after the address is filled in, adds the clinic.
        click(clinic, R.id.done);
        assertEquals(edit.getString(R.string.please_add_name_and_address), ShadowToast.getTextOfLatestToast());
        text(clinic, R.id.caddress, "12 Nile St");
        click(clinic, R.id.done);
        // Save is an options-menu item, not a view, so it is clicked through the activity shadow.
        shadowOf(edit).clickMenuItem(R.id.save);
        idle();
        return edit;
    }

    /** The patient edits the profile: birth date (1990, after a too-young try), height, weight, gender, a chronic disease. */
    private static EditProfileActivity editPatient(EditProfileActivity edit) {
        click(edit, R.id.birthdate);
        // A birth year ten years back is refused: the field stays empty and the age_limit_error
        // text is shown.
        pickDate(Calendar.getInstance().get(Calendar.YEAR) - 10);
        assertEquals("", ((TextView) view(edit, R.id.birthdate)).getText().toString());
        assertTrue(shown(edit).contains(edit.getString(R.string.age_limit_error)));
        pickDate(1990);
        click(edit, R.id.hight);
        Dialog height = dialog();
        ((NumberPicker) height.findViewById(R.id.numberPicker1)).setValue(165);
        // The height picker's value is taken as 165 cm; with 60 kg this gives the BMI of 22.04
        // checked in patientsProfile.
        click(height, R.id.button1);
        click(edit, R.id.weight);
        Dialog weight = dialog();
        ((NumberPicker) weight.findViewById(R.id.numberPicker1)).setValue(60);
        click(weight, R.id.button1);
        click(edit, R.id.genderfemale);
        AutoCompleteTextView chronics = (AutoCompleteTextView) view(edit, R.id.chronics);
        ListView suggestions = new ListView(edit);
        suggestions.setAdapter(chronics.getAdapter());
        // Position and id 2 are passed; patient edits later store tags as [2].
        chronics.getOnItemClickListener().onItemClick(suggestions, null, 2, 2);   // "Asthma" picked from the suggestions
        shadowOf(edit).clickMenuItem(R.id.save);
        idle();
        return edit;
    }

    @Test
    public void findADoctor() {
        // Both doctors get the same city and specialty, so only Amal's verification decides who is
        // listed.
        editDoctor(open("Amal Hassan"), "Amal Hassan", "Giza", 2);
        editDoctor(open("Badr Nour"), "Badr Nour", "Giza", 2);
        FindADrActivity find = start(FindADrActivity.class, new Intent(open("Sara Ali"), FindADrActivity.class));
        assertTrue(shown(find).contains("Amal Hassan|Giza| Pediatrics |(0)|"));
        assertFalse(shown(find).contains("Badr"));

        shadowOf(find).clickMenuItem(R.id.filter);
        // The filter popup is driven through its listener.
        popup(R.id.bycity);
        Dialog cities = dialog();
        ((NumberPicker) cities.findViewById(R.id.stringpicker1)).setValue(1);   // Giza: both doctors' city, only Amal listed
        // City index 1 matches the city value 1 stored for Giza in editADoctorsProfile.
        click(cities, R.id.button1);
        assertTrue(shown(find).contains("Amal Hassan|Giza|"));
        assertFalse(shown(find).contains("Badr"));

        shadowOf(find).clickMenuItem(R.id.filter);
        popup(R.id.byspecialty);
        ((RecyclerView) dialog().findViewById(R.id.contactsRecyclerView)).getChildAt(2).performClick();   // Pediatrics
        // The specialty list applies its choice on the row click, without a confirm button.
        idle();
        assertTrue(shown(find).contains("Amal Hassan|Giza| Pediatrics |"));
        assertFalse(shown(find).contains("Badr"));

        RecyclerView rows = (RecyclerView) find.findViewById(R.id.contactsRecyclerView);
        // Row 0 is Amal's card; tapping it starts her profile with her channel as scnduser.
        rows.getChildAt(0).findViewById(R.id.card_view).performClick();
        assertEquals(amal, shadowOf(find).getNextStartedActivity().getStringExtra("scnduser"));
    }

    /** The filter popup's item, chosen as a tap on it would. */
    private static void popup(int item) {
        idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's item listener is called with the item, because a shadowed popup has no views
        // to tap.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void doctorsProfileAsThePatientSeesIt() {
        editDoctor(open("Amal Hassan"), "Amal Hassan", "Giza", 2);
        ProfileActivity profile = profile(open("Sara Ali"), amal, "false");
        // Years of practice are the current year minus the 2010 entered by editDoctor.
        String years = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2010);
        assertTrue(shown(profile).contains("City|Giza|Specialties| Pediatrics |Years of practice|" + years + "|About me|Children's doctor|"));
        assertTrue(shown(profile).contains("Nile Clinic|12 Nile St|Sun |10:00 AM  -  02:00 PM|Sat Mon |05:00 PM  -  09:00 PM|"));   // the clinic with its times
        assertEquals(View.GONE, view(profile, R.id.btn_verify).getVisibility());
        assertEquals(View.GONE, view(profile, R.id.fab_editprofile).getVisibility());

        long t = SystemClock.uptimeMillis();
        // A touch-down on the rating bar, at (10,10), opens the rating dialog.
        view(profile, R.id.rb_drrating).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Dialog rate = dialog();
        ((RatingBar) rate.findViewById(R.id.raingbar)).setRating(4);
        click(rate, R.id.button1);
        // A rating is stored under the doctor's ratings, keyed by the patient's channel, as the
        // string "4.0"; the bar and the count of 1 update on the open profile.
        assertEquals("4.0", read("USRS/DATAUSRS/" + amal + "/ratings/" + sara));
        assertEquals(4.0f, ((RatingBar) view(profile, R.id.rb_drrating)).getRating(), 0);
        assertEquals("1", ((TextView) view(profile, R.id.txt_rate_count_dr)).getText().toString());

        click(profile, R.id.drsendmsg);
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat channel comes from Myfun.chatChannel of the two channels; mChannel carries the
        // doctor's channel.
        assertEquals(Myfun.chatChannel(amal, sara), chat.getStringExtra("channel"));
        assertEquals(amal, chat.getStringExtra("mChannel"));
    }

    @Test
    public void doctorsOwnProfile() {
        ProfileActivity own = ownProfile(open("Amal Hassan"));
        // A doctor has no message button on their own profile.
        assertEquals(View.GONE, view(own, R.id.drsendmsg).getVisibility());
        assertEquals(View.GONE, view(own, R.id.btn_verify).getVisibility());   // verified
        click(own, R.id.fab_editprofile);                                          // 100 sign-up points ≥ Edit_Profile_min
        assertEquals(EditProfileActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());

        MainActivity main = open("Badr Nour");
        // Badr is not verified, so his own profile offers the verify button.
        assertEquals(View.VISIBLE, view(ownProfile(main), R.id.btn_verify).getVisibility());   // not verified yet
        ProfileActivity other = profile(main, amal, "false");                                   // an unverified doctor on a verified one's profile
        assertEquals(View.GONE, view(other, R.id.btn_verify).getVisibility());
        assertEquals(View.GONE, view(other, R.id.fab_editprofile).getVisibility());
        assertEquals(View.VISIBLE, view(other, R.id.drsendmsg).getVisibility());
    }

    @Test
    public void patientsProfile() {
        ProfileActivity own = ownProfile(open("Sara Ali"));
        // A patient's edit button is editprofile, not the doctor's fab_editprofile.
        editPatient(next(own, EditProfileActivity.class, R.id.editprofile));
        own = ownProfile(own);
        // BMI is 60 / 1.65² = 60 / 2.7225 = 22.04, classed as normal weight.
        assertTrue(shown(own).contains("Sara Ali|Edit|Height|165 cm|Weight|60 kg|BMI|22.04            (Normal weight)|Birth date|3/7/1990|Gender|Female|Chronic diseases|Asthma|"));
        assertEquals(View.GONE, view(own, R.id.comment).getVisibility());

        // "yes" opens the private view: the name is hidden, while the body data and the doctor's
        // comment controls remain.
        ProfileActivity seen = profile(open("Amal Hassan"), sara, "yes");   // privately, as from a private question
        assertFalse(shown(seen).contains("Sara Ali"));
        assertTrue(shown(seen).contains("Height|165 cm|"));
        assertEquals(View.GONE, view(seen, R.id.editprofile).getVisibility());
        click(seen, R.id.comment_edit);
        text(seen, R.id.dr_comment_edit, "Check sugar monthly");
        click(seen, R.id.comment_done);
        // The comment is stored under the patient's DrComments, keyed by the doctor's channel, and
        // is shown at once.
        assertEquals("Check sugar monthly", read("USRS/DATAUSRS/" + sara + "/DrComments/" + amal));
        assertEquals("Check sugar monthly", ((TextView) view(seen, R.id.dr_comment_view)).getText().toString());
        // The same patient opened with "false" shows her name again.
        assertTrue(shown(profile(seen, sara, "false")).contains("Sara Ali|"));
    }

    @Test
    public void editADoctorsProfile() {
        MainActivity main = open("Amal Hassan");
        EditProfileActivity edit = editDoctor(main, "Amal H. Saleh", "Giza", 2);
        // A successful save finishes the editor.
        assertTrue(edit.isFinishing());
        assertEquals("Amal H. Saleh", read("USRS/DATAUSRS/" + amal + "/this/displayname"));
        Map<?, ?> dr = (Map<?, ?>) read("USRS/DCRS/" + amal);
        // City 1 is the index chosen for Giza. Specialties are stored as space-padded ids (" 2 "),
        // and the doctor is also indexed under DRS_sp/<specialty>.
        assertEquals(1L, dr.get("city"));
        assertEquals(2010L, dr.get("practice_since"));
        assertEquals("Children's doctor", dr.get("aboutme"));
        assertEquals(" 2 ", dr.get("specialtyIDs"));
        assertEquals(amal, read("USRS/DRS_sp/2/" + amal + "/s"));
        Map<?, ?> clinics = (Map<?, ?>) read("USRS/DATAUSRS/" + amal + "/Clinics");
        // The clinic key is generated, so it is taken from the only entry.
        String id = (String) clinics.keySet().iterator().next();
        assertEquals(1, clinics.size());
        assertEquals("12 Nile St", ((Map<?, ?>) clinics.get(id)).get("address"));
        // A slot's key is built from its hours, 17 to 21 becoming "17:00_21:00", and it stores one
        // flag per day.
        Map<?, ?> slot = (Map<?, ?>) read("USRS/DATAUSRS/" + amal + "/ClinicsTimes/" + id + "/17:00_21:00");
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(slot.get("sat"), slot.get("mon"), slot.get("sun")));

        edit = editor(main);
        assertTrue(shown(edit).contains("Nile Clinic|12 Nile St|Sun |10:00 AM  -  02:00 PM|Sat Mon |05:00 PM  -  09:00 PM|"));
        // a slot without days is refused
        click(edit, R.id.addclnk);
        Dialog clinic = dialog();
        // No days are ticked, so the slot is refused and the stored clinics still number 1.
        addSlot(clinic, 9, 11);
        assertEquals(edit.getString(R.string.please_choose_days), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Map<?, ?>) read("USRS/DATAUSRS/" + amal + "/Clinics")).size());
    }

    @Test
    public void doctorsServicesAreReadAsSaved() {
        EditProfileActivity edit = editor(open("Amal Hassan"));
        click(edit, R.id.private_chat);
        Dialog chat = dialog();
        ((CompoundButton) chat.findViewById(R.id.rd)).setChecked(true);
        text(chat, R.id.edt_txt, "20");                                            // under private_chat_7_min (30)
        text(chat, R.id.edt_txt2, "150");
        click(chat, R.id.done);
        // The minimum is stated in the toast, and nothing is stored for the refused price.
        assertEquals(edit.getString(R.string.price_min_toast) + " 30", ShadowToast.getTextOfLatestToast());
        assertNull(read("USRS/DATAUSRS/" + amal + "/this/private_Chat_7_price"));
        text(chat, R.id.edt_txt, "40");
        click(chat, R.id.done);
        click(edit, R.id.special_q);
        Dialog ask = dialog();
        ((CompoundButton) ask.findViewById(R.id.rd)).setChecked(true);
        text(ask, R.id.edt_txt, "15");
        click(ask, R.id.done);
        click(edit, R.id.videocallsettings);
        Dialog video = dialog();
        view(video, R.id.switch1).performClick();
        text(video, R.id.price, "5");
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));                 // GMT+5:30: 10:00 there is 04:30 GMT
        addSlot(video, 10, 12, R.id.sun);
        // The default zone is restored at once, so later steps and tests are not shifted.
        TimeZone.setDefault(zone);
        click(video, R.id.done);
        // A valid video setup closes its dialog.
        assertFalse(video.isShowing());

        Map<?, ?> me = (Map<?, ?>) read("USRS/DATAUSRS/" + amal + "/this");
        // Switches are stored as booleans, and prices as the strings typed.
        assertEquals(Arrays.asList(true, "40", "150", true, "15", true, "5"), Arrays.asList(me.get("private_Chat"), me.get("private_Chat_7_price"),
                me.get("private_Chat_30_price"), me.get("private_Ask"), me.get("private_Ask_price"), me.get("videoCallTimes"), me.get("videoCallTimes_price")));
        Map<?, ?> slots = (Map<?, ?>) read("USRS/DATAUSRS/" + amal + "/videoCallTimes");
        assertEquals(true, ((Map<?, ?>) slots.values().iterator().next()).get("sun"));
        // The slot is stored in GMT, so 10:00 picked at GMT+5:30 is saved as "04:30".
        assertEquals("04:30", ((Map<?, ?>) slots.values().iterator().next()).get("from"));

        click(edit, R.id.private_chat);                                            // reopened: the editor reads back what it saved
        assertTrue(((CompoundButton) dialog().findViewById(R.id.rd)).isChecked());
        click(edit, R.id.special_q);
        assertTrue(((CompoundButton) dialog().findViewById(R.id.rd)).isChecked());
        click(edit, R.id.videocallsettings);
        assertTrue(((CompoundButton) dialog().findViewById(R.id.switch1)).isChecked());
    }

    @Test
    public void editAPatientsProfile() {
        MainActivity main = open("Sara Ali");
        EditProfileActivity edit = next(ownProfile(main), EditProfileActivity.class, R.id.editprofile);
        text(edit, R.id.psntname, "Tameny");                                     // the app's name: refused, nothing saved
        shadowOf(edit).clickMenuItem(R.id.save);
        idle();
        assertTrue(shown(edit).contains(edit.getString(R.string.your_name_cant_be_Tameny)));
        assertFalse(edit.isFinishing());                                            // the edits stay to be mended
        // The refused name leaves the stored display name unchanged.
        assertEquals("Sara Ali", read("USRS/DATAUSRS/" + sara + "/this/displayname"));

        // A fresh editor is started directly, since the refused one is still open.
        edit = editPatient(start(EditProfileActivity.class, new Intent(main, EditProfileActivity.class)));
        Map<?, ?> psnt = (Map<?, ?>) read("USRS/PSNT/" + sara);
        assertEquals(Arrays.asList("3/7/1990", "165", "60", "Female"), Arrays.asList(psnt.get("birthDate"), psnt.get("height"), psnt.get("weight"), psnt.get("gender")));
        // Chronic disease position 2 is stored as the tag list [2]; the profile edit is logged in
        // History with 5 points.
        assertEquals(Arrays.asList(2L), read("USRS/DATAUSRS/" + sara + "/tags"));
        assertEquals(5L, read("USRS/DATAUSRS/" + sara + "/History/Prfl__"));
        edit = start(EditProfileActivity.class, new Intent(main, EditProfileActivity.class));
        shadowOf(edit).clickMenuItem(R.id.save);                                    // saved again: the points come once
        idle();
        // 105 is the 100 sign-up points plus 5 for the first profile save; the second save adds
        // nothing.
        assertEquals(105L, read("USRS/DATAUSRS/" + sara + "/this/points"));
    }

    @Test
    public void verification() throws Exception {
        ProfileActivity own = ownProfile(open("Badr Nour"));
        VerifyActivity verify = next(own, VerifyActivity.class, R.id.btn_verify);
        click(verify, R.id.btn_licence);
        // A 500×500 PNG written to the cache stands as the picked image.
        File licence = new File(verify.getCacheDir(), "licence.png");
        try (FileOutputStream os = new FileOutputStream(licence)) {
            Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // The intent that the licence button started is answered with RESULT_OK and the file's
        // Uri, as an image picker would answer it.
        shadowOf(verify).receiveResult(shadowOf(verify).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(licence)));
        idle();
        assertTrue(shown(verify).contains(verify.getString(R.string.sent)));
        Map<?, ?> request = (Map<?, ?>) read("USRS/DR_RQST/" + badr);
        // The request's email field holds the doctor's channel, and verified starts false.
        assertEquals(Arrays.asList(badr, "Badr Nour", false), Arrays.asList(request.get("email"), request.get("name"), request.get("verified")));
        assertNotNull(request.get("licenceUrl"));
        assertEquals(View.VISIBLE, view(own, R.id.btn_verify).getVisibility());    // pending until an admin verifies
        // Only the doctor record's flag changes, and the open profile hides the button, so the
        // profile follows the flag live.
        App.mFirebaseDatabaseReference().child("USRS/DCRS/" + badr + "/verified").setValue(true);
        idle();
        assertEquals(View.GONE, view(own, R.id.btn_verify).getVisibility());
    }

    /** How many database listeners are registered whose classes' names contain one of the words. */
    private static int listens(String... of) throws Exception {
        // Reads the list kept in FirebaseDatabase's private listens field, then each entry's
        // listener field. A match is any class name containing a given word, so inner classes such
        // as Outer$1 count too. Each entry is counted at most once, even when several words match.
        Field f = FirebaseDatabase.class.getDeclaredField("listens");
        f.setAccessible(true);
        int n = 0;
        for (Object l : (List<?>) f.get(FirebaseDatabase.getInstance())) {
            Field listener = l.getClass().getDeclaredField("listener");
            listener.setAccessible(true);
            for (String w : of) if (listener.get(l).getClass().getName().contains(w)) { n++; break; }
        }
        return n;
    }

    /** Values stored by other app versions or by hand, and a clinic named with a dot. */
    @Test
    public void storedValuesAndNamesAsUsersGiveThem() {
        // Values stored as strings: BMI becomes 60.5 / 1.65² = 60.5 / 2.7225 = 22.22.
        App.mFirebaseDatabaseReference().child("USRS/PSNT/" + sara + "/weight").setValue("60.5");
        App.mFirebaseDatabaseReference().child("USRS/PSNT/" + sara + "/height").setValue("165");
        // An empty specialty list shows an empty specialty text.
        App.mFirebaseDatabaseReference().child("USRS/DCRS/" + amal + "/specialtyIDs").setValue("");
        MainActivity main = open("Amal Hassan");
        assertTrue(shown(profile(main, sara, "false")).contains("BMI|22.22 "));
        assertEquals("", ((TextView) view(profile(main, amal, "false"), R.id.drspecilty)).getText().toString());

        EditProfileActivity edit = editor(main);
        click(edit, R.id.addclnk);
        Dialog clinic = dialog();
        text(clinic, R.id.cname, "St. Mark");
        text(clinic, R.id.caddress, "3 Nile St");
        addSlot(clinic, 9, 11, R.id.sun);
        click(clinic, R.id.done);
        Map<?, ?> clinics = (Map<?, ?>) read("USRS/DATAUSRS/" + amal + "/Clinics");
        // The key starts with the name, its dot and space each turned into an underscore, followed
        // by "__"; the name field keeps "St. Mark" as typed.
        assertTrue(clinics.keySet().iterator().next().toString().startsWith("St__Mark__"));
        assertEquals("St. Mark", ((Map<?, ?>) clinics.values().iterator().next()).get("name"));
    }

    /** Profiles and the doctor's editor let go of the database when closed, rotated or rebound. */
    @Test
    public void screensLetGoOfTheDatabase() throws Exception {
        MainActivity main = open("Amal Hassan");
        for (String who : new String[]{sara, amal}) {
            // Opened without a privat extra.
            ActivityController<ProfileActivity> seen = Robolectric.buildActivity(ProfileActivity.class,
                    new Intent(main, ProfileActivity.class).putExtra("scnduser", who)).setup().visible();
            idle();
            seen.recreate();                                                        // rotated: the restored screen has no profile
            idle();
            seen.pause().stop().destroy();
            idle();
            // Checked after each of the patient's and the doctor's profiles closes.
            assertEquals(0, listens("Profiledr", "Profilepsnt", "AnswersCount"));
        }
        // These change data the closed profiles showed; idle lets any leftover callbacks run
        // before the editor opens.
        App.mFirebaseDatabaseReference().child("USRS/DATAUSRS/" + amal + "/ratings/" + sara).setValue("5.0");
        App.mFirebaseDatabaseReference().child("USRS/DATAUSRS/" + sara + "/this/displayname").setValue("Sara A.");
        idle();

        ActivityController<EditProfileActivity> editor = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(main, EditProfileActivity.class)).setup().visible();
        idle();
        EditProfileActivity edit = editor.get();
        click(edit, R.id.addclnk);
        Dialog clinic = dialog();
        text(clinic, R.id.cname, "Nile Clinic");
        text(clinic, R.id.caddress, "12 Nile St");
        addSlot(clinic, 9, 11, R.id.sun);
        click(clinic, R.id.done);
        // Baseline of FirebaseUI listeners once the clinic is shown; rebinding its row and closing
        // the video dialog must leave it unchanged.
        int open = listens("com.firebase.ui");
        String id = (String) ((Map<?, ?>) read("USRS/DATAUSRS/" + amal + "/Clinics")).keySet().iterator().next();
        App.mFirebaseDatabaseReference().child("USRS/DATAUSRS/" + amal + "/Clinics/" + id + "/address").setValue("14 Nile St");
        idle();                                                                     // the clinic's row is bound again
        assertEquals(open, listens("com.firebase.ui"));
        click(edit, R.id.videocallsettings);
        click(dialog(), R.id.done);                                                 // calls left off: the dialog closes
        assertEquals(open, listens("com.firebase.ui"));
        editor.pause().stop().destroy();
        idle();
        // Once the editor is destroyed, none of its fragment's listeners remain.
        assertEquals(0, listens("EditDrProfileFragment"));
    }

    /** A row recycled from an unverified doctor shows a verified one; closing the list lets go of the rows' reads. */
    @Test
    public void findADoctorAfterChanges() throws Exception {
        editDoctor(open("Amal Hassan"), "Amal Hassan", "Giza", 2);
        editDoctor(open("Badr Nour"), "Badr Nour", "Giza", 2);
        MainActivity main = open("Sara Ali");
        ActivityController<FindADrActivity> list = Robolectric.buildActivity(FindADrActivity.class, new Intent(main, FindADrActivity.class)).setup().visible();
        idle();
        FindADrActivity find = list.get();
        ((RecyclerView) find.findViewById(R.id.contactsRecyclerView)).setItemAnimator(null);
        shadowOf(find).clickMenuItem(R.id.filter);
        popup(R.id.bycity);
        Dialog cities = dialog();
        ((NumberPicker) cities.findViewById(R.id.stringpicker1)).setValue(1);   // Giza: Amal, and Badr's row collapsed
        click(cities, R.id.button1);
        assertFalse(shown(find).contains("Badr"));
        App.mFirebaseDatabaseReference().child("USRS/DCRS/" + badr + "/city").setValue(0);   // Badr moves away, is verified and comes back
        idle();
        App.mFirebaseDatabaseReference().child("USRS/DCRS/" + badr + "/verified").setValue(true);
        App.mFirebaseDatabaseReference().child("USRS/DCRS/" + badr + "/city").setValue(1);
        idle();
        // Badr is now verified and back in Giza, so he shows up in the row that had collapsed.
        assertTrue(shown(find).contains("Badr Nour|Giza|"));
        list.pause().stop().destroy();
        idle();
        // Destroying the list removes every listener its fragment held.
        assertEquals(0, listens("FindADoctorFragment"));
    }
}
