package com.pelmedex.qrscanner.utils

import com.orhanobut.hawk.Hawk
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Hawk-backed property delegates: the key is the property's name, and a read before the first
 * write gives the default.
 */
private class HawkProperty<T>(private val default: T) : ReadWriteProperty<Any, T> {

    /**
     * The key is the bare property name, so properties named alike in different classes share one
     * stored value.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>): T = Hawk.get(property.name, default)

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        Hawk.put(property.name, value)
    }
}

fun booleanProperty(default: Boolean = false): ReadWriteProperty<Any, Boolean> = HawkProperty(default)

fun integerProperty(default: Int = 0): ReadWriteProperty<Any, Int> = HawkProperty(default)

fun longProperty(default: Long = 0L): ReadWriteProperty<Any, Long> = HawkProperty(default)
