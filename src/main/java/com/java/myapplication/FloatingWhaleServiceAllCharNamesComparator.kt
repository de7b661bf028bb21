/*
 * Orders files by name, using plain case-sensitive string comparison.
 */
package com.java.myapplication

import java.io.File

private class FloatingWhaleServiceAllCharNamesComparator<T> : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
