/*
 * Carries the fields of a linkage request as mutable strings, with lang defaulting to "id" when
 * the constructor is called without it. copyWith builds a new instance that changes only the named
 * fields. toMap and fromMap convert to and from a string-keyed map whose keys match the property
 * names, so a toMap result passed to fromMap rebuilds an equal object.
 */
package com.example.stream_mobile.model

data class BlueModelOpenLinkAge(
    var companyCode: String,
    var username: String,
    var deviceId: String,
    var challenge: String,
    var challengeId: String,
    var email: String,
    var homePageUrl: String,
    var partnerLinkageId: String,
    var tncConsents: String,
    var lang: String = "id" // Default value 'id'
) {
    /**
     * Each parameter defaults to the current value, so copyWith(lang = "en") returns a new object
     * that differs only in lang and leaves this one unchanged.
     */
    fun copyWith(
        companyCode: String = this.companyCode,
        username: String = this.username,
        deviceId: String = this.deviceId,
        challenge: String = this.challenge,
        challengeId: String = this.challengeId,
        email: String = this.email,
        homePageUrl: String = this.homePageUrl,
        partnerLinkageId: String = this.partnerLinkageId,
        tncConsents: String = this.tncConsents,
        lang: String = this.lang
    ): BlueModelOpenLinkAge {
        return BlueModelOpenLinkAge(
            companyCode = companyCode,
            username = username,
            deviceId = deviceId,
            challenge = challenge,
            challengeId = challengeId,
            email = email,
            homePageUrl = homePageUrl,
            partnerLinkageId = partnerLinkageId,
            tncConsents = tncConsents,
            lang = lang
        )
    }

    /**
     * Always emits all ten keys, lang included, so the map satisfies fromMap's requirement that
     * every key be present.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "companyCode" to companyCode,
            "username" to username,
            "deviceId" to deviceId,
            "challenge" to challenge,
            "challengeId" to challengeId,
            "email" to email,
            "homePageUrl" to homePageUrl,
            "partnerLinkageId" to partnerLinkageId,
            "tncConsents" to tncConsents,
            "lang" to lang
        )
    }

    companion object {
        /**
         * Every key, lang included, must hold a String; a missing key, a null or a non-string
         * value makes its cast throw, because the constructor's "id" default is not applied here.
         */
        fun fromMap(map: Map<String, Any?>): BlueModelOpenLinkAge {
            return BlueModelOpenLinkAge(
                companyCode = map["companyCode"] as String,
                username = map["username"] as String,
                deviceId = map["deviceId"] as String,
                challenge = map["challenge"] as String,
                challengeId = map["challengeId"] as String,
                email = map["email"] as String,
                homePageUrl = map["homePageUrl"] as String,
                partnerLinkageId = map["partnerLinkageId"] as String,
                tncConsents = map["tncConsents"] as String,
                lang = map["lang"] as String
            )
        }
    }
}
