package com.brivitra.patientengagement.core.extensions

import java.util.LinkedList

/** Removes every element except the last one. */
fun <T> LinkedList<T>.removeAllButLast() {
    while (size > 1) removeFirst()
}
