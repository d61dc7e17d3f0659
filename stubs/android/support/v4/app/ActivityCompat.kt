// Stand-in for the old Android support library's ActivityCompat (android.support.v4), which Dexter
// 5.0.0 is built against. The support library is not served here; each call is handed on to
// AndroidX's ActivityCompat, its successor.
package android.support.v4.app

import android.app.Activity

object ActivityCompat {

    interface OnRequestPermissionsResultCallback {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    }

    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, requestCode)

    @JvmStatic
    fun shouldShowRequestPermissionRationale(activity: Activity, permission: String): Boolean =
        androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
}
