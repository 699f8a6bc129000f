/*
 * Global access point to the SDK's objects. createApplicationScope must run before any getter,
 * because reading the lateinit applicationScope earlier throws
 * UninitializedPropertyAccessException. Most getters forward to that scope. batteryDataProvider
 * and accountDataStore build a new object on each read. A single AccountScope is held: getAccount
 * creates it once, and switchAccount replaces it.
 */
package com.dranetec.sdk.utils

import android.content.Context
import com.google.gson.Gson
import com.dranetec.sdk.battery.BatteryDataProvider
import com.dranetec.sdk.models.EventFactory
import com.dranetec.sdk.networking.NetworkManager
import com.dranetec.sdk.permissions.blockers.BlockerResolver
import com.dranetec.sdk.persistence.DataStore
import com.dranetec.sdk.persistence.database.AccountDataStore
import com.dranetec.sdk.persistence.database.DBHelper
import com.dranetec.sdk.repositories.AccountRepository
import com.dranetec.sdk.repositories.ConfigRepository
import com.dranetec.sdk.service.timer.TimedScheduler

internal object Injector {
    private lateinit var applicationScope: ApplicationScope
    private var accountScope: AccountScope? = null

    /**
     * A second call replaces the scope, and with it every singleton it holds.
     */
    fun createApplicationScope(context: Context) {
        applicationScope = ApplicationScope(context)
    }

    private fun createAccountScope(
        applicationScope: ApplicationScope,
        account: AccountRepository
    ) {
        accountScope = AccountScope(applicationScope, account)
    }

    //ApplicationScope class __getters
    val dataStore: DataStore
        get() = applicationScope.dataStore

    val timedScheduler: TimedScheduler
        get() = applicationScope.timedScheduler

    fun getAccountRepository(): AccountRepository = applicationScope.accountRepository

    val configRepository: ConfigRepository
        get() = applicationScope.configRepository

    val basicNetworkManager: NetworkManager
        get() = applicationScope.basicNetworkManager

    val gson: Gson
        get() = applicationScope.gson

    val dbHelper: DBHelper
        get() = applicationScope.dbHelper

    val eventFactory: EventFactory
        get() = applicationScope.eventFactory

    fun getOsFrameworkApi(): OsApis = applicationScope.osFrameworkApi

    val blockerResolver: BlockerResolver
        get() = applicationScope.blockerResolver

    val batteryDataProvider: BatteryDataProvider
        get() = BatteryDataProvider(context = applicationScope.context)

    val accountDataStore: AccountDataStore
        get() = applicationScope.getAccountDataStore(dataStore)

    /**
     * Synchronized so that concurrent first calls create a single scope. Once one exists, the
     * given account is ignored.
     */
    @Synchronized
    fun getAccount(account: AccountRepository): AccountScope {
        if (accountScope == null) {
            createAccountScope(applicationScope, account)
        }
        return accountScope!!
    }

    /**
     * Always builds a new scope, replacing the old one, and is not synchronized with getAccount.
     */
    fun switchAccount(account: AccountRepository): AccountScope {
        createAccountScope(applicationScope, account)
        return accountScope!!
    }
}
