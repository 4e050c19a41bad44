/*
 * Outcomes PermissionUtility.checkSinglePermission reports for one runtime permission check.
 */
package com.elnomex.pacustomerportal.util

enum class PermissionState {
    GRANTED,
    DENIED_RATIONALE,
    DENIED_PERMANENTLY
}
