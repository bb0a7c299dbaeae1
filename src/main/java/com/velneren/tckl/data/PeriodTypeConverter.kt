/*
 * Lets Room store Tickle.Period as its enum name; reading an unknown name throws.
 */
package com.velneren.tckl.data

import androidx.room.TypeConverter

class PeriodTypeConverter {
    @TypeConverter
    fun toPeriod(value: String) = enumValueOf<Tickle.Period>(value)

    @TypeConverter
    fun fromPeriod(value: Tickle.Period) = value.name
}
