/*
 * Shows the about screen: it picks a dark or light theme from the stored user setting, inflates
 * the layout, fills in the installed version name, and wires four icons to social links. Each link
 * helper only attaches a click listener, so the intent is built at tap time. The twitter, youtube
 * and instagram helpers try the native app first and then fall back to a plain ACTION_VIEW intent.
 * The facebook helper instead resolves its URL through getFacebookPageURL. The action bar's up
 * arrow closes the screen.
 */
package com.tallelia.tamenyapp.UI;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.TamenyPrefs;

public class About extends AppCompatActivity {

    private TamenyPrefs tamenyPrefs;
    private int maincolor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tamenyPrefs = TamenyPrefs.get(this);

        // setTheme has to run before setContentView so the inflated views pick up the chosen
        // theme; maincolor keeps the matching toolbar colour resource id.
        if (tamenyPrefs.getUser().isDark()) {
            setTheme(R.style.Holo);
            maincolor = R.color.mytoolbarcolord;

        } else {
            setTheme(R.style.AppTheme);
            maincolor = R.color.mytoolbarcolor;
        }

        setContentView(R.layout.activity_about);
        TextView appVer = (TextView) findViewById(R.id.app_Version);
        // If the package lookup fails, the stack trace is printed and the label keeps whatever
        // text the layout gives it.
        try {
            String versionName = App.getAppContext().getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            appVer.setText("Tameny V "+ versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }



        ImageView mtwitter = (ImageView) findViewById(R.id.twitter);
        twitter(mtwitter,"examplenet");
        ImageView mface = (ImageView) findViewById(R.id.face);
        facebook(mface,"https://www.facebook.com/ExamplePage/","FACEBOOK_PAGE_ID");
        ImageView myoutube = (ImageView) findViewById(R.id.youtube);
        youtube(myoutube,"https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
        ImageView minsta = (ImageView) findViewById(R.id.insta);
        instagram(minsta,"http://www.instagram.com/_u/example.page");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Home finishes this activity rather than navigating to a parent; every other item goes to
        // the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Attaches a listener that opens the Gmail compose screen by explicit class name, with the
     * given recipients and a fixed subject. If that component is absent, an ACTION_SENDTO intent
     * with the same extras is started instead.
     */
    public void gmail(ImageView mgmail, final String[] Email) {

        mgmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent gmailIntent = new Intent();
                    gmailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                    gmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, Email);
                    gmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Example Studio");
                    startActivity(gmailIntent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, Email);
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Example Studio");
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * The URL is resolved on each tap, so the Facebook app's presence and version are checked when
     * the user clicks, not when the screen opens.
     */
    public void facebook(ImageView mfacebook, final String pageUrl, final String pageId) {

        mfacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                String facebookUrl = getFacebookPageURL(pageUrl,pageId);
                facebookIntent.setData(Uri.parse(facebookUrl));
                startActivity(facebookIntent);
            }
        });
    }

    public void twitter(ImageView mtwitter, final String username) {

        mtwitter.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                try {
                    // get the Twitter app if possible
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name="+username)));
                } catch (Exception e) {
                    // no Twitter app, revert to browser
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/"+username)));
                }

            }
        });
    }
    /**
     * Pins the intent to the YouTube app package. When nothing in that package can handle the URL,
     * the same URL is started unpinned, so any handler such as a browser can take it.
     */
    public void youtube(ImageView myoutube, final String url) {

        myoutube.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("com.google.android.youtube");
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }catch (ActivityNotFoundException activityNotFoundException){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }



            }
        });
    }
    /**
     * Works like youtube: the URL is first tried inside the Instagram app package, then without
     * any package when that activity is not found.
     */
    public void instagram(ImageView minstagram, final String url) {

        minstagram.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(url);
                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                likeIng.setPackage("com.instagram.android");

                try {
                    startActivity(likeIng);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url)));
                }
            }
        });
    }

    public String getFacebookPageURL(final String pageUrl, final String pageId) {
        PackageManager packageManager = App.getAppContext().getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;

            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + pageUrl;
            } else { //older versions of fb app

                return "fb://page/" + pageId;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return pageUrl; //normal web url
        }
    }

}
