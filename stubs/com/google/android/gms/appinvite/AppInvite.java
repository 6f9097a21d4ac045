// Stand-in for the App Invite API of Google Play services (com.google.android.gms.appinvite), not the
// real library: an Api whose client, like any Play services client, connects only where Play services run.
package com.google.android.gms.appinvite;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class AppInvite {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppInvite.API",
            new Api.AbstractClientBuilder<Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Client buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                          GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                    return new Client(context, looper, settings, callbacks, listener);
                }
            }, new Api.ClientKey<Client>());

    static class Client extends GmsClient<IInterface> {
        Client(Context context, Looper looper, ClientSettings settings,
               GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
            super(context, looper, 77, settings, callbacks, listener);
        }

        @Override
        protected String getStartServiceAction() {
            return "appinvite.START";
        }

        @Override
        protected String getServiceDescriptor() {
            return "appinvite.Service";
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            // Returns null where a real Play services client wraps the service binder in its
            // interface, so a connection here yields no service object.
            return null;
        }
    }
}
