/*
 * Mutable result of a linkage check; every field defaults to false or an empty string.
 */
package com.example.stream_mobile.model

data class BluModelCheckLinkAgeResponse(
    var linkageStatus: Boolean = false,
    var name: String ="",
    var accountNumber: String ="",
    var partnerCompanyCode: String = "",
    var challenge: String ="",
    var challengeId: String ="",
    var mobileNumber: String ="",
    var timeStamp: String ="",
)
