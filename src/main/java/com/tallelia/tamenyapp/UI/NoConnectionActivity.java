/*
 * Offers a retry screen for lost connectivity. Tapping the refresh button checks the active
 * network and, only when it reports connected, restarts at SplashActivity and closes this screen;
 * otherwise the tap does nothing.
 */
package com.tallelia.tamenyapp.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tallelia.tamenyapp.R;

public class NoConnectionActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noconnection);
        Button refsh = (Button) findViewById(R.id.refrsh);
        refsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    startActivity(new Intent(NoConnectionActivity.this,SplashActivity.class));
                    finish();
                }
            }
        });
    }

    /**
     * True only when a default network exists and is connected; getActiveNetworkInfo returns null
     * when there is no network, which counts as offline.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
