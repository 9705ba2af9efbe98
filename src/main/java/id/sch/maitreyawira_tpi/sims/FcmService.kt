/*
 * Receives each new push token from the messaging service and hands it to FcmTokenStore to save.
 */
package id.sch.maitreyawira_tpi.sims

import com.google.firebase.messaging.FirebaseMessagingService

class FcmService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        FcmTokenStore.INSTANCE.saveToken(this, token)
    }
}
