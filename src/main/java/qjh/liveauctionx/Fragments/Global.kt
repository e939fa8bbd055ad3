package qjh.liveauctionx.Fragments

object Global {
    /**
     * The role value of a plain user, compared with PreferencesUtility.firebaseRole. A plain
     * user is sent to JoinUsActivity instead of the host-only settings screens.
     */
    const val FIREBASE_ROLE_USER = 0
}
