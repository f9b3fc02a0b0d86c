package com.example.stream_mobile.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import org.json.JSONObject

/**
 * The map as compact JSON, keys in the map's order: the same text as the JSON body sent with it.
 */
fun customJsonEncode(map: Map<String, Any>): String = JSONObject(map).toString()

fun generateRandom11DigitNumber(): Long = Random.nextLong(10_000_000_000, 100_000_000_000)

/**
 * Now, in ISO 8601 with the zone offset, e.g. 2025-01-31T14:05:09+07:00.
 */
fun genTimeStamp(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())
