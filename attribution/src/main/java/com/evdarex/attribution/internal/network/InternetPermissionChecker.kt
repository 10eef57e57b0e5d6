package com.evdarex.attribution.internal.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/**
 * Verifies that the app's merged manifest grants `android.permission.INTERNET`.
 */
internal object InternetPermissionChecker {
  const val MISSING_PERMISSION_MESSAGE: String =
    "Appstack SDK initialization failed because android.permission.INTERNET is missing from the " +
      "application's merged manifest. The SDK has been disabled. INTERNET is an install-time " +
      "permission and must be declared in AndroidManifest.xml."

  /**
   * `true` if the app holds INTERNET. Uses [Context.checkPermission] against this process's
   * pid/uid. Returns `false` if the check itself throws.
   */
  fun isGranted(context: Context): Boolean = try {
    // The check uses this process's own pid and uid. INTERNET is granted at install time, so no
    // runtime request applies.
    context.checkPermission(
      Manifest.permission.INTERNET,
      android.os.Process.myPid(),
      android.os.Process.myUid(),
    ) == PackageManager.PERMISSION_GRANTED
  } catch (e: SecurityException) {
    // A check that throws is treated like a missing grant, so callers get the same false result.
    false
  }

  /** Error describing a missing INTERNET grant. */
  fun missingPermissionError(): IllegalStateException = IllegalStateException(MISSING_PERMISSION_MESSAGE)
}
