// Stand-in for the old Android support library's PermissionChecker (android.support.v4), which
// Dexter 5.0.0 is built against. The support library is not served here; the call is handed on to
// AndroidX's PermissionChecker, its successor.
package android.support.v4.content

import android.content.Context

object PermissionChecker {

    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        androidx.core.content.PermissionChecker.checkSelfPermission(context, permission)
}
