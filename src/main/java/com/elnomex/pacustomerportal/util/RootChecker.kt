package com.elnomex.pacustomerportal.util

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.io.IOException

object RootChecker {
  // root 여부
  fun isDeviceRooted(context: Context): Boolean {
    // Short-circuits in order: file checks first, then the shell command only if no file matched,
    // then the package lookup.
    return checkRootMethod1() || checkRootMethod2() || checkRootMethod3(context)
  }

  private fun checkRootMethod1(): Boolean {
    val paths = arrayOf(
    "/system/app/Superuser.apk",  // SuperSU 및 기타
    "/sbin/su",                   // SuperSU 및 기타
    "/system/bin/su",             // SuperSU 및 기타
    "/system/xbin/su",            // SuperSU 및 기타
    "/data/local/xbin/su",        // SuperSU 및 기타
    "/data/local/bin/su",         // SuperSU 및 기타
    "/system/sd/xbin/su",         // SuperSU 및 기타
    "/system/bin/failsafe/su",    // SuperSU 및 기타
    "/data/local/su",             // SuperSU 및 기타
    "/su/bin/su",                 // SuperSU 및 기타
    "/system/xbin/daemonsu",
    "/system/app/SuperSU/SuperSU.apk",
    "/data/app/com.chainfire.supersu-1/base.apk",
    "/data/adb/magisk",              // //data/adb/magisk (Magisk directory) 감지
    )
      for(path: String in paths){
      // Any single existing path counts as rooted.
      if (File(path).exists()) return true
      }
      return false
  }

  private fun checkRootMethod2(): Boolean {
    try {
      // Starts a shell process. The device counts as rooted if the first output line is non-empty.
      val process = Runtime.getRuntime().exec("which su")
      process.inputStream.bufferedReader().use { `in` ->
        return (`in`.readLine()?.isNotEmpty() ?: false).also { process.destroy() }
      }
    } catch (e: IOException) {
      // Failure to start the command counts as not rooted.
      return false
    }
  }

  private fun checkRootMethod3(context: Context): Boolean {
    val packages =  arrayOf(
    "com.noshufou.android.su",
    "com.noshufou.android.su.elite",
    "eu.chainfire.supersu",           // SuperSU
    "com.koushikdutta.superuser",     // Superuser
    "com.thirdparty.superuser",        // Superuser
    "com.yellowes.su",                // Superuser
    "com.topjohnwu.magisk",           // Magisk
    )
    try {
      val pm = context.packageManager
      for (packageName in packages) {
        try {
          // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
          // next line means the package is installed.
          pm.getPackageInfo(packageName, 0)
          return true
        } catch (e: PackageManager.NameNotFoundException) {
          // 패키지가 없으면 다음 항목 체크
        }
      }
    } catch (e: Exception) {
      // 예외 발생 시 무시 (루트 아님으로 판단)
    }
    return false
  }

  // 위 체크 로직들을 호출
  fun checkRootOnStart(context: Context): Boolean {
    // Same result as isDeviceRooted.
    return isDeviceRooted(context)
  }
}
