package com.tallelia.tamenyapp.Utils;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.google.firebase.database.DatabaseReference;

/**
 * App-wide constants: database keys, message types, call types and addresses, plus the flags the
 * screens set at run time (Darktheme, isAdoc, MY_TOKEN).
 */
public class Const {
    // the app's own account, sender of the welcome and system messages
    public static String Appch = "Tameny";

    public static boolean Darktheme = false;
    public static boolean isAdoc = false;
    public static String MY_TOKEN;

    // keys under USRS/DATAUSRS/<user>/this, as User maps them
    public static String FB_CHILD_TEXTSIZE = "txtsz";
    public static String FB_CHILD_darktheme = "dark";
    public static String FB_CHILD_lang = "lang";
    // children of USRS/DATAUSRS/<user>
    public static String FB_CHILD_History = "History";
    // also keys under this (<name>, <name>_price), so named as User maps them
    public static String FB_BCHILD_VideoCallTimes = "videoCallTimes";
    public static String FB_BCHILD_VoiceCallTimes = "voiceCallTimes";
    public static String FB_BCHILD_DrComments = "DrComments";

    public static String FBstorage_URL = "gs://tameny.appspot.com";

    // a scratch node written with ServerValue.TIMESTAMP and read back to learn the server time
    public static DatabaseReference TimeRef = App.mFirebaseDatabaseReference().child("TimeRef");

    // path parts of the app's backend at the remote config SERVER_URL
    public static String SERVER_Call = "call/";
    public static String SERVER_message = "message/";

    public static String MSG_TYPE_TXT = "txt";
    public static String MSG_TYPE_IMG = "img";
    public static String MSG_TYPE_Q = "q";
    public static String MSG_TYPE_lnk = "lnk";
    public static String MSG_TYPE_fil = "fil";
    public static String MSG_TYPE_AUD = "aud";

    public static String videocall = "videocall";
    public static String audiocall = "audiocall";

    public static String T_Consumer_Key = "YOUR_TWITTER_CONSUMER_KEY";
    public static String T_Consumer_Secret = "YOUR_TWITTER_CONSUMER_SECRET";

    // one icon per entry of R.array.specialties, in the same order
    public static int[] iconsList = {
            R.drawable.ic_sp_0,
            R.drawable.ic_sp_1,
            R.drawable.ic_sp_2,
            R.drawable.ic_sp_3,
            R.drawable.ic_sp_4,
            R.drawable.ic_sp_5,
            R.drawable.ic_sp_6,
            R.drawable.ic_sp_7,
            R.drawable.ic_sp_8,
            R.drawable.ic_sp_9,
            R.drawable.ic_sp_10,
            R.drawable.ic_sp_11,
            R.drawable.ic_sp_12,
            R.drawable.ic_sp_13,
            R.drawable.ic_sp_14,
            R.drawable.ic_sp_15,
            R.drawable.ic_sp_16,
            R.drawable.ic_sp_17,
            R.drawable.ic_sp_18,
            R.drawable.ic_sp_19
    };
}
