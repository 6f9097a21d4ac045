// Stand-in for Firebase App Invite (com.google.firebase.appinvite), not the real SDK: with no invitation
// service, every received dynamic link counts as an invitation (its id: the link's "invitation_id"
// parameter, if any).
package com.google.firebase.appinvite;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class FirebaseAppInvite {
    private final String invitationId;

    private FirebaseAppInvite(String invitationId) {
        this.invitationId = invitationId;
    }

    public static FirebaseAppInvite getInvitation(PendingDynamicLinkData data) {
        return data == null ? null : new FirebaseAppInvite(data.getInvitationId());
    }

    public String getInvitationId() {
        return invitationId;
    }
}
