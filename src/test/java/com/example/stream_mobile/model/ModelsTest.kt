/*
 * Checks the app's model classes against their own conversions: a linkage model and a check
 * request come back equal through toMap and fromMap and through copyWith, a map lacking one key
 * fails with a NullPointerException, a welcome-URL parameter comes back equal but distinct through
 * a Parcel, and a customer response decodes from JSON with kotlinx.serialization. Robolectric
 * supplies the Parcel.
 */
package com.example.stream_mobile.model

import android.os.Parcel
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    /**
     * Shared fixture of nine values; JUnit makes a new ModelsTest for each test, so no test sees
     * another's changes.
     */
    private val linkage = BlueModelOpenLinkAge(
        "900045", "+6281200000000", "device-1", "challenge", "challenge-id",
        "user@example.com", "https://home.example", "900045-1", "autodebetConsent"
    )

    @Test
    fun mapsRoundTripAndCopyWithKeepsOrReplacesValues() {
        assertEquals(linkage, BlueModelOpenLinkAge.fromMap(linkage.toMap()))
        // copyWith is held to copy: changing only email must leave the other eight fields as they
        // were.
        assertEquals(linkage.copy(email = "other@example.com"), linkage.copyWith(email = "other@example.com"))

        val request = BluModelCheckLinkAgeRequest("+6281200000000", "device-1")
        assertEquals(request, BluModelCheckLinkAgeRequest.fromMap(request.toMap()))
        assertEquals(request, request.copyWith())
        assertEquals("device-2", request.copyWith(deviceId = "device-2").deviceId)
    }

    @Test(expected = NullPointerException::class)
    fun mapLackingAKeyIsRefused() {
        // Only challengeId is dropped from an otherwise full map, so the expected
        // NullPointerException must come from that one missing key.
        BlueModelOpenLinkAge.fromMap(linkage.toMap() - "challengeId")
    }

    @Test
    fun welcomeUrlQueryParamComesBackThroughAParcel() {
        val param = WelcomeUrlQueryParam(
            "900045", "+6281200000000", "device-1", "challenge", "challenge-id",
            "user@example.com", "https://home.example", "900045-1", "autodebetConsent", "en"
        )
        val parcel = Parcel.obtain()
        param.writeToParcel(parcel, 0)
        // Rewinds to the start so createFromParcel reads what writeToParcel just wrote.
        parcel.setDataPosition(0)
        val back = WelcomeUrlQueryParam.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        // A distinct instance that still equals the first shows the fields were written and read
        // back, not the same object handed out again.
        assertNotSame(param, back)
        assertEquals(param, back)
    }

    @Test
    fun custResponseDecodesFromJson() {
        val json = """{"status":"00","message":"ok","dataListSet":[{"seqNo":7,"companyCode":"900045",
            "nama":"Blu","type":"T","createdBy":"admin","createdDate":"2024-01-01","languageCode":null,
            "sessionID":11,"userID":"u1","logActionUsername":null,"logActionUserID":"a1"}]}"""
        val response = Json.decodeFromString(CustResponse.serializer(), json)
        assertEquals("ok", response.message)
        assertEquals(7L, response.dataListSet.single().seqNo)
        // languageCode is JSON null in the input, so it must decode to null.
        assertEquals(null, response.dataListSet.single().languageCode)
        assertEquals("u1", response.dataListSet.single().userID)
    }
}
