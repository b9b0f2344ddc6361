/*
 * Formats dates and instants as Brazilian day/month/year text with 24-hour times, and parses typed
 * dates back. Instants are first converted to wall-clock time in the given time zone.
 */
package br.com.pelnemex.trancentrar.core.format

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/**
 * Zero-pads to two digits, so 5 becomes 05, and leaves wider values unchanged.
 */
private fun Int.pad(): String = toString().padStart(2, '0')

fun LocalDate.formatPtBr(): String = "${day.pad()}/${month.number.pad()}/$year"

fun Instant.formatPtBr(timeZone: TimeZone): String {
    val moment = toLocalDateTime(timeZone)
    return "${moment.date.formatPtBr()} às ${moment.hour.pad()}:${moment.minute.pad()}"
}

// Accepts dd/MM/yyyy or ddMMyyyy; returns null for anything else or an invalid date.
fun parseDatePtBr(text: String): LocalDate? {
    val digits = text.filter { it.isDigit() }
    if (digits.length != 8) return null
    // Only slashes may appear besides the eight digits, so 01-02-2000 is rejected here.
    if (text.any { !it.isDigit() && it != '/' }) return null
    // The LocalDate constructor throws on impossible dates such as 31/02, and runCatching turns
    // that throw into null.
    return runCatching {
        LocalDate(day = digits.take(2).toInt(), month = digits.drop(2).take(2).toInt(), year = digits.drop(4).toInt())
    }.getOrNull()
}

fun Instant.formatTimePtBr(timeZone: TimeZone): String {
    val moment = toLocalDateTime(timeZone)
    return "${moment.hour.pad()}:${moment.minute.pad()}"
}
