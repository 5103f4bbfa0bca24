/*
 * Collection helpers that return ArrayList results or find a first match, an index, a maximum or
 * an instance of a type. Nullable receivers are treated as empty.
 */
package com.calvotor.common_lib.utils.extensions

fun <T> List<T>.sorted(comparator: Comparator<in T>): ArrayList<T> {
  // An ArrayList receiver is sorted in place and returned itself, so the caller's list changes;
  // any other list is copied first.
  return (if (this is ArrayList) this else ArrayList(this)).also {
    it.sortWith(comparator)
  }
}

fun <T> Iterable<T>.filtered(predicate: (T) -> Boolean): ArrayList<T> {
  return this.filterTo(ArrayList(), predicate)
}

fun <T> Iterable<T>.firstOrNullOrFirst(predicate: (T) -> Boolean): T? {
  // The first element is kept as the fallback when nothing matches, and an empty iterable gives
  // null.
  var first: T? = null
  for (item in this) {
    if (first == null) first = item
    if (predicate(item)) return item
  }
  return first
}

fun <T> List<T>.indexOfFirstOrNull(predicate: (T) -> Boolean): Int? {
  var i = 0
  for (item in this) {
    if (predicate(item)) return i
    ++i
  }
  return null
}

inline fun <reified R> Iterable<*>?.firstInstance(): R? {
  return if (this == null)
    null
  else
    this.firstOrNull { it is R }
      .let {
        @Suppress("USELESS_CAST")
        it as? R
      }
}

fun <T, R> Iterable<T>?.firstInstance(transform: (T) -> R?): R? {
  if (this == null) return null
  for (item in this) {
    val res = transform(item)
    if (res != null) return res
  }
  return null
}

fun <T, R : Comparable<R>> Iterable<T>?.indexOfMax(selector: (T) -> R): Int? {
  if (this == null) return null
  var maxValue: R? = null
  var maxIndex: Int? = null
  var i = 0
  for (item in this) {
    val value = selector(item)
    // Index 0 always seeds the maximum, and a later item replaces it only when strictly greater,
    // so ties keep the earliest index: [3, 7, 7] gives 1.
    if (i == 0 || (maxValue?.compareTo(value) ?: 0) < 0) {
      maxValue = value
      maxIndex = i
    }
    ++i
  }
  return maxIndex
}

fun <T> Iterable<T>?.exists(predicate: (T) -> Boolean): Boolean {
  if (this == null) return false
  for (item in this) {
    // A matching null element does not count as found
    if (predicate(item)) return item != null
  }
  return false
}

fun <T> Array<T>?.exists(predicate: (T) -> Boolean): Boolean {
  if (this == null) return false
  for (item in this) {
    // The first match decides here too: a matching null element ends the search with false, even
    // if a later element would match.
    if (predicate(item)) return item != null
  }
  return false
}
