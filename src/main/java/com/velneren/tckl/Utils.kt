/*
 * General helpers for fallbacks on null, locale date formatting, checking runtime permissions
 * across several names, scoped StrictMode relaxation, running code only in debug builds and
 * launching work on the IO dispatcher. Both permission helpers treat an empty list as a negative
 * result.
 */
package com.velneren.tckl

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.StrictMode
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The block runs only when the receiver is null.
 */
inline fun <R> R?.orElse(block: () -> R): R {
  return this ?: block()
}

/**
 * The receiver is epoch milliseconds, formatted as a date only in the default locale at the given
 * style.
 */
fun Long.toDateString(dateFormat: Int = DateFormat.FULL): String {
  val df = DateFormat.getDateInstance(dateFormat, Locale.getDefault())
  return df.format(this)
}

val APPLICATION_PERMISSIONS = arrayOf(
  Manifest.permission.READ_CONTACTS,
  Manifest.permission.SEND_SMS,
  Manifest.permission.READ_PHONE_STATE
)

/**
 * Returns DENIED at the first permission found denied, and GRANTED only if every listed permission
 * is granted.
 */
fun checkApplicationPermissions(context: Context, vararg permission: String): Int {
  if (permission.isEmpty()) {
    return PackageManager.PERMISSION_DENIED
  }

  permission.forEach {
    if (ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_DENIED) {
      return PackageManager.PERMISSION_DENIED
    }
  }

  return PackageManager.PERMISSION_GRANTED
}

/**
 * Returns true as soon as any listed permission needs a rationale shown.
 */
fun shouldShowRequestPermissionRationale(context: Activity, vararg permission: String): Boolean {
  if (permission.isEmpty()) {
    return false
  }

  permission.forEach {
    if (ActivityCompat.shouldShowRequestPermissionRationale(context, it)) {
      return true
    }
  }

  return false
}

fun Boolean.toInt(): Int = if (this) 1 else 0

/**
 * The finally block restores the previous thread policy even if the block throws.
 */
inline fun <T> suppressStrictModeDiskReadViolations(block: () -> T): T {
  val oldPolicy = StrictMode.allowThreadDiskReads()
  try {
    return block()
  } finally {
    StrictMode.setThreadPolicy(oldPolicy)
  }
}

/**
 * In release builds the block is skipped and Unit is returned.
 */
inline fun runIfDebug(block: () -> Any): Any {
  return if (BuildConfig.DEBUG) {
    block()
  } else {
    Unit
  }
}

/**
 * Launches the block in a new IO-dispatcher scope and returns without waiting for it to finish.
 */
fun namedIORunnable(name: String, block: () -> Any) {
  CoroutineScope(Dispatchers.IO).launch {
    block()
  }
}
