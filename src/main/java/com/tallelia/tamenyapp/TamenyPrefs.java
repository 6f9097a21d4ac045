/*
 * Keeps the signed-in user, saved chat messages and the notification and update flags in one
 * private SharedPreferences file, and lazily builds a Retrofit client for the backend service. get
 * creates the single instance on the first call, which loads the saved user and the hide-update
 * flag. setUser and logout write the user back, and logout also rebuilds the API client. Chat
 * messages are stored as one JSON map from key to message list, which saveMessage reads, extends
 * and rewrites whole.
 */
package com.tallelia.tamenyapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.tallelia.tamenyapp.Utils.api.AuthInterceptor;
import com.tallelia.tamenyapp.Utils.api.TamenyService;
import com.tallelia.tamenyapp.Utils.models.User;
import com.github.simonpercic.oklog3.OkLogInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class TamenyPrefs {

   public static final String TAMENY_PREF = "TAMENY_PREF";
   private static final String KEY_USER = "KEY_USER";
   public static final String KEY_CHAT = "MESSAGES_CHAT_LIST";
   public static final String KEY_CHAT_MAP = "MESSAGES_CHAT_MAP";
   public static final String DISABLE_NOTIFICATIONS = "DISABLE_NOTIFICATIONS";
   public static final String HIDE_UPDATE = "HIDE_UPDATE";
 public boolean isHIDE_UPDATE() {
  return isHIDE_UPDATE;
 }

 public void setHIDE_UPDATE(boolean HIDE_UPDATE) {
  isHIDE_UPDATE = HIDE_UPDATE;
  // apply writes asynchronously, while the cached field is updated at once.
  prefs.edit().putBoolean(TamenyPrefs.HIDE_UPDATE, HIDE_UPDATE).apply();
 }

 /**
  * Read from prefs in the constructor. setHIDE_UPDATE keeps this cache and the stored value in
  * step.
  */
 private boolean isHIDE_UPDATE;


   /**
    * Created once by get and reused after that, so the context passed on later calls is not used.
    */
   private static TamenyPrefs singleton;
   private final SharedPreferences prefs;
   private User user;
   private boolean isLoggedIn = false;
   private TamenyService api;


   private TamenyPrefs(Context context) {
      // Uses the application context so the long-lived instance never holds on to an activity.
      prefs = context.getApplicationContext().getSharedPreferences(TAMENY_PREF, Context.MODE_PRIVATE);
      String tempUser = prefs.getString(KEY_USER, null);
      if (tempUser != null) {
         user = User.Companion.deSerialize(tempUser);
         // Counts as logged in only when the stored JSON deserializes to a user.
         isLoggedIn = user != null;
      }
      isHIDE_UPDATE= prefs.getBoolean(HIDE_UPDATE, false);
   }

   public static TamenyPrefs get(Context context) {
      if (singleton == null) {
         synchronized (TamenyPrefs.class) {
            singleton = new TamenyPrefs(context);
         }
      }
      return singleton;
   }

   public boolean isLoggedIn() {
      return isLoggedIn;
   }

   public User getUser() {
      return user;
   }

   public void setUser(User user) {
      // With a null user only the in-memory field changes; the stored JSON and isLoggedIn keep
      // their values.
      if (user != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         String json = user.serialize();
         prefsEditor.putString(KEY_USER, json);
         // commit writes synchronously, so the user is on disk before this method returns.
         prefsEditor.commit();
         isLoggedIn = true;
      }
      this.user = user;
   }

   public void logout() {
      user = null;
      isLoggedIn = false;
      SharedPreferences.Editor editor = prefs.edit();
      // Putting null removes the key, so a later constructor finds no saved user.
      editor.putString(KEY_USER, null);
      editor.apply();
      // Builds a new client at once, so the next getApi call returns this fresh instance.
      createApi();
   }

   private void createApi() {

      OkLogInterceptor okLogInterceptor = OkLogInterceptor.builder().withAllLogData()
              .shortenInfoUrl(true)
              .build();

      // Timeouts are 10 s for connect and write and 30 s for read. Interceptors run in the order
      // added, so the logger sees each request before AuthInterceptor handles it.
      OkHttpClient client = new OkHttpClient.Builder()
              .connectTimeout(10, TimeUnit.SECONDS)
              .writeTimeout(10, TimeUnit.SECONDS)
              .readTimeout(30, TimeUnit.SECONDS)
              .addInterceptor(okLogInterceptor)
              .addInterceptor(new AuthInterceptor())
              .build();

      Gson gson = new GsonBuilder()
              .create();

      Retrofit retrofit = new Retrofit.Builder()
              .baseUrl(TamenyService.Companion.getENDPOINT())
              .client(client)
              .addConverterFactory(GsonConverterFactory.create(gson))
              .build();

      api = retrofit.create(TamenyService.class);
   }

   public TamenyService getApi() {
      // Built on first use only; logout is the other place that rebuilds it.
      if (api == null) {
         createApi();
      }
      return api;
   }

   @NonNull
   public HashMap<String,ArrayList<String>> saveMessage(@NonNull String key, @NonNull String message) {
      // Each call reloads the whole map, appends the message and rewrites the map. For example,
      // stored {"k":["a"]} plus saveMessage("k","b") stores and returns {"k":["a","b"]}. A
      // repeated message is appended again.
      HashMap<String,ArrayList<String>> dataPairs = getMessages();
      if (dataPairs.get(key) == null) {
         dataPairs.put(key, new ArrayList<String>());
      }
      dataPairs.get(key).add(message);
      Type type = new TypeToken<HashMap<String, ArrayList<String>>>() {
      }.getType();
      Gson gson = new Gson();
      String jsonText = gson.toJson(dataPairs, type);
      prefs.edit().putString(KEY_CHAT_MAP, jsonText).apply();
      return dataPairs;
   }

   /**
    * Load last saved messages
    */
   @NonNull
   private HashMap<String, ArrayList<String>> getMessages() {
      Gson gson = new Gson();
      String jsonText = prefs.getString(KEY_CHAT_MAP, null);
      Type type = new TypeToken<HashMap<String, ArrayList<String>>>() {
      }.getType();
      HashMap<String, ArrayList<String>> dataPairs = gson.fromJson(jsonText, type);
      // Falls back to an empty map when nothing is saved.
      return (dataPairs == null) ? new HashMap<String, ArrayList<String>>() : dataPairs;
   }

   public void clearMessages() {
      Timber.d("Clearing all Chats...");
      // Overwrites the saved map, so the next getMessages starts from an empty map.
      prefs.edit().putString(KEY_CHAT_MAP, "").apply();
   }

   public void disableNotifications(Boolean disable) {
      // disable is unboxed, so passing null throws a NullPointerException.
      prefs.edit().putBoolean(DISABLE_NOTIFICATIONS, disable).apply();
   }

   public boolean isNotificationDisabled() {
      // Read from prefs on each call, with false when the flag was never set.
      return prefs.getBoolean (DISABLE_NOTIFICATIONS, false);
   }


}
