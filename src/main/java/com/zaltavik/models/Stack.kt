/*
 * Last-in, first-out stack over an ArrayList: push appends, and pop removes the last element or
 * returns null when empty.
 */
package com.zaltavik.models

class Stack<T : Any> {

  private val storage = ArrayList<T>()

  fun push(element: T) {
    storage.add(element)
  }

  fun pop(): T? {
    return if (storage.size == 0) {
      null
    } else {
      storage.removeAt(storage.size - 1)
    }
  }

  fun isEmpty(): Boolean {
    return storage.isEmpty()
  }

  fun isNotEmpty(): Boolean {
    return !storage.isEmpty()
  }

}
