/*
 * Static helpers that open screens for profiles, calls and questions. openProfile and
 * opencallingactivity pack their arguments into intent extras. ask and askDr2 decide whether the
 * user may post: doctors must be marked verified in the database, while patients need a complete
 * profile and enough points for the cost set in remote config. A question to a chosen doctor needs
 * enough points for the cost the caller gives. When a check fails, a snackbar explains why and
 * offers a button that opens the screen to fix it.
 */
package com.tallelia.tamenyapp.Utils;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.TamenyPrefs;
import com.tallelia.tamenyapp.UI.AskActivity;
import com.tallelia.tamenyapp.UI.AskThisDrActivity;
import com.tallelia.tamenyapp.UI.CallingActivity;
import com.tallelia.tamenyapp.UI.EActivity.EditProfileActivity;
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.UI.GetPointsActivity;
import com.tallelia.tamenyapp.UI.PostAPostActivity;
import com.tallelia.tamenyapp.UI.VerifyActivity;
import com.tallelia.tamenyapp.Utils.models.PsntModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class VoidFun {
    public static  void openProfile(String uid,boolean isPrivate,Activity activity){
        Intent intent = new Intent(App.getAppContext(),ProfileActivity.class);
        intent.putExtra("scnduser",uid);
        // The flag travels as the text "yes" or "false", not as a boolean extra.
        if(isPrivate)  intent.putExtra("privat","yes");
        else intent.putExtra("privat","false");
        // The intent is built even for a null id, but the profile opens only when uid is non-null.
        if(uid != null) activity.startActivity(intent);

    }
    public static void opencallingactivity(String scnduser,String channel,String calltype,Activity act){
        Intent intent = new Intent(act,CallingActivity.class);
        intent.putExtra("scnduser",scnduser);
        intent.putExtra("channel",channel);
        intent.putExtra("calltype",calltype);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(intent);
    }
    public static void ask(Activity context){
        // The doctor flag comes from the user cached in TamenyPrefs, while the checks below read
        // the database once; the next screen opens only after that read answers.
        if(TamenyPrefs.get(context).getUser().getDoctor()){
            App.mFirebaseDatabaseReference().child("USRS").child("DCRS")
                    .child(App.mChannel()).child("verified").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A missing verified node is treated like false: both lead to the verify
                    // snackbar.
                    if(dataSnapshot.exists()){
                        boolean isverified = dataSnapshot.getValue(boolean.class);
                        if(isverified)  context.startActivity(new Intent(context, PostAPostActivity.class));
                        else {
                            Myfun.SnackbarIt2(context.getString(R.string.drnotverified), context
                                    , context.getString(R.string.verify),new Intent(context,VerifyActivity.class));
                        }
                    }else  Myfun.SnackbarIt2(context.getString(R.string.drnotverified), context
                            , context.getString(R.string.verify),new Intent(context,VerifyActivity.class));
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });
        }else {
            App.mFirebaseDatabaseReference().child("USRS").child("PSNT")
                    .child(App.mChannel()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // If the patient node is absent, nothing happens: no screen opens and no
                    // message shows.
                    if(dataSnapshot.exists()){
                        PsntModel psntModel = dataSnapshot.getValue(PsntModel.class);
                        // Height, weight and birth date must be present and non-blank after
                        // trimming; gender only has to be non-null, so an empty gender passes.
                        if(psntModel.getHeight() == null || psntModel.getWeight()==null||psntModel.getBirthDate()==null||
                                psntModel.getGender() == null ||psntModel.getHeight().trim().length()<=0||psntModel.getWeight().trim().length()<=0
                                ||psntModel.getBirthDate().trim().length()<=0 )
                            Myfun.SnackbarIt2(context.getString(R.string.complete_profile_to_ask), context
                                    , context.getString(R.string.edit),new Intent(context,EditProfileActivity.class));
                        else{
                            //check points
                            int xx = Math.abs((int) App.mFirebaseRemoteConfig.getLong("Ask_Cost"));
                            // The cost is cast to int and then made positive, so an Ask_Cost of
                            // -20 gives 20, and a user with 15 points gets a snackbar that asks
                            // for 20.
                            if(App.points >=xx )   context.startActivity(new Intent(context, AskActivity.class));
                            else  Myfun.SnackbarIt2(context.getString(R.string.no_points_msg)+xx+" "+context.getString(R.string.le), context
                                    , context.getString(R.string.get_points),new Intent(context,GetPointsActivity.class));
                        }
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });

        }
    }

    /**
     * Unlike ask, this checks no profile and no verification, only the points against the cost the
     * caller passes.
     */
    public static void askDr2(Activity context,String drUid,int xx){
            // The sign is dropped before use, so -30 and 30 both require 30 points, and 30 is what
            // AskThisDrActivity receives under "points".
            xx =Math.abs(xx);
            if(App.points >=xx )   context.startActivity(new Intent(context, AskThisDrActivity.class)
                    .putExtra("dr",drUid).putExtra("points",xx));
            else  Myfun.SnackbarIt2(context.getString(R.string.no_points_msg)+ xx+" "+context.getString(R.string.le), context
                    , context.getString(R.string.get_points),new Intent(context,GetPointsActivity.class));
        }

}
