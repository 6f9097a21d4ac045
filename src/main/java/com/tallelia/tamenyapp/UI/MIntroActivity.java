/*
 * Builds a swipeable onboarding tour on the material-intro IntroActivity and hands off to
 * SplashActivity once the last slide is reached. onCreate adds a welcome slide, then feature
 * slides whose set depends on Const.isAdoc. The isAdoc branch opens with a verification slide and
 * has no edit-profile slide, while the other branch puts edit-profile just before the thank-you
 * slide. A live database listener can remove the verification slide through the Verify field, and
 * a page listener starts SplashActivity when the final slide is selected. The slide helpers only
 * append, so the order in which onCreate calls them is the order shown.
 */
package com.tallelia.tamenyapp.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.EActivity.EditProfileActivity;
import com.tallelia.tamenyapp.Utils.Const;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.app.NavigationPolicy;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import timber.log.Timber;

public class MIntroActivity extends IntroActivity {
    /**
     * Kept so the database listener can remove this exact slide instance; it stays null in the
     * non-isAdoc branch, where Verifyslide is never called.
     */
    SimpleSlide Verify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setFullscreen(true);
        super.onCreate(savedInstanceState);
        setButtonBackVisible(false);
        setButtonNextVisible(true);
        // Both directions are allowed at every position, so the user can always swipe on or back.
        setNavigationPolicy(new NavigationPolicy() {
            @Override
            public boolean canGoForward(int position) {
                return true;
            }

            @Override
            public boolean canGoBackward(int position) {
                return true;
            }
        });
        // The welcome slide comes first in both branches: its title is the user's name from
        // App.mUsername(), and its description joins three strings with blank lines between them.
        addSlide(new SimpleSlide.Builder()
                .title(App.mUsername())
                .description(getString(R.string.welcometo_tameny) + "\n\n"
                        + getString(R.string.lets_takeminute_know_app)
                        + "\n\n" + getString(R.string.you_can_skip))
                .image(R.drawable.lo2)
                .background(R.color.ground3)
                .backgroundDark(R.color.myiconc2)
                .scrollable(true)
                .build()
        );

        if (Const.isAdoc) {
            // Listens on USRS/DCTRSRQST under App.mChannel(); when that node exists the
            // verification slide is removed and notifyDataSetChanged refreshes the pager. A
            // missing node or a cancelled read leaves the slide in place.
            App.mFirebaseDatabaseReference().child("USRS")
                    .child("DCTRSRQST").child(App.mChannel())
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                removeSlide(Verify);
                                notifyDataSetChanged();

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
            // This call order fixes the slide order: welcome, verify, six feature slides, then
            // thank-you, nine slides in total.
            Verifyslide();
            Trendslide();
            TimeLineslide();
            chatslide();
            Profileslide();
            finddslide();
            searchslide();
            finishslide();
        } else {
            // The same six feature slides follow, with the edit-profile slide in place of
            // verification just before thank-you, again nine slides.
            Trendslide();
            TimeLineslide();
            chatslide();
            Profileslide();
            finddslide();
            searchslide();
            editslide();
            finishslide();
        }
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Selecting the last page ends the tour. With nine slides, getCount() - 1 is 8,
                // the thank-you slide; if the verification slide was removed the count drops to
                // eight and index 7 triggers instead. Finishing keeps the intro out of the back
                // stack.
                if (position == getCount() - 1) {
                    Intent intent = new Intent(MIntroActivity.this, SplashActivity.class);

                    startActivity(intent);
                    finish();

                }
            }


            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
    }

    /**
     * Both branches append this slide last, so it is the page whose selection triggers the
     * hand-off to SplashActivity.
     */
    public void finishslide() {

        addSlide(new SimpleSlide.Builder()
                .title(R.string.thankyou)
                .description(R.string.forusingtameny)
                .image(R.drawable.lo2)
                .background(R.color.ground3)
                .backgroundDark(R.color.myiconc2)
                .scrollable(true)
                .build());
    }

    /**
     * Each feature slide uses the same colors and scrollable layout, differing only in title,
     * description and image.
     */
    public void Trendslide() {

        addSlide(new SimpleSlide.Builder()
                .title(getString(R.string.trend))
                .description(R.string.trend_slide)
                .image(R.drawable.introtrend)
                .background(R.color.ground3)
                .backgroundDark(R.color.myiconc2)
                .scrollable(true)
                .build());
    }

    public void TimeLineslide() {

        addSlide(new SimpleSlide.Builder()
                .title(getString(R.string.home))
                .description(R.string.homeslide)

                .image(R.drawable.introhome)
                .background(R.color.ground3)
                .backgroundDark(R.color.myiconc2)
                .scrollable(true)
                .build());
    }

    public void chatslide() {

        addSlide(new SimpleSlide.Builder()
                .title(getString(R.string.chat_tap))
                .description(R.string.chatslide)

                .image(R.drawable.introchat)
                .background(R.color.ground3)
                .backgroundDark(R.color.myiconc2)
                .scrollable(true)
                .build());
    }

    public void Profileslide() {

        addSlide(new SimpleSlide.Builder()
                .title(getString(R.string.myprofile_tap))
                .description(R.string.actions_slide)

                .image(R.drawable.introprofile)
                .background(R.color.ground3)
                .backgroundDark(R.color.myiconc2)
                .scrollable(true)
                .build());
    }

    public void searchslide() {

        addSlide(new SimpleSlide.Builder()
                .title(R.string.search)
                .description(R.string.search_slide)
                .image(R.drawable.intomsearch)
                .background(R.color.ground3)
                .backgroundDark(R.color.myiconc2)
                .scrollable(true)
                .build());
    }

    public void finddslide() {

        addSlide(new SimpleSlide.Builder()
                .title(R.string.find_a_doc)
                .description(R.string.find_doc_slide)
                .image(R.drawable.intromfindadoc)
                .background(R.color.ground3)
                .backgroundDark(R.color.myiconc2)
                .scrollable(true)
                .build());
    }

    public void askslide() {

        addSlide(new SimpleSlide.Builder()
                .title(R.string.ask)
                .description("")
                .image(R.drawable.ic_raise_your_hand_to_ask)
                .background(R.color.ground3)
                .backgroundDark(R.color.myiconc2)
                .scrollable(true)
                .build());
    }

    /**
     * The call-to-action button opens EditProfileActivity on top of the intro without finishing
     * it, so the intro stays in the back stack.
     */
    public void editslide() {

        addSlide(new SimpleSlide.Builder()
                .title(R.string.edit_yourprofile)
                .description(R.string.edit_slide)

                .background(R.color.ground3)
                .backgroundDark(R.color.myiconc2)
                .scrollable(true)
                .buttonCtaLabel(R.string.editnow)
                .buttonCtaClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MIntroActivity.this, EditProfileActivity.class));
                    }
                })

                .build());
    }

    /**
     * Builds the slide into the Verify field before appending it, so the field and the pager hold
     * the same object that removeSlide later looks for. Its button opens VerifyActivity and leaves
     * the intro underneath.
     */
    public void Verifyslide() {

        Verify = new SimpleSlide.Builder()
                .title(R.string.verfiy)
                .description(R.string.verify_slide)
                .background(R.color.ground3)
                .backgroundDark(R.color.myiconc2)
                .scrollable(true)
                .buttonCtaLabel(R.string.verifynow)
                .buttonCtaClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MIntroActivity.this, VerifyActivity.class));
                    }
                })
                .build();
        addSlide(Verify);
    }

    /**
     * Logs the string form of whatever Intent comes back from a started activity; with no data the
     * logged text is "null". Nothing else is done with the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.e(String.valueOf(data));
    }
}
