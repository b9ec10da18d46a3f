/*
 * Hands out property delegates and a list that read and write one private SharedPreferences file.
 * Each delegate reads the file on every get and writes with apply, which updates memory at once
 * and disk later. Objects and lists pass through the shared MetrixMoshi adapters as JSON.
 */
package ir.metrix.internal

import android.content.Context
import com.squareup.moshi.Types
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The SDK's persisted values, kept in SharedPreferences; objects and lists as Moshi JSON.
 */
class MetrixStorage(context: Context, private val moshi: MetrixMoshi) {
    private val preferences = context.getSharedPreferences("metrix_storage", Context.MODE_PRIVATE)

    fun persistedInt(key: String, default: Int) = PersistedValue(
        { preferences.getInt(key, default) }, { preferences.edit().putInt(key, it).apply() })

    fun persistedBoolean(key: String, default: Boolean) = PersistedValue(
        { preferences.getBoolean(key, default) }, { preferences.edit().putBoolean(key, it).apply() })

    /**
     * The fallback turns the platform's nullable result into a String.
     */
    fun persistedString(key: String, default: String) = PersistedValue(
        { preferences.getString(key, default) ?: default }, { preferences.edit().putString(key, it).apply() })

    /**
     * A missing key, or JSON that parses to null, yields default; the adapter is built once per
     * delegate.
     */
    fun <T : Any> persistedObject(key: String, default: T, type: Class<T>): PersistedValue<T> {
        val adapter = moshi.adapter(type)
        return PersistedValue(
            { preferences.getString(key, null)?.let { adapter.fromJson(it) } ?: default },
            { preferences.edit().putString(key, adapter.toJson(it)).apply() })
    }

    /**
     * Reads the stored JSON only once, here; after that the returned list holds the state and is
     * written back whole as one JSON array.
     */
    fun <T : Any> persistedList(key: String, type: Class<T>): PersistedList<T> {
        val adapter = moshi.moshi.adapter<List<T>>(Types.newParameterizedType(List::class.java, type))
        val items = preferences.getString(key, null)?.let { adapter.fromJson(it) }.orEmpty()
        return PersistedList(items.toMutableList()) { preferences.edit().putString(key, adapter.toJson(it)).apply() }
    }
}

class PersistedValue<T>(private val read: () -> T, private val write: (T) -> Unit) : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>) = read()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = write(value)
}

/**
 * A list that is saved on each add and clear; [save] saves after an item was changed in place.
 */
class PersistedList<T>(private val items: MutableList<T>, private val store: (List<T>) -> Unit) :
    MutableList<T> by items {

    /**
     * Only add and clear are overridden, so changes made through other MutableList calls reach
     * storage only on the next save, add or clear.
     */
    override fun add(element: T) = items.add(element).also { save() }

    override fun clear() {
        items.clear()
        save()
    }

    /**
     * Stores a copy, so later changes to the list do not reach the writer.
     */
    fun save() = store(items.toList())
}
