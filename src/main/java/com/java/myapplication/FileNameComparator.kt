/*
 * Orders files by name with case-sensitive lexicographic string comparison.
 */
package com.java.myapplication

import java.util.Comparator

class FileNameComparator<T> : Comparator<java.io.File> {
    override fun compare(a: java.io.File, b: java.io.File) = a.name.compareTo(b.name)
}
