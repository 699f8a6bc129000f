/*
 * Builds the SDK's application-wide objects once per instance and keeps them as properties.
 * Properties initialise in declaration order, so each one may use only those declared above it.
 * dataStore feeds accountRepository and configRepository, and gson is shared by configRepository
 * and basicNetworkManager. Most objects are created eagerly. timedScheduler waits until first use,
 * and blockerResolver and osFrameworkApi are rebuilt on every read.
 */
package com.dranetec.sdk.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.EventAdapter
import com.dranetec.sdk.models.EventFactory
import com.dranetec.sdk.models.json.TimeTypeAdapter
import com.dranetec.sdk.models.json.UIntTypeAdapter
import com.dranetec.sdk.networking.BasicNetworkManager
import com.dranetec.sdk.networking.NetworkManager
import com.dranetec.sdk.permissions.PermissionsChecker
import com.dranetec.sdk.permissions.blockers.BlockerResolver
import com.dranetec.sdk.permissions.blockers.SimpleBlockerResolver
import com.dranetec.sdk.persistence.DataStore
import com.dranetec.sdk.persistence.DataStoreAdapter
import com.dranetec.sdk.persistence.database.AccountDataStore
import com.dranetec.sdk.persistence.database.DBHelper
import com.dranetec.sdk.repositories.AccountRepository
import com.dranetec.sdk.repositories.ConfigRepository
import com.dranetec.sdk.service.health.receivers.RegistrationManager
import com.dranetec.sdk.service.sync.AppLifecycleObserver
import com.dranetec.sdk.service.timer.CoroutineBasedScheduler
import com.dranetec.sdk.service.timer.TimedScheduler
import okhttp3.OkHttpClient
import kotlin.UInt

/**
 * This class holds all singleton objects on application createApplicationScope
 */
internal class ApplicationScope(
    val context: Context
) {

    /**
     * Must stay above accountRepository and configRepository, which read it while they initialise.
     */
    val dataStore: DataStore =
        DataStoreAdapter.getSqliteBasedDataStore(context)

    /**
     * Created on first access only, so building the scope starts no scheduler.
     */
    val timedScheduler: TimedScheduler by lazy { CoroutineBasedScheduler() }

    /**
     * Wraps the given store in a new AccountDataStore on every call; nothing is cached here.
     */
    internal fun getAccountDataStore(dataStore: DataStore): AccountDataStore {
        return AccountDataStore(dataStore)
    }

    /**
     * Receivers are registered as a side effect of building the scope.
     */
    val registrationManager: RegistrationManager =
        RegistrationManager(context).also { it.registerReceivers() }

    /**
     * Must be declared before configRepository and basicNetworkManager, which receive this
     * instance; otherwise they would get null during construction.
     */
    val gson: Gson =
        GsonBuilder()
            .registerTypeAdapter(Event::class.java, EventAdapter())
            .registerTypeAdapter(Time::class.java, TimeTypeAdapter())
            .registerTypeAdapter(UInt::class.java, UIntTypeAdapter()).create()

    val accountRepository: AccountRepository =
        AccountRepository.getRepository(accountStorage = getAccountDataStore(dataStore))

    val configRepository: ConfigRepository = ConfigRepository(dataStore, gson)

    private val okHttpClient = OkHttpClient()

    val basicNetworkManager: NetworkManager =
        BasicNetworkManager(okHttpClient, gson)

    val dbHelper: DBHelper = DBHelper.getInstance(context)

    val eventFactory: EventFactory = EventFactory()

    val permissionsChecker: PermissionsChecker =
        PermissionsChecker(context)

    /**
     * A custom getter, so each read creates a new resolver around the shared permissionsChecker.
     */
    val blockerResolver: BlockerResolver
        get() = SimpleBlockerResolver(context, permissionsChecker)

    /**
     * Like blockerResolver, a new AndroidFrameworkApi is built on every read.
     */
    val osFrameworkApi: OsApis
        get() = AndroidFrameworkApi(context)

    val appLifecycleObserver = AppLifecycleObserver(context)

}
