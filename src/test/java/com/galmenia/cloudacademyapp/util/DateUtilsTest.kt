/*
 * Checks that DateUtils reads API timestamps as UTC and that the complete format's parseDate falls
 * back to the compact pattern for a bare day. Text that neither pattern accepts gives null, and a
 * null date formats as an empty string.
 */
package com.galmenia.cloudacademyapp.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DateUtilsTest {

    @Test
    fun apiTimestampsAreReadInUtcAndChartDaysFallBackToTheShortForm() {
        // 2024-03-01T10:15:30Z
        assertEquals(1709288130000L, DateUtils.parseDate("2024-03-01T10:15:30Z")!!.time)
        assertNull(DateUtils.parseDate("01/03/2024"))

        val complete = DateUtils.getDateFormatComplete()
        val compact = DateUtils.getDateFormatCompat().toPattern()
        assertEquals(1709288130000L, complete.parseDate("2024-03-01T10:15:30Z", compact)!!.time)
        assertEquals(1709251200000L, complete.parseDate("2024-03-01", compact)!!.time)
        assertNull(complete.parseDate("yesterday", compact))
        assertEquals("", DateUtils.fromDate(null, "dd MMM yy"))
    }
}
