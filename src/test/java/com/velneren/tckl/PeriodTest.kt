/*
 * Checks getMinimumIntervalInDays for each listed period. Without wobble it returns the period's
 * own days, or 365 for ANNIVERSARY. With wobble it returns days minus the shift, days, or days
 * plus the shift, and a shift of 0 means only days.
 */
package com.velneren.tckl

import com.velneren.tckl.data.Tickle.Period
import com.velneren.tckl.data.getMinimumIntervalInDays
import org.junit.Assert.assertEquals
import org.junit.Test

class PeriodTest {

    @Test
    fun minimumIntervalIsThePeriodWithinItsWobble() {
        val shifts = mapOf(Period.DAILY to 0, Period.WEEKLY to 1, Period.BIMONTHLY to 3, Period.MONTHLY to 2,
            Period.QUARTERLY to 5, Period.BIANNUALLY to 9, Period.YEARLY to 20, Period.ANNIVERSARY to 0)
        for ((period, shift) in shifts) {
            val days = if (period == Period.ANNIVERSARY) 365 else period.numberOfDays
            assertEquals(days, period.getMinimumIntervalInDays(false))
            // 300 draws make it all but certain that every allowed value appears. The sets must be
            // equal, so no value outside the allowed range may appear either.
            val wobbled = (1..300).map { period.getMinimumIntervalInDays(true) }.toSet()
            assertEquals(period.name, (if (shift == 0) listOf(days) else listOf(days - shift, days, days + shift)).toSet(), wobbled)
        }
    }
}
