/*
 * Holds a username and deviceId pair, copies it with partial changes, and converts it to and from
 * a string-keyed map.
 */
package com.example.stream_mobile.model

data class BluModelCheckLinkAgeRequest(
    val username: String,
    val deviceId: String
) {
    /**
     * A null argument keeps the current value, so only the fields that are passed change.
     */
    fun copyWith(
        username: String? = null,
        deviceId: String? = null
    ): BluModelCheckLinkAgeRequest {
        return BluModelCheckLinkAgeRequest(
            username = username ?: this.username,
            deviceId = deviceId ?: this.deviceId
        )
    }

    fun toMap(): Map<String, Any> {
        return mapOf(
            "username" to username,
            "deviceId" to deviceId
        )
    }

    companion object {
        /**
         * Both keys must hold strings, or the cast throws. Extra keys are ignored.
         */
        fun fromMap(map: Map<String, Any>): BluModelCheckLinkAgeRequest {
            return BluModelCheckLinkAgeRequest(
                username = map["username"] as String,
                deviceId = map["deviceId"] as String
            )
        }
    }
}
