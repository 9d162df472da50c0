/*
 * Stand-in for Google Play services' app set API (which can't be had here): the client answers an
 * app-scope id that stays the same while the process lives.
 */
package com.google.android.gms.appset

import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.UUID

object AppSet {
    private val processId = UUID.randomUUID().toString()

    fun getClient(context: Context): AppSetIdClient = object : AppSetIdClient {
        override val appSetIdInfo get() = Task(AppSetIdInfo(processId, AppSetIdInfo.SCOPE_APP))
    }
}

interface AppSetIdClient {
    val appSetIdInfo: Task<AppSetIdInfo>
}

class AppSetIdInfo(val id: String, val scope: Int) {
    companion object {
        const val SCOPE_APP = 1
        const val SCOPE_DEVELOPER = 2
    }
}
