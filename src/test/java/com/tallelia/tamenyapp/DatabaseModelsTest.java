package com.tallelia.tamenyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.tallelia.tamenyapp.Utils.models.PostModel;
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.tallelia.tamenyapp.Utils.models.User;
import com.tallelia.tamenyapp.Utils.models.cardModel;
import com.tallelia.tamenyapp.Utils.models.couponModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's models and a FirebaseUI adapter on the in-memory Realtime Database of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseModelsTest {
    private final DatabaseReference root = FirebaseDatabase.getInstance().getReference();
    private final Gson gson = new Gson();

    @Test
    public void modelsComeBackEqualUnderTheKeysTheCodeReads() {
        // User (Kotlin): keys "points" and "doctor" are what MainActivity and UserTypeActivity read;
        // SplashActivity's own child("Timezone") write fills the val of that name.
        User user = new User("u1", true);
        user.setPoints(12);
        user.setDark(true);
        user.setPrivate_Ask_price("50");
        DatabaseReference me = root.child("USRS/DATAUSRS/u1/this");
        me.setValue(user);
        DataSnapshot s = read(me);
        assertEquals(user, s.getValue(User.class));
        assertEquals(12, (int) s.child("points").getValue(Integer.class));
        assertEquals(true, s.child("doctor").getValue(boolean.class));
        assertTrue(s.hasChild("private_Ask_price") && s.hasChild("dark"));
        me.child("Timezone").setValue(2);
        assertEquals(2, read(me).getValue(User.class).getTimezone());

        // cardModel, couponModel (Kotlin): ServerValue.TIMESTAMP comes back as the write time
        long before = System.currentTimeMillis();
        cardModel card = new cardModel(99L, 50);
        card.setDateCreated(ServerValue.TIMESTAMP);
        root.child("Payment/cards/S1").setValue(card);
        cardModel cardBack = read(root.child("Payment/cards/S1")).getValue(cardModel.class);
        assertTrue(cardBack.getGetdateCreatedLong() >= before);
        card.setDateCreated(cardBack.getDateCreated());
        assertEquals(card, cardBack);
        couponModel coupon = new couponModel();
        coupon.setPoints(100);
        coupon.setPercentage(0.25f);
        coupon.setDisposable(true);
        coupon.setDateExpired(123L);
        root.child("Payment/coupons/C1").setValue(coupon);
        assertEquals(coupon, read(root.child("Payment/coupons/C1")).getValue(couponModel.class));

        // QModel, PostModel (Java): serverDate is the write time; "qsnDate", "specialtyID", "lks" as queried/read
        QModel q = new QModel("why?", "u1", "20240102030405", "Heart", false, "q1");
        q.setSpecialtyID(3);
        root.child("CHTS/PBLCQA/q1").setValue(q);
        DataSnapshot qs = read(root.child("CHTS/PBLCQA/q1"));
        QModel qBack = qs.getValue(QModel.class);
        assertTrue(qBack.getServerDateLong() >= before);
        q.setServerDate(qBack.getServerDate());
        assertEquals(gson.toJson(q), gson.toJson(qBack));
        assertEquals(Arrays.asList(3L, "20240102030405", "q1"),
                Arrays.asList(qs.child("specialtyID").getValue(), qs.child("qsnDate").getValue(), qs.child("id").getValue()));
        PostModel p = new PostModel("hello", "20240101000000", "u1", "7");
        p.setLks(2);
        p.setId("p1");
        root.child("CHTS/POSTS/p1").setValue(p);
        DataSnapshot ps = read(root.child("CHTS/POSTS/p1"));
        PostModel pBack = ps.getValue(PostModel.class);
        p.setServerDate(pBack.getServerDate());
        assertEquals(gson.toJson(p), gson.toJson(pBack));
        assertEquals(2, (int) ps.child("lks").getValue(int.class));
    }

    @Test
    public void recyclerAdapterFillsFromQueryAndFollowsWrites() {
        // as AllQAFragment: the newest questions by qsnDate, limitToLast
        DatabaseReference qsns = root.child("CHTS").child("PBLCQA_list");
        for (int i = 1; i <= 3; i++) question(qsns, i, "2024010" + i);
        FirebaseRecyclerAdapter<QModel, Holder> adapter = new FirebaseRecyclerAdapter<QModel, Holder>(QModel.class,
                android.R.layout.simple_list_item_1, Holder.class, qsns.orderByChild("qsnDate").limitToLast(2)) {
            @Override
            protected void populateViewHolder(Holder viewHolder, QModel model, int position) {
                ((TextView) viewHolder.itemView).setText(model.getQsnTxt());
            }
        };
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("q2", "q3"), shown(list));

        question(qsns, 4, "20240109");
        assertEquals(2, adapter.getItemCount());
        qsns.child("q3").child("qsnDate").setValue("20230101");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("q2", "q4"), shown(list));
        // as AllQAFragment's filter: orderByChild("specialtyID").equalTo(an int)
        int Filter = 4;
        assertEquals(1, read(qsns.orderByChild("specialtyID").equalTo(Filter)).getChildrenCount());
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    private static void question(DatabaseReference qsns, int i, String date) {
        QModel q = new QModel("q" + i, "u" + i, date, "Heart", false, "q" + i);
        q.setSpecialtyID(i == 4 ? 4 : 3);
        qsns.child("q" + i).setValue(q);
        ShadowLooper.idleMainLooper();
    }

    /** One read as the app does it; the answer comes through the main Looper, not inside the call. */
    private static DataSnapshot read(Query query) {
        final DataSnapshot[] got = new DataSnapshot[1];
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                got[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        assertNull(got[0]);
        ShadowLooper.idleMainLooper();
        return got[0];
    }

    private static List<String> shown(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i)).getText().toString());
        return texts;
    }
}
