package com.velneren.tckl.data

import com.velneren.tckl.data.Tickle.Period.*
import com.velneren.tckl.toInt
import java.util.GregorianCalendar
import kotlin.random.Random

/**
 * Returns the base length of the period plus a per-period shift: with wobble, WEEKLY gives
 * numberOfDays plus -1, 0 or 1; YEARLY gives numberOfDays plus -20, 0 or 20.
 */
fun Tickle.Period.getMinimumIntervalInDays(wobble: Boolean): Long {
    return when (this) {
        DAILY -> numberOfDays
        WEEKLY -> (1 * getMultiplier(wobble)) + numberOfDays
        MONTHLY -> (2 * getMultiplier(wobble)) + numberOfDays
        BIMONTHLY -> (3 * getMultiplier(wobble)) + numberOfDays
        QUARTERLY -> (5 * getMultiplier(wobble)) + numberOfDays
        BIANNUALLY -> (9 * getMultiplier(wobble)) + numberOfDays
        YEARLY -> (20 * getMultiplier(wobble)) + numberOfDays
        // ANNIVERSARY ignores wobble and numberOfDays and is always 365 days, leap years included.
        ANNIVERSARY -> {
            val calendar = GregorianCalendar()
            val days = 365L
            days
        }
    }
}

// Random shift of -1, 0 or 1 when wobble is enabled, otherwise 0.
private fun getMultiplier(wobble: Boolean): Int =
        wobble.toInt() * Random.nextInt(-1, 2)


/**
 * The returned builder has updating set to true, so it describes an edit of this tickle, not a new
 * one.
 */
fun Tickle.toBuilder(): Tickle.Builder {
    return Tickle.Builder()
            .id(id)
            .contact(contact)
            .message(message)
            .repeat(repeat)
            .wobble(wobble)
            .scheduled(scheduled)
            .scheduledOn(scheduledOn)
            .minimumInterval(minimumInterval)
            .promptForMessage(promptForMessage)
            .updating(true)
}
