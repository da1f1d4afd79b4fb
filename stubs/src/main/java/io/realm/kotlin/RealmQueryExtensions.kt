// Stand-in for Realm's Kotlin extensions (io.realm.kotlin): oneOf is the Kotlin name of RealmQuery.in.
package io.realm.kotlin

import io.realm.RealmQuery

fun <T> RealmQuery<T>.oneOf(propertyName: String, value: Array<Long>): RealmQuery<T> = `in`(propertyName, value)

fun <T> RealmQuery<T>.oneOf(propertyName: String, value: Array<Int>): RealmQuery<T> = `in`(propertyName, value)

fun <T> RealmQuery<T>.oneOf(propertyName: String, value: Array<String>): RealmQuery<T> = `in`(propertyName, value)
