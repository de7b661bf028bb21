/*
 * Orders pairs by their integer first element and ignores the second.
 */
package com.java.myapplication

import java.util.Comparator

private class PairFirstComparator<T> : Comparator<Pair<Int, T>> {
    override fun compare(a: Pair<Int, T>, b: Pair<Int, T>) = a.first.compareTo(b.first)
}
