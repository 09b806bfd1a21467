/*
 * Holds one Preferences DataStore per delegate object: the first getValue creates it, and later
 * calls return the cached instance.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope

 class DataStoreProperty(
    private val name: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope
) : ReadOnlyProperty<Context, DataStore<Preferences>> {

    /**
     * Volatile so that a thread on the lock-free fast path sees a fully published instance once
     * another thread has assigned it.
     */
    @Volatile
    private var INSTANCE: DataStore<Preferences>? = null
    private val lock = Any()

    // Double-checked locking so that only one DataStore is created for the file.
    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        return INSTANCE ?: synchronized(lock) {
            // Rechecked under the lock because another thread may have created the store between
            // the unlocked read and entering synchronized.
            if (INSTANCE == null) {
                // Migrations and the file path use the application context, not the caller, and
                // produceMigrations runs only here, once per delegate.
                val applicationContext = thisRef.applicationContext
                INSTANCE = PreferenceDataStoreFactory.create(
                    corruptionHandler = corruptionHandler,
                    migrations = produceMigrations(applicationContext),
                    scope = scope,
                    produceFile = { applicationContext.preferencesDataStoreFile(name) }
                )
            }
            INSTANCE!!
        }
    }
}
