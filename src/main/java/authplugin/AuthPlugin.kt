/*
 * Looks up the signed-in user of the Firebase Auth instance for a named app.
 */
package authplugin

import app.update.PigeonAuthApp
import com.google.firebase.auth.FirebaseAuth
import firebase.AppInstance

object AuthPlugin {
    fun currentUser(app: PigeonAuthApp) = FirebaseAuth.getInstance(AppInstance.forName(app.appName)).currentUser
}
