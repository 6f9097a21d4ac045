/*
 * Static helpers behind a Firebase Realtime Database app: they turn yyyyMMddHHmmss strings and
 * epoch milliseconds into short labels, map emails and user pairs to database keys, show
 * snackbars, and write likes, questions, answers, posts, videos, bookmarks and referral codes.
 * Points work as a ledger: each gain or cost is stored as one numeric entry under the user's
 * Const.FB_CHILD_History node, and calcPoints sums those entries into this/points, so entries must
 * be written before a recount. The database steps run in asynchronous listener callbacks keyed by
 * App.mChannel(). Const.isAdoc and App.mFirebaseRemoteConfig values choose the paths and the
 * amounts.
 */
package com.tallelia.tamenyapp.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.Patterns;
import android.widget.Toast;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.EActivity.PostsActivity;
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.UI.GetPointsActivity;
import com.tallelia.tamenyapp.Utils.models.Model;
import com.tallelia.tamenyapp.Utils.models.PostModel;
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.tallelia.tamenyapp.Utils.models.TestModel;
import com.tallelia.tamenyapp.Utils.models.TimeModel;
import com.tallelia.tamenyapp.Utils.models.VideoModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Has no fields, so the state its static methods read lives in App, Const, the device clock and
 * locale, and the database.
 */
public class Myfun {
    /**
     * Formats the device's current local time with the 14-digit pattern yyyyMMddHHmmss, so
     * 14:05:09 gives a string ending in 140509. Locale.ENGLISH keeps ASCII digits, which lets
     * dateinterval, datediffrance, PostVid, PostAPost and Answer parse the value back with the
     * same pattern, and lets such fixed-width strings sort in time order as plain text.
     */
    public static String getDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        return sdf.format(new Date());
    }

    /**
     * Returns Firebase's ServerValue.TIMESTAMP marker map rather than a time. When the map is
     * written into a node, the server replaces it with its own epoch milliseconds, so no device
     * clock is involved and the caller cannot read a time from the returned map.
     */
    public static Map<String, String> getServerDate() {
        return ServerValue.TIMESTAMP;
    }

    /**
     * Labels an epoch-millisecond time against the device's current time in the default zone. The
     * same second gives "just now", the same day gives the stored HH:mm, the same year gives the
     * day and month name, and any other year adds the year. Any exception is printed, and whatever
     * label was reached, initially empty, is returned.
     */
    public static String serverDateinterval(long aLong) {
        // Starts empty so that a failure anywhere in the try block returns "" rather than null to
        // the calling view code.
        String label = "";
        try {
            // The ENGLISH locale here affects only calendar conventions such as week data; the
            // time zone is still the device default, so labels show local clock times.
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            TimeZone UTC_COMPLETE_OFFSET = TimeZone.getDefault();
            calendar.setTimeInMillis(aLong);
            Date odate = calendar.getTime();
            calendar.setTime(odate);

            Date ndate = new Date();

            Calendar calendar2 = GregorianCalendar.getInstance();
            calendar2.setTime(ndate);

            // Each level tests only whether one calendar field is equal, not how far apart the two
            // moments are. A stored 23:59 seen at 00:01 the next day fails the day test and shows
            // a day-and-month label, while a stored 09:07 seen at 18:00 the same day still shows
            // "09:07".
            if (calendar2.get(Calendar.YEAR) - calendar.get(Calendar.YEAR) == 0) {
                if (calendar2.get(Calendar.MONTH) - calendar.get(Calendar.MONTH) == 0) {
                    if (calendar2.get(Calendar.DAY_OF_MONTH) - calendar.get(Calendar.DAY_OF_MONTH) == 0) {
                        if (calendar2.get(Calendar.HOUR_OF_DAY) - calendar.get(Calendar.HOUR_OF_DAY) == 0) {
                            if (calendar2.get(Calendar.MINUTE) - calendar.get(Calendar.MINUTE) == 0) {
                                // Only an exact match down to the second yields "just now". One
                                // second later in the same minute, the label is already the stored
                                // HH:mm, the same text the two outer else branches produce.
                                if (calendar2.get(Calendar.SECOND) - calendar.get(Calendar.SECOND) == 0) {
                                    label = "just now";
                                } else {
                                    label = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE));
                                }
                            } else {
                                label = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE));
                            }
                        } else {
                            label = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE));
                        }
                    } else {
                        // DateFormatSymbols() follows the device language, and months[] is indexed
                        // by Calendar.MONTH, which counts from 0 for January, so the name picked
                        // lines up with the stored month.
                        DateFormatSymbols dfs = new DateFormatSymbols();
                        String[] months = dfs.getMonths();
                        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                        String month = String.valueOf(months[calendar.get(Calendar.MONTH)]);
                        // When the default locale equals new Locale("ar"), the full month name is
                        // used; any other locale gets the first three characters, so day 5 of
                        // September becomes "5 Sep". Math.min keeps names shorter than three
                        // characters whole instead of throwing.
                        if (Locale.getDefault().equals(new Locale("ar"))) {
                            label = day + " " + month;
                        } else {
                            label = day + " " + month.substring(0, Math.min(month.length(), 3));
                        }
                    }
                } else {
                    DateFormatSymbols dfs = new DateFormatSymbols();
                    String[] months = dfs.getMonths();
                    String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                    String month = String.valueOf(months[calendar.get(Calendar.MONTH)]);
                    if (Locale.getDefault().equals(new Locale("ar"))) {
                        label = day + " " + month;
                    } else {
                        label = day + " " + month.substring(0, Math.min(month.length(), 3));
                    }
                }
            } else {
                // A different year, earlier or later, appends the four-digit year after the day
                // and month, so a non-Arabic locale shows "5 Sep", a space, then that year.
                DateFormatSymbols dfs = new DateFormatSymbols();
                String[] months = dfs.getMonths();
                String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                String month = String.valueOf(months[calendar.get(Calendar.MONTH)]);
                if (Locale.getDefault().equals(new Locale("ar"))) {
                    label = day + " " + month + " " + String.valueOf(calendar.get(Calendar.YEAR));
                } else {
                    label = day + " " + month.substring(0, Math.min(month.length(), 3)) + " " + String.valueOf(calendar.get(Calendar.YEAR));
                }
            }
        } catch (Exception e) {
            // Catching Exception keeps a malformed value from crashing the caller; the stack trace
            // is printed and the caller receives whatever label was set before the failure.
            e.printStackTrace();
        }
        return label;
    }

    public static String emailToChannel(String mEmail) {
        String mailuser, s;
        if (mEmail != null) {
            mailuser = "";
            mEmail.toLowerCase();
            // The local part is split at dots and its pieces are joined in order with nothing
            // between them, so "a.b.c" gives "abc".
            for (int i = 0; i < mEmail.split("\\@")[0].split("\\.").length; i++) {
                mailuser = mailuser + mEmail.split("\\@")[0].split("\\.")[i];
            }
            String[] provider = mEmail.split("\\@")[1].split("\\.");
            s = mailuser + "@_@" + provider[0];
        } else {
            s = null;
        }
        return s;
    }

    public static String channelToEmail(String channel) {
        return channel.split("@_@")[0] + "@" + channel.split("@_@")[1] + ".com";
    }

    public static String chatChannel(String user1, String user2) {
        String channel;
        int compare = user1.compareTo(user2);
        if (compare < 0) {
            channel = user1 + "_@@_" + user2;
        } else {
            channel = user2 + "_@@_" + user1;
        }
        return channel;
    }

    /**
     * Builds the snackbar from the application context but attaches it to activity a, so it
     * appears on that screen; the multi-line type lets long messages wrap instead of being cut.
     */
    public static void SnackbarIt(String s, Activity a) {
        Snackbar.with(App.getAppContext())
                .text(s)
                .type(SnackbarType.MULTI_LINE)
                .show(a);
    }

    /**
     * Same snackbar with an action: the label is drawn in red, and tapping it starts intent from
     * activity. isAvilable and CheckDravilabilty2 use this to send the user to GetPointsActivity
     * or to scnduser's ProfileActivity.
     */
    public static void SnackbarIt2(final String s, final Activity activity, String label, final Intent intent) {
        Snackbar.with(App.getAppContext())
                .text(s)
                .actionLabel(label)
                .type(SnackbarType.MULTI_LINE)
                .actionColor(Color.RED)
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        activity.startActivity(intent);
                    }
                })
                .show(activity);
    }

    /**
     * Only builds the snackbar, with s as multi-line text and label as its action label. Nothing
     * appears until the caller calls show with an activity, and no action listener is attached
     * here.
     */
    public static Snackbar SnackbarIt3(final String s,  String label) {
         Snackbar snackbar = Snackbar.with(App.getAppContext())
                .text(s)
                .actionLabel(label)
                .type(SnackbarType.MULTI_LINE);
         return snackbar;
    }

    /**
     * Shows s as a long-duration toast using the activity as context; unlike the snackbars, it
     * needs no view to attach to.
     */
    public static void ToastIt(String s, Activity a) {
        Toast.makeText(a, s, Toast.LENGTH_LONG).show();
    }

    public static final boolean isValidEmail(CharSequence target) {
        return target == null ? false : android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Gives the same labels as serverDateinterval for a yyyyMMddHHmmss string parsed in the
     * default time zone. If parsing fails, the label keeps its starting value, so the caller gets
     * the raw input string back instead of a label.
     */
    public static String dateinterval(String dateobject) {
        String label = dateobject;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Date odate = sdf.parse(dateobject);
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(odate);

            Date ndate = new Date();

            Calendar calendar2 = GregorianCalendar.getInstance();
            calendar2.setTime(ndate);

            // The same field-by-field comparison as serverDateinterval: a value from yesterday at
            // 10:00 checked today at 10:00 differs only in the day, so it gets the day-and-month
            // label rather than HH:mm.
            if (calendar2.get(Calendar.YEAR) - calendar.get(Calendar.YEAR) == 0) {
                if (calendar2.get(Calendar.MONTH) - calendar.get(Calendar.MONTH) == 0) {
                    if (calendar2.get(Calendar.DAY_OF_MONTH) - calendar.get(Calendar.DAY_OF_MONTH) == 0) {
                        if (calendar2.get(Calendar.HOUR_OF_DAY) - calendar.get(Calendar.HOUR_OF_DAY) == 0) {
                            if (calendar2.get(Calendar.MINUTE) - calendar.get(Calendar.MINUTE) == 0) {
                                // An exact second match gives "just now". Any other time earlier
                                // or later on the same day, including a future one, shows the
                                // stored HH:mm.
                                if (calendar2.get(Calendar.SECOND) - calendar.get(Calendar.SECOND) == 0) {
                                    label = "just now";
                                } else {
                                    label = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE));
                                }
                            } else {
                                label = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE));
                            }
                        } else {
                            label = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE));
                        }
                    } else {
                        // Month names come from the device locale, indexed by Calendar.MONTH
                        // counting from 0, and non-Arabic names are cut to three characters,
                        // giving labels such as "12 Jan".
                        DateFormatSymbols dfs = new DateFormatSymbols();
                        String[] months = dfs.getMonths();
                        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                        String month = String.valueOf(months[calendar.get(Calendar.MONTH)]);
                        if (Locale.getDefault().equals(new Locale("ar"))) {
                            label = day + " " + month;
                        } else {
                            label = day + " " + month.substring(0, Math.min(month.length(), 3));
                        }
                    }
                } else {
                    DateFormatSymbols dfs = new DateFormatSymbols();
                    String[] months = dfs.getMonths();
                    String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                    String month = String.valueOf(months[calendar.get(Calendar.MONTH)]);
                    if (Locale.getDefault().equals(new Locale("ar"))) {
                        label = day + " " + month;
                    } else {
                        label = day + " " + month.substring(0, Math.min(month.length(), 3));
                    }
                }
            } else {
                // A value in another year shows the day, month and year, so day 12 of January in a
                // past year gives "12 Jan" followed by that year for non-Arabic locales.
                DateFormatSymbols dfs = new DateFormatSymbols();
                String[] months = dfs.getMonths();
                String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                String month = String.valueOf(months[calendar.get(Calendar.MONTH)]);
                if (Locale.getDefault().equals(new Locale("ar"))) {
                    label = day + " " + month + " " + String.valueOf(calendar.get(Calendar.YEAR));
                } else {
                    label = day + " " + month.substring(0, Math.min(month.length(), 3)) + " " + String.valueOf(calendar.get(Calendar.YEAR));
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return label;
    }

    /**
     * Parses a yyyyMMddHHmmss string in the default zone and returns the milliseconds from that
     * moment to now as a decimal string. A moment 60 seconds back gives a value near "60000", and
     * a future moment gives a negative number. On ParseException the input string is returned
     * unchanged, so callers that parse the result as a number need a valid input.
     */
    public static String datediffrance(String dateobject) {
        String diff = dateobject;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Date odate = sdf.parse(dateobject);

            Date ndate = new Date();

            long diffInMillies = ndate.getTime() - odate.getTime();
            diff = String.valueOf(diffInMillies);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return diff;
    }

    /**
     * Converts "HH:mm" to 12-hour text using the am and pm words from R.string. Hours above 12
     * lose 12 and take pm, so "13:30" gives "01:30 " plus the pm word. Hour 0 becomes 12 with am,
     * 12 stays 12 with pm, and 1 to 11 keep am. The hour is reformatted with two digits, while the
     * minutes are copied as the raw text after the first colon.
     */
    public static String from24to12(String timein24hrformat) {
        StringBuilder s = new StringBuilder();
        // A non-numeric hour throws NumberFormatException, and input with no colon throws
        // ArrayIndexOutOfBoundsException at the minute split below.
        int hour = Integer.parseInt(timein24hrformat.split(":")[0]);
        String amPm;
        if (hour > 12) {
            hour = hour - 12;
            amPm = App.getAppContext().getString(R.string.pm);
        } else if (hour == 0) {
            hour = 12;
            amPm =  App.getAppContext().getString(R.string.am);
        } else if (hour == 12) {
            amPm =  App.getAppContext().getString(R.string.pm);
        } else {
            amPm =  App.getAppContext().getString(R.string.am);
        }
        s.append(String.format(Locale.ENGLISH, "%02d", hour));
        s.append(":");
        s.append(timein24hrformat.split(":")[1] + " ");
        s.append(amPm);
        return String.valueOf(s);
    }

    /**
     * Moves a local "HH:mm" clock time to GMT by subtracting the device zone's current offset in
     * minutes and wrapping into one day. At UTC+3 (offset 180), "01:30" is 90 minutes; 90 - 180 =
     * -90, plus 1440 gives 1350, which prints "22:30". The hour must be the first two characters,
     * and the offset used is the one in force right now.
     */
    public static String time2Gmt(String timeObject){
        int h =Integer.parseInt(timeObject.substring(0,2))*60+Integer.parseInt(timeObject.split(":")[1]);
        // getOffset returns milliseconds, including any daylight saving in effect at this instant;
        // dividing by 1000 and then 60 gives whole minutes, so 10800000 becomes 180.
        int tzd = TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000/60;
        int x  = h - tzd;
        String s;
        // For an input within one day (0 to 1439 minutes) and real zone offsets within about ±14
        // hours, x stays between roughly -840 and 2279. That is why a single add or subtract of
        // 1440 is enough to bring it back into the day.
        if(x < 24*60 && x >=0){
            s = String.format(Locale.ENGLISH,"%02d:%02d",x/60,x%60);
        }else if(x >=24*60){
            x=x-24*60;
            s = String.format(Locale.ENGLISH,"%02d:%02d",x/60,x%60);
        }else{
            x=x+24*60;
            s = String.format(Locale.ENGLISH,"%02d:%02d",x/60,x%60);
        }
        return s;
    }

    /**
     * The inverse of time2Gmt: it adds the current offset instead of subtracting it. At UTC+3,
     * "22:30" is 1350 minutes; plus 180 gives 1530, minus 1440 gives 90, printed as "01:30".
     * Feeding time2Gmt's result back in returns the original local time as long as the offset is
     * unchanged.
     */
    public static String Gmt2Time(String timeObject){
        int h =Integer.parseInt(timeObject.substring(0,2))*60+Integer.parseInt(timeObject.split(":")[1]);
        int tzd = TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000/60;
        int x  = h + tzd;
        String s;
        if(x < 24*60 && x >=0){
            s = String.format(Locale.ENGLISH,"%02d:%02d",x/60,x%60);
        }else if(x >=24*60){
            // A sum at or past 1440 minutes belongs to the next day and is wrapped back. A
            // negative sum, from zones west of GMT, takes the final branch instead.
            x=x-24*60;
            s = String.format(Locale.ENGLISH,"%02d:%02d",x/60,x%60);
        }else{
            x=x+24*60;
            s = String.format(Locale.ENGLISH,"%02d:%02d",x/60,x%60);
        }
        return s;
    }

    /**
     * Toggles the current user's like on question id. A single read of CHTS/LKS/id/<channel>
     * decides between unliking and liking. Both paths recount the like flags under CHTS/LKS/id and
     * store the count in CHTS/PBLCQA/id/lks. Both also look up the answering user in
     * PBLCQA/id/ansrDr to add or remove that user's LIKed__id ledger entry. Charge and reward
     * amounts come from remote config.
     */
    public static void likeQ(String id){
         App.mFirebaseDatabaseReference()
                .child("CHTS")
                .child("LKS")
                .child(id)
                .child(App.mChannel())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Unlike: the flag is removed first, then removePoint deletes this user's
                        // LIK__id ledger entry and recounts the total, so the charge made when
                        // liking is undone rather than offset with a new entry.
                        if (dataSnapshot.exists()){
                            App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(id)
                                    .child(App.mChannel())
                                    .removeValue();
                            removePoint("LIK",id);
                             // The answering user's id is not passed in here, so it is read from
                             // ansrDr before unreward removes that user's LIKed__id entry.
                             // unreward does nothing when the current user answered the question.
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("PBLCQA")
                                    .child(id)
                                     .child("ansrDr")
                                     .addListenerForSingleValueEvent(new ValueEventListener() {
                                         @Override
                                         public void onDataChange(DataSnapshot dataSnapshot) {
                                             String uid = dataSnapshot.getValue(String.class);
                                             unreward(uid,"LIKed",id);
                                         }

                                         @Override
                                         public void onCancelled(DatabaseError databaseError) {

                                         }
                                     });
                            // Only Const.isAdoc users have the separate CHTS/DrLKS flag, so only
                            // they clear it on unlike.
                            if (Const.isAdoc) {
                                 App.mFirebaseDatabaseReference()
                                        .child("CHTS")
                                        .child("DrLKS")
                                        .child(id)
                                        .child(App.mChannel())
                                        .removeValue();
                            }
                             // Recount after the change: the number of children under CHTS/LKS/id
                             // is written as lks, so three remaining flags store 3. The stored
                             // count therefore mirrors the flags instead of being incremented or
                             // decremented.
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(id)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                             App.mFirebaseDatabaseReference()
                                                    .child("CHTS")
                                                    .child("PBLCQA")
                                                    .child(id)
                                                    .child("lks")
                                                    .setValue(dataSnapshot.getChildrenCount());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                        }else {
                             // Like: the flag true is stored under this user's channel, so one
                             // user holds at most one like per id, and a later call reaches the
                             // unlike branch.
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(id)
                                    .child(App.mChannel())
                                    .setValue(true);
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(id)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                             App.mFirebaseDatabaseReference()
                                                    .child("CHTS")
                                                    .child("PBLCQA")
                                                    .child(id)
                                                    .child("lks")
                                                    .setValue(dataSnapshot.getChildrenCount());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                            // For Const.isAdoc users, charge and reward depend on
                            // USRS/DCRS/<channel>/verified. Only when it exists and is true are
                            // the DrLKS flag, the Like_dr_cost entry and the Like_dr_rwrd reward
                            // written. When it is missing or false, the like flag and count are
                            // kept but no points move.
                            if (Const.isAdoc) {

                                 App.mFirebaseDatabaseReference()
                                        .child("USRS")
                                        .child("DCRS")
                                        .child(App.mChannel())
                                        .child("verified")
                                        .addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.exists()) {
                                                    boolean isverivied = dataSnapshot.getValue(boolean.class);
                                                    if (isverivied) {
                                                         App.mFirebaseDatabaseReference()
                                                                .child("CHTS")
                                                                .child("DrLKS")
                                                                .child(id)
                                                                .child(App.mChannel())
                                                                .setValue(true);
                                                        // addPoint stores the remote-config amount as this
                                                        // user's LIK__id entry and updates this/points. The
                                                        // number is stored as it is, so its sign in remote
                                                        // config decides whether liking adds to or takes
                                                        // from the total.
                                                        addPoint("LIK", id, (int) App.mFirebaseRemoteConfig.getLong("Like_dr_cost"));
                                                         App.mFirebaseDatabaseReference()
                                                                .child("CHTS")
                                                                .child("PBLCQA")
                                                                .child(id)
                                                                .child("ansrDr")
                                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                                        String uid = dataSnapshot.getValue(String.class);
                                                                        reward(uid,"LIKed",id,(int) App.mFirebaseRemoteConfig.getLong("Like_dr_rwrd"));
                                                                    }

                                                                    @Override
                                                                    public void onCancelled(DatabaseError databaseError) {

                                                                    }
                                                                });
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                            } else {
                                // Users outside Const.isAdoc need no verification: the
                                // Like_psnt_cost entry is written at once, and the answering user
                                // is rewarded Like_psnt_rwrd through the same ansrDr lookup.
                                addPoint("LIK", id, (int) App.mFirebaseRemoteConfig.getLong("Like_psnt_cost"));
                                 App.mFirebaseDatabaseReference()
                                        .child("CHTS")
                                        .child("PBLCQA")
                                        .child(id)
                                        .child("ansrDr")
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                String uid = dataSnapshot.getValue(String.class);
                                                reward(uid,"LIKed",id, (int) App.mFirebaseRemoteConfig.getLong("Like_psnt_rwrd"));
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }


    /**
     * Same toggle as likeQ, but for a post. The author to reward or unreward comes straight from
     * model.getUser() without an extra read, and the count is written to CHTS/POSTS/<id>/lks. Like
     * flags for questions, posts, videos and tests share CHTS/LKS, so their ids must not collide;
     * PostAPost gives posts a "p_" prefix and PostVid gives videos a "v_" prefix.
     */
    public static void likeP(final PostModel model) {
         App.mFirebaseDatabaseReference()
                .child("CHTS")
                .child("LKS")
                .child(model.getId())
                .child(App.mChannel())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(model.getId())
                                    .child(App.mChannel())
                                    .removeValue();
                            // The liker's LIK__id entry and the author's LIKed__id entry share the
                            // item id, so both are removed by id without needing the amounts
                            // written when liking.
                            removePoint("LIK",model.getId());
                            unreward(model.getUser(),"LIKed",model.getId());
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(model.getId())
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                             App.mFirebaseDatabaseReference()
                                                    .child("CHTS")
                                                    .child("POSTS")
                                                    .child(model.getId())
                                                    .child("lks")
                                                    .setValue(dataSnapshot.getChildrenCount());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });

                            if (Const.isAdoc) {
                                 App.mFirebaseDatabaseReference()
                                        .child("CHTS")
                                        .child("DrLKS")
                                        .child(model.getId())
                                        .child(App.mChannel())
                                        .removeValue();
                            }
                        }else {
                             // Writing true rather than a number lets getChildrenCount on
                             // CHTS/LKS/<id> serve as the like total in the read that follows.
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(model.getId())
                                    .child(App.mChannel())
                                    .setValue(true);

                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(model.getId())
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                             App.mFirebaseDatabaseReference()
                                                    .child("CHTS")
                                                    .child("POSTS")
                                                    .child(model.getId())
                                                    .child("lks")
                                                    .setValue(dataSnapshot.getChildrenCount());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                            // Const.isAdoc likes cost and reward the Like_dr_* amounts only once
                            // verified is true, as in likeQ. Everyone else pays Like_psnt_cost,
                            // and the author gets Like_psnt_rwrd straight away.
                            if (Const.isAdoc) {

                                 App.mFirebaseDatabaseReference()
                                        .child("USRS")
                                        .child("DCRS")
                                        .child(App.mChannel())
                                        .child("verified")
                                        .addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.exists()) {
                                                    boolean isverivied = dataSnapshot.getValue(boolean.class);
                                                    if (isverivied) {
                                                         App.mFirebaseDatabaseReference()
                                                                .child("CHTS")
                                                                .child("DrLKS")
                                                                .child(model.getId())
                                                                .child(App.mChannel())
                                                                .setValue(true);
                                                        addPoint("LIK", model.getId(), (int) App.mFirebaseRemoteConfig.getLong("Like_dr_cost"));
                                                        reward(model.getUser(),"LIKed",model.getId(),(int) App.mFirebaseRemoteConfig.getLong("Like_dr_rwrd"));
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                            } else {
                                addPoint("LIK", model.getId(), (int) App.mFirebaseRemoteConfig.getLong("Like_psnt_cost"));
                                // reward is skipped when the post's author is the current user, so
                                // liking one's own post writes the liker's cost entry but no
                                // author reward.
                                reward(model.getUser(),"LIKed",model.getId(), (int) App.mFirebaseRemoteConfig.getLong("Like_psnt_rwrd"));
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Same toggle as likeP, but for a video: the recount goes to CHTS/VIDS/<id>/lks and the reward
     * owner is taken from model.getUser().
     */
    public static void likeV(final VideoModel model) {
         App.mFirebaseDatabaseReference()
                .child("CHTS")
                .child("LKS")
                .child(model.getId())
                .child(App.mChannel())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(model.getId())
                                    .child(App.mChannel())
                                    .removeValue();
                            // Unliking removes both ledger entries keyed by the video id and
                            // recounts this user's total through removePoint; the author's total
                            // is not recounted here.
                            removePoint("LIK",model.getId());
                            unreward(model.getUser(),"LIKed",model.getId());
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(model.getId())
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                             App.mFirebaseDatabaseReference()
                                                    .child("CHTS")
                                                    .child("VIDS")
                                                    .child(model.getId())
                                                    .child("lks")
                                                    .setValue(dataSnapshot.getChildrenCount());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                            if (Const.isAdoc) {
                                 App.mFirebaseDatabaseReference()
                                        .child("CHTS")
                                        .child("DrLKS")
                                        .child(model.getId())
                                        .child(App.mChannel())
                                        .removeValue();
                            }
                        }else {
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(model.getId())
                                    .child(App.mChannel())
                                    .setValue(true);
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(model.getId())
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                             App.mFirebaseDatabaseReference()
                                                    .child("CHTS")
                                                    .child("VIDS")
                                                    .child(model.getId())
                                                    .child("lks")
                                                    .setValue(dataSnapshot.getChildrenCount());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                            // Const.isAdoc likes again need USRS/DCRS/<channel>/verified to be
                            // true before any DrLKS flag or points are written.
                            if (Const.isAdoc) {

                                 App.mFirebaseDatabaseReference()
                                        .child("USRS")
                                        .child("DCRS")
                                        .child(App.mChannel())
                                        .child("verified")
                                        .addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.exists()) {
                                                    boolean isverivied = dataSnapshot.getValue(boolean.class);
                                                    if (isverivied) {
                                                         App.mFirebaseDatabaseReference()
                                                                .child("CHTS")
                                                                .child("DrLKS")
                                                                .child(model.getId())
                                                                .child(App.mChannel())
                                                                .setValue(true);
                                                        addPoint("LIK", model.getId(), (int) App.mFirebaseRemoteConfig.getLong("Like_dr_cost"));
                                                        reward(model.getUser(),"LIKed",model.getId(),(int) App.mFirebaseRemoteConfig.getLong("Like_dr_rwrd"));
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                            } else {
                                addPoint("LIK", model.getId(), (int) App.mFirebaseRemoteConfig.getLong("Like_psnt_cost"));
                                reward(model.getUser(),"LIKed",model.getId(), (int) App.mFirebaseRemoteConfig.getLong("Like_psnt_rwrd"));
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Same toggle as likeP, but for a test: the recount goes to CHTS/QuizsData/Tests/<id>/lks and
     * rewards go to model.getUser().
     */
    public static void likeT(final TestModel model) {
         App.mFirebaseDatabaseReference()
                .child("CHTS")
                .child("LKS")
                .child(model.getId())
                .child(App.mChannel())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(model.getId())
                                    .child(App.mChannel())
                                    .removeValue();
                            removePoint("LIK",model.getId());
                            // Removes the author's LIKed__id entry; if the current user is the
                            // author, unreward leaves it untouched.
                            unreward(model.getUser(),"LIKed",model.getId());
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(model.getId())
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                             App.mFirebaseDatabaseReference()
                                                    .child("CHTS")
                                                    .child("QuizsData")
                                                    .child("Tests")
                                                    .child(model.getId())
                                                    .child("lks")
                                                    .setValue(dataSnapshot.getChildrenCount());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                            if (Const.isAdoc) {
                                 App.mFirebaseDatabaseReference()
                                        .child("CHTS")
                                        .child("DrLKS")
                                        .child(model.getId())
                                        .child(App.mChannel())
                                        .removeValue();
                            }
                        }else {
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(model.getId())
                                    .child(App.mChannel())
                                    .setValue(true);
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("LKS")
                                    .child(model.getId())
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                             App.mFirebaseDatabaseReference()
                                                    .child("CHTS")
                                                    .child("QuizsData")
                                                    .child("Tests")
                                                    .child(model.getId())
                                                    .child("lks")
                                                    .setValue(dataSnapshot.getChildrenCount());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                            // As for the other kinds, Const.isAdoc users are charged Like_dr_cost
                            // and the author is rewarded Like_dr_rwrd only once verified reads
                            // true.
                            if (Const.isAdoc) {

                                 App.mFirebaseDatabaseReference()
                                        .child("USRS")
                                        .child("DCRS")
                                        .child(App.mChannel())
                                        .child("verified")
                                        .addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.exists()) {
                                                    boolean isverivied = dataSnapshot.getValue(boolean.class);
                                                    if (isverivied) {
                                                         App.mFirebaseDatabaseReference()
                                                                .child("CHTS")
                                                                .child("DrLKS")
                                                                .child(model.getId())
                                                                .child(App.mChannel())
                                                                .setValue(true);
                                                        addPoint("LIK", model.getId(), (int) App.mFirebaseRemoteConfig.getLong("Like_dr_cost"));
                                                        reward(model.getUser(),"LIKed",model.getId(),(int) App.mFirebaseRemoteConfig.getLong("Like_dr_rwrd"));
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                            } else {
                                addPoint("LIK", model.getId(), (int) App.mFirebaseRemoteConfig.getLong("Like_psnt_cost"));
                                reward(model.getUser(),"LIKed",model.getId(), (int) App.mFirebaseRemoteConfig.getLong("Like_psnt_rwrd"));
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Deletes the entry tag__id, such as LIKed__<item id>, from another user's ledger. It is
     * skipped when uid is the current user, the same rule reward follows, so unliking one's own
     * item removes nothing here. It does not recount that user's this/points, which changes only
     * when calcPoints later runs for that user.
     */
    private static void unreward(String uid, String tag, String id) {
        if (!uid.equals(App.mChannel())) {
             App.mFirebaseDatabaseReference()
                    .child("USRS")
                    .child("DATAUSRS")
                    .child(uid)
                    .child(Const.FB_CHILD_History)
                    .child(tag + "__"+ id)
                    .removeValue();
        }
    }

    /**
     * Sets another user's tag__id entry to points_, and setValue replaces any value already under
     * that key. Nothing is written when Uid is the current user, so users get no reward for liking
     * their own items. Like unreward, it leaves that user's this/points to be updated by that
     * user's next calcPoints.
     */
    private static void reward(String Uid, String tag, String id, int points_) {
        if (!Uid.equals(App.mChannel())) {
             App.mFirebaseDatabaseReference()
                    .child("USRS")
                    .child("DATAUSRS")
                    .child(Uid)
                    .child(Const.FB_CHILD_History)
                    .child(tag + "__"+ id)
                    .setValue(points_);
        }
    }

    public static void FrstTimepoints() {

    }

    /**
     * Gate before calling scnduser: reads their price from this/<child>_price, which is stored as
     * a string, and compares it with App.points. Enough points continues to the schedule check in
     * CheckDravilabilty2. Too few shows the no_points_msg text with the price and an action that
     * opens GetPointsActivity. With no price set, Const.isAdoc users go straight to the call
     * screen while others get the failed message.
     */
    public static void isAvilable(final String scnduser, final String child, final String channel, final String calltype, final Activity activity) {
         App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser).child("this").child(child + "_price").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The price is stored as text, so a non-numeric value throws
                    // NumberFormatException inside the callback. A price of "20" with App.points
                    // at 15 fails the check and shows the message with 20 in it.
                    int price = Integer.parseInt(dataSnapshot.getValue(String.class));
                    if (App.points >= price) {
                        CheckDravilabilty2(child, scnduser, channel, calltype, activity);
                    } else {
                        SnackbarIt2(activity.getString(R.string.no_points_msg) + price + " " + activity.getString(R.string.le), activity, activity.getString(R.string.get_points), new Intent(activity, GetPointsActivity.class));
                    }
                } else {
                    // No price node exists for this child, and only Const.isAdoc callers are let
                    // through in that case.
                    if (Const.isAdoc) {
                        VoidFun.opencallingactivity(scnduser, channel, calltype, activity);
                    } else {
                        SnackbarIt(activity.getString(R.string.faild), activity);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Schedule check after the price gate. The boolean at this/<child> says whether a slot list is
     * consulted, and if it is true, the slot list at scnduser/<child> is read. Each TimeModel
     * flagged for today's GMT weekday goes to CheckTime, and the first slot containing the current
     * GMT hour opens the call screen and ends the method. A false or missing flag, a missing list
     * or no matching slot shows the not-available snackbar with a link to scnduser's profile.
     */
    private static void CheckDravilabilty2(final String child,final String scnduser,final String channel ,final String calltype,final Activity activity) {
         App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser).child("this").child(child).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    boolean isTime = dataSnapshot.getValue(boolean.class);
                    if (isTime){
                         App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser).child(child).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()){
                                    // Weekday and hour are both taken in GMT so that they agree
                                    // with each other: at UTC+3, 01:00 local on a Monday is 22:00
                                    // GMT on Sunday, so Sunday slots are checked.
                                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                    Date date = new Date();
                                    calendar.setTime(date);
                                    // Slots are checked in the order the snapshot yields its
                                    // children, which is by key. The return after a match stops
                                    // both the loop and the fallback snackbar below it.
                                    for (DataSnapshot timesnapchild : dataSnapshot.getChildren()){
                                        TimeModel timeModel = timesnapchild.getValue(TimeModel.class);
                                        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
                                            if (timeModel.isSat()){
                                                if (CheckTime(timeModel,scnduser,child,channel,calltype,activity)) return;
                                            }
                                        } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                                            if (timeModel.isSun()){
                                                if (CheckTime(timeModel,scnduser,child,channel,calltype,activity)) return;
                                            }
                                        }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
                                            if (timeModel.isMon()){
                                                if (CheckTime(timeModel,scnduser,child,channel,calltype,activity)) return;
                                            }
                                        }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
                                            if (timeModel.isTue()){
                                                if (CheckTime(timeModel,scnduser,child,channel,calltype,activity)) return;
                                            }
                                        }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY){
                                            if (timeModel.isWed()){
                                                if (CheckTime(timeModel,scnduser,child,channel,calltype,activity)) return;
                                            }
                                        }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY){
                                            if (timeModel.isThr()){
                                                if (CheckTime(timeModel,scnduser,child,channel,calltype,activity)) return;
                                            }
                                        }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
                                            if (timeModel.isFri()){
                                                if (CheckTime(timeModel,scnduser,child,channel,calltype,activity)) return;
                                            }
                                        }else {
                                            SnackbarIt2(activity.getString(R.string.not_avilable_call),activity,activity.getString(R.string.open_profile_avilabilty), new Intent(activity, ProfileActivity.class).putExtra("scnduser",scnduser));
                                        }
                                    }
                                    // No slot of today holds this hour: the call screen stays shut, told once.
                                    SnackbarIt2(activity.getString(R.string.not_avilable_call),activity,activity.getString(R.string.open_profile_avilabilty), new Intent(activity, ProfileActivity.class).putExtra("scnduser",scnduser));
                                }else{
                                    // The flag was true but no slot list exists under
                                    // scnduser/<child>, so no time can match.
                                    SnackbarIt2(activity.getString(R.string.not_avilable_call),activity,activity.getString(R.string.open_profile_avilabilty), new Intent(activity, ProfileActivity.class).putExtra("scnduser",scnduser));
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                    }else {
                        // The flag is false, so the slot list is not read at all.
                        SnackbarIt2(activity.getString(R.string.not_avilable_call),activity,activity.getString(R.string.open_profile_avilabilty), new Intent(activity, ProfileActivity.class).putExtra("scnduser",scnduser));
                    }
                }else {
                    // No flag exists under this/<child>, and this case is handled the same way as
                    // false.
                    SnackbarIt2(activity.getString(R.string.not_avilable_call),activity,activity.getString(R.string.open_profile_avilabilty), new Intent(activity, ProfileActivity.class).putExtra("scnduser",scnduser));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private static void CheckDravilabilty(final String child,final String scnduser,final String channel ,final String calltype,final Activity activity) {
        final ArrayList<TimeModel> arrayList = new ArrayList<>();
         App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser).child("this").child(child).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    boolean isTime = dataSnapshot.getValue(boolean.class);
                    if (isTime){
                         App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser).child(child).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                Date date = new Date();
                                calendar.setTime(date);
                                for (DataSnapshot timesnapchild : dataSnapshot.getChildren()){
                                    TimeModel timeModel = timesnapchild.getValue(TimeModel.class);
                                    if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
                                        if (timeModel.isSat()){
                                            arrayList.add(timeModel);
                                        }
                                    } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                                        if (timeModel.isSun()){
                                            arrayList.add(timeModel);
                                        }
                                    }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
                                        if (timeModel.isMon()){
                                            arrayList.add(timeModel);
                                        }
                                    }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
                                        if (timeModel.isTue()){
                                            arrayList.add(timeModel);
                                        }
                                    }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY){
                                        if (timeModel.isWed()){
                                            arrayList.add(timeModel);
                                        }
                                    }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY){
                                        if (timeModel.isThr()){
                                            arrayList.add(timeModel);
                                        }
                                    }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
                                        if (timeModel.isFri()){
                                            arrayList.add(timeModel);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                    }else {
                        SnackbarIt2(activity.getString(R.string.not_avilable_call),activity,activity.getString(R.string.open_profile_avilabilty), new Intent(activity,ProfileActivity.class).putExtra("scnduser",scnduser));
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Opens the call screen and returns true when this GMT hour lies in the slot; false otherwise.
     */
    public static boolean CheckTime(TimeModel timeModel,String scnduser ,String child,String channel, String calltype, Activity activity) {
        // Works on whole GMT hours only. Hour 0 counts as 24, so 00:30 GMT falls in a slot whose
        // end hour is 24.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date date = new Date();
        calendar.setTime(date);
        int x = calendar.get(Calendar.HOUR_OF_DAY);
        if (x==0){
            x = 24;
        }
        // Both bounds are inclusive and compare the hour part alone, ignoring minutes. A slot from
        // "09:30" to "17:15" admits any time from 09:00 through 17:59 GMT, since hours 9 to 17 all
        // pass.
        if(x >= Integer.parseInt(timeModel.getFrom().split(":")[0])){
            if (x <= Integer.parseInt(timeModel.getTo().split(":")[0])){
                 // The call screen is opened inside this check, so callers treat true as a call
                 // already started and stop looking.
                 VoidFun.opencallingactivity(scnduser,channel,calltype,activity);
                return true;
            }
        }
        return false;
    }

    /**
     * Records points_ under this user's tag__id ledger key, replacing any earlier amount for the
     * same key, then moves the total through calcPointsFast. For example, addPoint("Ask","q1",-5)
     * stores -5 under Ask__q1 and lowers this/points by 5 straight away.
     */
    public static void addPoint(String tag, String id, int points_) {
         App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child(Const.FB_CHILD_History)
                .child(tag + "__" + id)
                .setValue(points_);
        calcPointsFast(points_);
    }

    /**
     * Writes points_ to another user's ledger under tag__id__<current channel>, so each payer has
     * a separate key in that ledger; that user's this/points is not recounted here.
     */
    public static void rwrdPoint(String tag, String id, String user, int points_) {
         App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(user)
                .child(Const.FB_CHILD_History)
                .child(tag + "__" + id + "__" + App.mChannel())
                .setValue(points_);
    }

    /**
     * Adds points_ to the stored total at once, so 40 and -5 give 35, then calls calcPoints, which
     * sums the ledger and overwrites the total. The quick value only bridges the time until that
     * recount's write lands. With no total stored yet, it goes straight to the recount.
     */
    private static void calcPointsFast(final int points_) {
         App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child("this")
                .child("points")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            int x = dataSnapshot.getValue(int.class);
                            dataSnapshot.getRef().setValue(x + points_);

                            calcPoints();
                        } else {
                            calcPoints();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Deletes the tag__id ledger entry and recounts from the ledger with no quick adjustment
     * first, so the total changes only once calcPoints writes.
     */
    public static void removePoint(String tag, String id) {
         App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child(Const.FB_CHILD_History)
                .child(tag + "__" + id)
                .removeValue();
        calcPoints();
    }

    /**
     * Recomputes the current user's this/points from scratch: every ledger child is read as an int
     * and summed. For example, FRST_LOG 100, LIK__p_1 -2 and Ask__q1 -5 give 93, and an empty or
     * missing ledger gives 0. The ledger is the source of truth and this/points is derived from
     * it, so any direct write to the total is replaced the next time this runs.
     */
    public static void calcPoints() {
         App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child(Const.FB_CHILD_History)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        int x = 0;
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            x += snapshot.getValue(int.class);
                        }
                        SharedPreferences sharedPrefs = App.getAppContext().getSharedPreferences("Tameny", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = sharedPrefs.edit();
                         App.mFirebaseDatabaseReference()
                                .child("USRS")
                                .child("DATAUSRS")
                                .child(App.mChannel())
                                .child("this")
                                .child("points")
                                .setValue(x);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Grants the sign-up amount when the ledger has no FRST_LOG entry: the amount comes from
     * remote config, Dr_SIGNUP for Const.isAdoc users and PSNT_SIGNUP otherwise. An existing entry
     * is left as it is. The entry's presence is the only check, so deleting it would grant the
     * amount again on the next call.
     */
    public static void check_frst_Points() {
         App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child(Const.FB_CHILD_History)
                .child("FRST_LOG")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.exists()) {
                            if (Const.isAdoc) {
                                // This branch writes the entry without calling calcPoints, so the
                                // Dr_SIGNUP amount reaches this/points only at the next recount.
                                // The value is stored as the long that getLong returns, and
                                // calcPoints reads it back as an int.
                                dataSnapshot.getRef().setValue(App.mFirebaseRemoteConfig.getLong("Dr_SIGNUP"));
                            } else {
                                int x = (int) App.mFirebaseRemoteConfig.getLong("PSNT_SIGNUP");
                                dataSnapshot.getRef().setValue(x);
                                calcPoints();
                            }
                        } else {
                            // The entry exists, so nothing is granted; the recount still runs,
                            // refreshing this/points from the ledger.
                            calcPoints();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Builds a referral code from the first word of the lower-cased display name, with . # $ [ ] /
     * stripped because Firebase keys reject them, plus "-" and two GetRandomDigit values; values 3
     * and 7 for display name "Alpha Beta" give "alpha-37". With no display name, the first four
     * characters of the uid are used. The code is checked against every value under USRS/CODES and
     * stored only when none matches.
     */
    public static void Create_UCode() {
        String Code;
        if (App.mFirebaseUser().getDisplayName() != null){
            Code = App.mFirebaseUser().getDisplayName().toLowerCase().split(" ")[0].replaceAll("[.#$\\[\\]/]", "") + "-" + GetRandomDigit() + GetRandomDigit();
        }else {
            Code = App.mFirebaseUser().getUid().toLowerCase().substring(0, 4) + "-" + GetRandomDigit() + GetRandomDigit();
        }
        final String s = Code;
         // The whole CODES node is read on each attempt, and each retry builds a fresh candidate
         // because Create_UCode starts over from the top.
         App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("CODES")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            if (snapshot.getValue(String.class).equals(s)) {
                                // code already taken: retry with a new one and don't store this one
                                Create_UCode();
                                return;
                            }
                        }
                         App.mFirebaseDatabaseReference()
                                .child("USRS")
                                .child("CODES")
                                .child(App.mChannel())
                                .setValue(s).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                 // The reverse entry CODES_R/<code> maps the code back to this
                                 // channel for RewardRef. It is written in the completion callback
                                 // of the forward CODES/<channel> write, so the two writes happen
                                 // in that order.
                                 App.mFirebaseDatabaseReference()
                                        .child("USRS")
                                        .child("CODES_R")
                                        .child(s)
                                        .setValue(App.mChannel());
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    public static int GetRandomDigit() {
        return new Random().nextInt(10) + 1;
    }

    /**
     * Credits the owner of a referral code: CODES_R/<code> gives the owner's uid, and Ref_rwrd
     * from remote config goes into the owner's ledger under Ref__<current channel>. The owner's
     * uid is also saved in this user's this/SignUp_ref. Entering the same code again overwrites
     * that one entry. An unknown code does nothing, and the owner's total is not recounted here.
     */
    public static void RewardRef(String code) {
         App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("CODES_R")
                .child(code)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            String uid = dataSnapshot.getValue(String.class);
                            int x = (int) App.mFirebaseRemoteConfig.getLong("Ref_rwrd");
                             App.mFirebaseDatabaseReference()
                                    .child("USRS")
                                    .child("DATAUSRS")
                                    .child(uid)
                                    .child(Const.FB_CHILD_History)
                                    .child("Ref__"+ App.mChannel())
                                    .setValue(x);
                             App.mFirebaseDatabaseReference()
                                    .child("USRS")
                                    .child("DATAUSRS")
                                    .child(App.mChannel())
                                    .child("this")
                                    .child("SignUp_ref")
                                    .setValue(uid);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Charges the caller for a call, keeping the running amount under one ledger key per call date
     * and callee, Call_<calldate>__<scnduser>. An existing entry is lowered by price, and a
     * missing one starts at -price. addPoint rewrites that key, and rwrdPoint stores the positive
     * amount in the callee's ledger. For example, -10 stored and price 5 give -15 here and 15 for
     * the callee, so repeated charges in one call add up under the same keys.
     */
    public static void callCost(final int price,final String scnduser, String calldate) {
         App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child(Const.FB_CHILD_History)
                .child("Call_"+calldate+"__"+scnduser)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    int x = dataSnapshot.getValue(int.class);
                    x = x - price;
                    addPoint("Call_"+calldate,scnduser,x);
                    // rwrdPoint appends the caller's channel again, so the callee's key reads
                    // Called_<calldate>__<channel>__<channel>, one per caller and date.
                    rwrdPoint("Called_"+calldate,App.mChannel(),scnduser,-x);
                }else {
                    int x = -price;
                    addPoint("Call_"+calldate,scnduser,x);
                    rwrdPoint("Called_"+calldate,App.mChannel(),scnduser,-x);
                }
                // Recounts this user's total from the ledger; addPoint above has already started a
                // quick update and its own recount.
                calcPoints();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public static boolean IsYoutubeLink(String theLink){
        return true;
    }

    /**
     * Gives the video an id of "v_" plus the channel plus its yyyyMMddHHmmss date, so a user
     * posting twice in the same second reuses the id and the second write replaces the first. The
     * model is stored under CHTS/VIDS, then indexed under VIDSBYDATE by year, month, week and day,
     * with each index entry holding the date plus the channel.
     */
    public static void PostVid(VideoModel videoModel){
        videoModel.setId("v_"+App.mChannel()+videoModel.getDate());
         App.mFirebaseDatabaseReference()
                .child("CHTS")
                .child("VIDS")
                .child(videoModel.getId())
                .setValue(videoModel);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Date date = sdf.parse(videoModel.getDate());
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(date);

             // The date is parsed in the default time zone, so the year, week and day buckets
             // follow the device's local calendar. DatabaseReference.child accepts a slash path,
             // so a key like "<year>/2" makes nested year and month nodes. The month uses
             // Calendar.MONTH, which counts from 0, so a March video sits under month 2.
             App.mFirebaseDatabaseReference()
                    .child("CHTS")
                    .child("VIDSBYDATE")
                    .child("Year")
                    .child(String.valueOf(calendar.get(Calendar.YEAR)))
                    .child(videoModel.getId())
                    .setValue(videoModel.getDate()+App.mChannel());

             App.mFirebaseDatabaseReference()
                    .child("CHTS")
                    .child("VIDSBYDATE")
                    .child("month")
                    .child(String.valueOf(calendar.get(Calendar.YEAR))+"/"+String.valueOf(calendar.get(Calendar.MONTH)))
                    .child(videoModel.getId())
                    .setValue(videoModel.getDate()+App.mChannel());

             // WEEK_OF_YEAR depends on the default locale's first day of week and minimal days, so
             // the same date can land in different week buckets on devices with different locale
             // settings.
             App.mFirebaseDatabaseReference()
                    .child("CHTS")
                    .child("VIDSBYDATE")
                    .child("week")
                    .child(String.valueOf(calendar.get(Calendar.YEAR))+"/"+calendar.get(Calendar.WEEK_OF_YEAR))
                    .child(videoModel.getId())
                    .setValue(videoModel.getDate()+App.mChannel());

             App.mFirebaseDatabaseReference()
                    .child("CHTS")
                    .child("VIDSBYDATE")
                    .child("day")
                    .child(String.valueOf(calendar.get(Calendar.YEAR))+"/"+calendar.get(Calendar.DAY_OF_YEAR))
                    .child(videoModel.getId())
                    .setValue(videoModel.getDate()+App.mChannel());
        } catch (ParseException e) {
            // If the date does not parse, the video is already stored under VIDS but gets no date
            // index entries.
            e.printStackTrace();
        }
    }

    /**
     * Same as PostVid, but for posts: the id is "p_" plus channel plus date, the model goes under
     * CHTS/POSTS, and index entries go under POSTSBYDATE. The month buckets are zero-based and the
     * week buckets depend on the locale, as for videos.
     */
    public static void PostAPost(PostModel postModel){
        postModel.setId("p_"+App.mChannel()+postModel.getDate());
         App.mFirebaseDatabaseReference()
                .child("CHTS")
                .child("POSTS")
                .child(postModel.getId())
                .setValue(postModel);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Date date = sdf.parse(postModel.getDate());
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(date);

             App.mFirebaseDatabaseReference()
                    .child("CHTS")
                    .child("POSTSBYDATE")
                    .child("Year")
                    .child(String.valueOf(calendar.get(Calendar.YEAR)))
                    .child(postModel.getId())
                    .setValue(postModel.getDate()+App.mChannel());

             App.mFirebaseDatabaseReference()
                    .child("CHTS")
                    .child("POSTSBYDATE")
                    .child("month")
                    .child(String.valueOf(calendar.get(Calendar.YEAR))+"/"+String.valueOf(calendar.get(Calendar.MONTH)))
                    .child(postModel.getId())
                    .setValue(postModel.getDate()+App.mChannel());

             App.mFirebaseDatabaseReference()
                    .child("CHTS")
                    .child("POSTSBYDATE")
                    .child("week")
                    .child(String.valueOf(calendar.get(Calendar.YEAR))+"/"+calendar.get(Calendar.WEEK_OF_YEAR))
                    .child(postModel.getId())
                    .setValue(postModel.getDate()+App.mChannel());

             App.mFirebaseDatabaseReference()
                    .child("CHTS")
                    .child("POSTSBYDATE")
                    .child("day")
                    .child(String.valueOf(calendar.get(Calendar.YEAR))+"/"+calendar.get(Calendar.DAY_OF_YEAR))
                    .child(postModel.getId())
                    .setValue(postModel.getDate()+App.mChannel());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the question under CHTS/PBLCQ/<qid>. In the completion callback of that write, the
     * q_sent snackbar is shown and the asker is charged under Ask__<qid>, where -1*Math.abs(xx)
     * turns 5 or -5 alike into -5. Separately, the Meta/PBLCQ counter is read and raised by one,
     * but only if it already exists.
     */
    public static void Ask(QModel qModel, final String qid , final Activity activity,final int xx){
         App.mFirebaseDatabaseReference()
                .child("CHTS")
                .child("PBLCQ")
                .child(qid)
                .setValue(qModel)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        SnackbarIt(App.getAppContext().getString(R.string.q_sent), activity);
                        // The charge key depends on qid, so asking again with the same qid
                        // replaces the earlier charge rather than adding a second one.
                        addPoint("Ask",qid,-1*Math.abs(xx));
                    }
                });

         App.mFirebaseDatabaseReference()
                .child("Meta")
                .child("PBLCQ")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing counter is not created here, so counting starts only once the
                        // Meta/PBLCQ node exists.
                        if (dataSnapshot.exists()){
                            long x = dataSnapshot.getValue(Long.class);
                            x++;
                            dataSnapshot.getRef().setValue(x);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Same as Ask, but for a question addressed to one user: it is stored under
     * CHTS/DRS_SPECIAL_Q/<drId>/<qid>, charged as -|xx| cast to int, and counted in the same
     * Meta/PBLCQ counter as public questions.
     */
    public static void AskthisDr(QModel qModel,final String qid,final Activity activity, final long xx, String drId) {
         App.mFirebaseDatabaseReference()
                .child("CHTS")
                .child("DRS_SPECIAL_Q")
                .child(drId)
                .child(qid)
                .setValue(qModel)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        SnackbarIt(App.getAppContext().getString(R.string.q_sent), activity);
                        // Math.abs runs on the long before the cast, so xx of -30 or 30 both
                        // become -30 as an int.
                        addPoint("Ask", qid, (int) (-1 * Math.abs(xx)));
                    }
                });

         App.mFirebaseDatabaseReference()
                .child("Meta")
                .child("PBLCQ")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            long x = dataSnapshot.getValue(Long.class);
                            x++;
                            dataSnapshot.getRef().setValue(x);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Publishes an answered question: the model goes to CHTS/PBLCQA/<qid>, replacing any earlier
     * answer, and is indexed under QBYDATE by the question's date with qid as the value. The
     * question is then deleted from the current user's special list or from the public PBLCQ list,
     * as isSpocial says. Finally, the current user's Meta_dr answer count is raised by one, or
     * seeded from a query when it is missing.
     */
    public static void Answer(String qid, QModel qModel ,boolean isSpocial) {
         App.mFirebaseDatabaseReference()
                .child("CHTS")
                .child("PBLCQA")
                .child(qid)
                .setValue(qModel);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            // The index uses getQsnDate, the question's date, not the time of answering. A parse
            // failure skips all four index entries, but the removal and counting below still run.
            Date date = sdf.parse(qModel.getQsnDate());
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(date);

             App.mFirebaseDatabaseReference()
                    .child("CHTS")
                    .child("QBYDATE")
                    .child("Year")
                    .child(String.valueOf(calendar.get(Calendar.YEAR)))
                    .child(qModel.getqid())
                    .setValue(qModel.getqid());

             App.mFirebaseDatabaseReference()
                    .child("CHTS")
                    .child("QBYDATE")
                    .child("month")
                    .child(String.valueOf(calendar.get(Calendar.YEAR))+"/"+String.valueOf(calendar.get(Calendar.MONTH)))
                    .child(qModel.getqid())
                    .setValue(qModel.getqid());

             App.mFirebaseDatabaseReference()
                    .child("CHTS")
                    .child("QBYDATE")
                    .child("week")
                    .child(String.valueOf(calendar.get(Calendar.YEAR))+"/"+calendar.get(Calendar.WEEK_OF_YEAR))
                    .child(qModel.getqid())
                    .setValue(qModel.getqid());

             App.mFirebaseDatabaseReference()
                    .child("CHTS")
                    .child("QBYDATE")
                    .child("day")
                    .child(String.valueOf(calendar.get(Calendar.YEAR))+"/"+calendar.get(Calendar.DAY_OF_YEAR))
                    .child(qModel.getqid())
                    .setValue(qModel.getqid());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // isSpocial must match where the question was stored: true removes it from DRS_SPECIAL_Q
        // under the current user, false removes it from PBLCQ, and the other list is left
        // unchanged.
        if (isSpocial){
            deleteSpecialFromUnanswerd(qid);
        }else {
            deleteFromUnanswerd(qid);
        }
         App.mFirebaseDatabaseReference()
                .child("Meta_dr")
                .child(App.mChannel())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            int x = dataSnapshot.getValue(int.class);
                            x++;
                            dataSnapshot.getRef().setValue(x);
                        } else {
                             // With no counter yet, it is seeded from the number of PBLCQA entries
                             // whose ansrDr equals the current channel, found with an orderByChild
                             // and equalTo query; nothing is written if none match.
                             App.mFirebaseDatabaseReference()
                                    .child("CHTS")
                                    .child("PBLCQA")
                                    .orderByChild("ansrDr")
                                    .equalTo(App.mChannel())
                                    .addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                 App.mFirebaseDatabaseReference()
                                                        .child("Meta_dr")
                                                        .child(App.mChannel())
                                                        .setValue(dataSnapshot.getChildrenCount());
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

    private static void deleteFromUnanswerd(String qid) {
         App.mFirebaseDatabaseReference()
                .child("CHTS")
                .child("PBLCQ")
                .child(qid)
                .removeValue();
    }

    /**
     * The path uses the current channel where AskthisDr used drId, so this removes the question
     * only when the answering user is the one it was addressed to.
     */
    private static void deleteSpecialFromUnanswerd(String qid) {
         App.mFirebaseDatabaseReference()
                .child("CHTS")
                .child("DRS_SPECIAL_Q")
                .child(App.mChannel())
                .child(qid)
                .removeValue();
    }

    /**
     * Toggles a bookmark keyed by the item id under this user's BOOKMARKS. An existing entry is
     * removed; otherwise a new Model holding only type, id and date is stored, so the bookmark
     * refers to the item rather than copying its content.
     */
    public static void Bookmark(final Model model) {
         App.mFirebaseDatabaseReference()
                .child("USRS")
                .child("DATAUSRS")
                .child(App.mChannel())
                .child("BOOKMARKS")
                .child(model.getId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                            dataSnapshot.getRef().removeValue();
                        }else {
                            Model bookmark =new Model(model.getType(),model.getId(),model.getDate());
                            dataSnapshot.getRef().setValue(bookmark);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Any link containing "post" anywhere in it opens PostsActivity, and all other links are
     * ignored. A null link throws NullPointerException at contains.
     */
    public static void openDeepLink(String deepLink, Activity activity){
        if (deepLink.contains("post")){
            activity.startActivity(new Intent(activity,PostsActivity.class));
        }
    }
}
