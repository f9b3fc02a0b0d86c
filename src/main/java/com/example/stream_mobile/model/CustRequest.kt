/*
 * Request body in which Jackson serializes userId as "userID" and logActionUserId as
 * "logActionUserID"; kotlinx serialization ignores those annotations.
 */
package com.example.stream_mobile.model

import com.fasterxml.jackson.annotation.JsonProperty

import kotlinx.serialization.Serializable

@Serializable
data class CustRequest(
    val companyCode: String,
    val languageCode: String,
    @JsonProperty("userID") val userId: String,
    val logActionUsername: String,
    @JsonProperty("logActionUserID") val logActionUserId: String
)
