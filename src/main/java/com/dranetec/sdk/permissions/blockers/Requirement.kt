/*
 * SimpleBlockerResolver.getBlockers calls isMissing only where isApplicable is true, and reports
 * blocker when isMissing returns true.
 */
package com.dranetec.sdk.permissions.blockers

import android.content.Context
import com.dranetec.sdk.Blocker
import com.dranetec.sdk.permissions.PermissionsChecker

internal abstract class Requirement {
    abstract val blocker: Blocker
    abstract fun isMissing(permissionsChecker: PermissionsChecker, context: Context) : Boolean
    abstract val isApplicable: Boolean
}
