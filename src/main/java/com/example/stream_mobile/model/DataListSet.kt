/*
 * Data record for a list set entry, marked for kotlinx serialization and carrying Jackson
 * annotations, so either library can map it to and from JSON.
 */
package com.example.stream_mobile.model

import com.fasterxml.jackson.annotation.JsonProperty
import kotlinx.serialization.Serializable

/**
 * Only Jackson reads the JsonProperty annotations below; kotlinx serialization goes by the
 * property names.
 */
@Serializable
data class DataListSet(
    val seqNo : Long,
    val companyCode : String,
    val nama : String,
    val type : String,
    val createdBy : String,
    val createdDate : String,
    val languageCode : String?,
    @JsonProperty("sessionID")
    val sessionID : Long,
    @JsonProperty("userID")
    val userID : String?,
    val logActionUsername : String?,
    @JsonProperty("logActionUserID")
    val logActionUserID : String?,
)
