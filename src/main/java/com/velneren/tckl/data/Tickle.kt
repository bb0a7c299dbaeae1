/*
 * Defines the scheduled reminder stored in tickle_table, a builder for making and editing one, and
 * the rule for its spacing in days. toBuilder copies a saved Tickle into a Builder flagged as
 * updating, and build turns the Builder back into a Tickle. getMinimumIntervalInDays turns a
 * Period into a day count, nudged at random when wobble is on.
 */
package com.velneren.tckl.data

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.velneren.tckl.data.Tickle.Period.*
import com.velneren.tckl.toInt
import kotlin.random.Random

@Entity(tableName = "tickle_table")
class Tickle(
        @PrimaryKey(autoGenerate = true)
        var id: Long = 0,
        @Embedded
        val contact: Contact,
        var message: String,
        var repeat: Period,
        var wobble: Boolean,
        var scheduled: Boolean = false,
        var scheduledOn: Long = 0,
        var minimumInterval: Long = 0,
        var promptForMessage: Boolean = false) {

    @Ignore
    var updating = false

    /**
     * numberOfDays is the base spacing; ANNIVERSARY's 0 is not used by getMinimumIntervalInDays,
     * which returns 365 for it.
     */
    enum class Period(val numberOfDays: Long) {
        DAILY(1), WEEKLY(7), BIMONTHLY(14), MONTHLY(30),
        QUARTERLY(90), BIANNUALLY(180), YEARLY(365), ANNIVERSARY(0)
    }

    class Builder {
        var id: Long = 0
        /**
         * build throws UninitializedPropertyAccessException if contact, message or repeat were
         * never set.
         */
        lateinit var contact: Contact
        lateinit var message: String
        lateinit var repeat: Period
        var wobble = false
        var scheduled = false
        var scheduledOn: Long = 0
        var minimumInterval: Long = 0
        var promptForMessage: Boolean = false
        var updating: Boolean = false

        fun id(id: Long) = apply { this.id = id }
        fun contact(contact: Contact) = apply { this.contact = contact }
        fun message(message: String) = apply { this.message = message }
        fun repeat(repeat: Period) = apply { this.repeat = repeat }
        fun wobble(wobble: Boolean) = apply { this.wobble = wobble }
        fun scheduled(scheduled: Boolean) = apply { this.scheduled = scheduled }
        fun scheduledOn(scheduledOn: Long) = apply { this.scheduledOn = scheduledOn }
        fun minimumInterval(minimumInterval: Long) = apply { this.minimumInterval = minimumInterval }
        fun promptForMessage(promptForMessage: Boolean) = apply { this.promptForMessage = promptForMessage }
        fun updating(updating: Boolean) = apply { this.updating = updating }

        fun build() = Tickle(id, contact, message, repeat, wobble,
                scheduled, scheduledOn, minimumInterval, promptForMessage)
    }
}

/**
 * Each call draws one fresh shift m of -1, 0 or 1 and adds a per-period step times m, so MONTHLY
 * with wobble gives 28, 30 or 32 and YEARLY gives 345, 365 or 385; without wobble m is 0 and the
 * base days come back.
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
        ANNIVERSARY -> 365L
    }
}

// Random shift of -1, 0 or 1 when wobble is enabled, otherwise 0.
private fun getMultiplier(wobble: Boolean): Int =
        wobble.toInt() * Random.nextInt(-1, 2)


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
