/*
 * Log severities, each paired with an integer key from 3 to 6.
 */
package com.bravinor.log

enum class BluLogType (val key: Int) {
    DEBUG(3),
    INFO(4),
    WARNING(5),
    ERROR(6)
}
