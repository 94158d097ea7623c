// Stand-in for RemoteMessage of firebase-messaging (which needs an initialised FirebaseApp, which
// does not exist under Robolectric): the fields NotificarionManager reads, with a public
// constructor so a test can hand a message to the service.
package com.google.firebase.messaging

class RemoteMessage(
    val from: String? = null,
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(val body: String? = null)
}
