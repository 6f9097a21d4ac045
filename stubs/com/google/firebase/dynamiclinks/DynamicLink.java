// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks), not the real SDK: a long
// dynamic link built from the builder's parameters (https://<domain>/?link=…&apn=…&afl=…&st=…&sd=…&si=…).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {
    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private final Uri.Builder uri = new Uri.Builder().scheme("https").path("/");

        Builder() {
        }

        private Builder add(String name, Object value) {
            if (value != null) uri.appendQueryParameter(name, value.toString());
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            uri.authority(domain);
            return this;
        }

        public Builder setLink(Uri link) {
            return add("link", link);
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            return add("apn", parameters.packageName).add("afl", parameters.fallbackUrl);
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            return add("st", parameters.title).add("sd", parameters.description).add("si", parameters.imageUrl);
        }

        public DynamicLink buildDynamicLink() {
            return new DynamicLink(uri.build());
        }

        /** No link server: the "short" link is the long link. */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            Uri link = uri.build();
            // The task completes at once and never fails, and the suffix argument is ignored,
            // whereas Firebase's service uses it to choose a short or an unguessable path.
            return Tasks.forResult(() -> link);
        }
    }

    public static class AndroidParameters {
        final String packageName;
        final Uri fallbackUrl;

        AndroidParameters(String packageName, Uri fallbackUrl) {
            this.packageName = packageName;
            this.fallbackUrl = fallbackUrl;
        }

        public static class Builder {
            private final String packageName;
            private Uri fallbackUrl;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                this.fallbackUrl = fallbackUrl;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, fallbackUrl);
            }
        }
    }

    public static class SocialMetaTagParameters {
        final String title, description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static class Builder {
            private String title, description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}
