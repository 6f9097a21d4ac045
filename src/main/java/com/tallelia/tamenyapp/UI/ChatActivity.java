/*
 * Hosts one ChatFragment for a conversation and picks a dark or light theme from the "Tameny"
 * shared preferences before inflating. The peer and channel come from the starting intent, and
 * onNewIntent can later point the same fragment at another channel. onResume and onPause tell App
 * whether a chat is in the foreground and which channel it shows.
 */
package com.tallelia.tamenyapp.UI;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.Fragments.ChatFragment;
import com.tallelia.tamenyapp.Utils.Const;

import timber.log.Timber;

public class ChatActivity extends AppCompatActivity {


    String channel;
    String scnduser;
    ChatFragment fragment;
    private int maincolor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings= getSharedPreferences("Tameny", MODE_PRIVATE);
        // Copies the stored flag into the static Const.Darktheme, so other code reading it sees
        // the same choice; setTheme must precede setContentView.
        Const.Darktheme = settings.getBoolean("Darktheme", false);
        if (Const.Darktheme) {
            setTheme(R.style.Holo_NoActionBar);
            maincolor = R.color.mytoolbarcolord;

        } else {
            setTheme(R.style.AppTheme_NoActionBar);
            maincolor = R.color.mytoolbarcolor;

        }
        setContentView(R.layout.activity_chat);


        Intent intent = getIntent();
        scnduser = intent.getStringExtra("mChannel");
        channel = intent.getStringExtra("channel");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragment = new ChatFragment();
        // setinfo runs before the transaction is committed, so the fragment already has its peer
        // and channel when it is attached.
        fragment.setinfo(scnduser,channel);
        fragmentTransaction.replace(R.id.activitychat, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // The new intent decides: a notification tap only resets the badge, any other switches
        // the chat.
        String noticlicked = intent.getStringExtra("noticlicked");
        if (noticlicked != null){
            if (noticlicked.equals("noticlicked")){
                App.setPendingNotificationsCount(0);
                App.setPendingNotificationsSender("");
            }
        }else {
            channel = intent.getStringExtra("channel").toString();

            // Any channel containing Const.Appch gets that constant as its peer instead of being
            // split.
            if (channel.contains(Const.Appch)){
                scnduser = Const.Appch;
            }else {

                // channel is "<user>_@@_<user>"; the other side is the part that isn't us
                String[] splited = channel.split("_@@_");
                // Example: with App.mChannel() equal to b and channel a_@@_b, splited is [a, b]
                // and the peer becomes a. If neither part matches, scnduser keeps its previous
                // value.
                if (splited[0].equals(App.mChannel())){
                    scnduser = splited[1];

                }else if (splited[1].equals(App.mChannel())){
                    scnduser = splited[0];

                }
            }
            Timber.e("ch"+intent.getExtras().toString());

            if (scnduser != null && channel != null){
                fragment.setinfo(scnduser,channel);}

        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared while this screen is hidden, so App sees no open chat; onResume sets both values
        // again from the current channel.
        App.setIsChatForegroundMode(false);
        App.setChatchannel("");

    }


    @Override
    protected void onResume() {
        super.onResume();
        App.setIsChatForegroundMode(true);
        App.setChatchannel(channel);
    }
}
