/*
 * Lets Room store History.Status as its enum name; reading an unknown name throws.
 */
package com.velneren.tckl.data

import androidx.room.TypeConverter

class StatusTypeConverter {
    @TypeConverter
    fun toStatus(value: String) = enumValueOf<History.Status>(value)

    @TypeConverter
    fun fromStatus(value: History.Status) = value.name
}
