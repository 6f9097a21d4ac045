/*
 * Shows a two-item list of chat plans and, on a choice, runs buy for 7 or 30 days at the matching
 * price. buy checks the balance held in App.points, then writes a server timestamp to TimeRef and
 * reads it back. Only with that time does it create the session, mark the chat channel active, and
 * book the charge and the doctor's reward under the session's key. A missing or cancelled read
 * leaves no session and no charge.
 */
package com.tallelia.tamenyapp.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.GetPointsActivity;
import com.tallelia.tamenyapp.Utils.models.SessionModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

/**
 * Sells a 7- or 30-day private chat with a doctor. The price (points) is charged through the
 * ledger and given to the doctor; the plan is a session at Chat_Sessiens/<channel>/<push> ending
 * after the days bought (server time), and Chat_Channels/<channel>/active opens the chat.
 */
public class ChatPlanDialog {

    public static void show(final Activity activity, final String drChannel, final String price7, final String price30, final String chatChannel) {
        String[] plans = {
                activity.getString(R.string.chat_7days) + " " + price7 + " " + activity.getString(R.string.le),
                activity.getString(R.string.chat_30days) + " " + price30 + " " + activity.getString(R.string.le)};
        new AlertDialog.Builder(activity)
                .setItems(plans, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Prices arrive as strings: spaces are trimmed and the sign is dropped, so
                        // "-50" charges 50; text that is not a number makes parseInt throw a
                        // NumberFormatException.
                        if (which == 0) buy(activity, drChannel, Math.abs(Integer.parseInt(price7.trim())), 7, chatChannel);
                        else buy(activity, drChannel, Math.abs(Integer.parseInt(price30.trim())), 30, chatChannel);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static void buy(final Activity activity, final String drChannel, final int price, final int days, final String chatChannel) {
        // When the balance is short, a snackbar states the price with a button to
        // GetPointsActivity, and nothing is written.
        if (App.points < price) {
            Myfun.SnackbarIt2(activity.getString(R.string.no_points_msg) + price + " " + activity.getString(R.string.le), activity, activity.getString(R.string.get_points), new Intent(activity, GetPointsActivity.class));
            return;
        }
        // Writing ServerValue.TIMESTAMP and reading it back after completion gives the server's
        // clock in milliseconds, so the end time does not depend on the phone's clock.
        Const.TimeRef.setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Const.TimeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.exists()) return;
                        long now = dataSnapshot.getValue(Long.class);
                        DatabaseReference session = App.mFirebaseDatabaseReference().child("Chat_Sessiens").child(chatChannel).push();
                        // The 24L makes the product a long: 30 days is 2,592,000,000 ms, above the
                        // int limit of 2,147,483,647, while 7 days is 604,800,000 ms.
                        session.setValue(new SessionModel(now + days * 24L * 60 * 60 * 1000));
                        App.mFirebaseDatabaseReference().child("Chat_Channels").child(chatChannel).child("active").setValue(true);
                        // Both ledger entries use the session's push key and the same amount, as a
                        // charge to the buyer and a reward to drChannel.
                        Myfun.addPoint("Chat", session.getKey(), -price);
                        Myfun.rwrdPoint("Chatted", session.getKey(), drChannel, price);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        });
    }
}
