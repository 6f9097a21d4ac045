/*
 * Hosts a voice or video call with an overlay chat. onCreate sets the theme from the stored
 * "Darktheme" flag, checks the "call_on" remote-config switch, keeps the screen on and reads the
 * session, token, channel, other party, date, type and calling flag from the Intent. A calltype
 * equal to Const.videocall selects VideoCallFragment; anything else, a missing type included,
 * selects VoiceCallFragment. Either one gets the same call data and goes into R.id.videchat, with
 * a ChatFragment in R.id.chatovervideo. Back first hides the chat overlay, and only once it is
 * hidden does it close the call session and leave.
 */
package com.tallelia.tamenyapp.UI.EActivity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.Fragments.ChatFragment;
import com.tallelia.tamenyapp.UI.Fragments.VideoCallFragment;
import com.tallelia.tamenyapp.UI.Fragments.VoiceCallFragment;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;

public class CallHolderActivity extends AppCompatActivity {
    /**
     * Each onCreate creates only one of the two call fragments; onBackPressed tests
     * videochatFragment for null to choose which session to close.
     */
    VoiceCallFragment voiceCallFragment;
    VideoCallFragment videochatFragment;
    ChatFragment chatFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Const.Darktheme = this.getSharedPreferences("Tameny", Context.MODE_PRIVATE)
                .getBoolean("Darktheme", false);
        // The NoActionBar variants are used here, unlike the question screens, because this screen
        // sets up no action bar.
        if (Const.Darktheme) {

            setTheme(R.style.Holo_NoActionBar);
        } else {
            setTheme(R.style.AppTheme_NoActionBar);
        }
        if(!App.mFirebaseRemoteConfig.getBoolean("call_on")){
            Myfun.ToastIt(getString(R.string.unavilable_service), this);
            // finish() does not end onCreate, so the rest of the setup still runs when calls are
            // switched off.
            finish();
        }
        setContentView(R.layout.activity_videochat);
        // Keeps the display awake for as long as this call screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String sessionid =getIntent().getStringExtra("sessionid");
        String tokenid =getIntent().getStringExtra("tokenid");
        String channel =getIntent().getStringExtra("channel");
        String scnd =getIntent().getStringExtra("scnd");

        String calldate =getIntent().getStringExtra("calldate");
        String calltype =getIntent().getStringExtra("calltype");
        // Defaults to false when the extra is absent and is passed on unchanged to whichever call
        // fragment is built.
        Boolean calling =getIntent().getBooleanExtra("calling",false);


        // The null check comes first, so a missing "calltype" extra falls through to the voice
        // branch instead of throwing.
        if(calltype!=null&&calltype.equals(Const.videocall)){
            FragmentManager mFragmentManager = getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            videochatFragment = new VideoCallFragment();
            videochatFragment.setToken(sessionid,tokenid,calldate,channel,calltype, scnd,calling);
            chatFragment = new ChatFragment();
            chatFragment.setinfo(scnd, channel);
            // Both replaces are in one transaction and take effect together on commit.
            mFragmentTransaction.replace(R.id.chatovervideo, chatFragment);
            mFragmentTransaction.replace(R.id.videchat, videochatFragment).commit();
        }else{
            FragmentManager mFragmentManager = getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            voiceCallFragment = new VoiceCallFragment();
            voiceCallFragment.setToken(sessionid,tokenid,calldate,channel,calltype, scnd,calling);
            chatFragment = new ChatFragment();
            chatFragment.setinfo(scnd, channel);
            mFragmentTransaction.replace(R.id.chatovervideo, chatFragment);
            mFragmentTransaction.replace(R.id.videchat, voiceCallFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The cast requires R.id.chatovervideo to be a LinearLayout in activity_videochat.
        LinearLayout chatovervideo = (LinearLayout) findViewById(R.id.chatovervideo);
        // INVISIBLE keeps the overlay's space in the layout. The next Back press, with the overlay
        // already hidden, is the one that ends the call.
        if(chatovervideo.getVisibility() == View.VISIBLE) {
            chatovervideo.setVisibility(View.INVISIBLE);
        }else{
            // Any exception from closeSession or the super call is caught and ignored, and in that
            // case the activity stays open.
            try {
                if (videochatFragment != null) videochatFragment.closeSession(); else voiceCallFragment.closeSession();
                super.onBackPressed();
            }catch (Exception e){
            }
        }
    }
}
