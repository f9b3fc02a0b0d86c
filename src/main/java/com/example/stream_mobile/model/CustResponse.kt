/*
 * Response carrying a status, a message and a list of DataListSet rows.
 */
package com.example.stream_mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class CustResponse(
    val status: String,
    val message: String,
    val dataListSet: List<DataListSet>
)
