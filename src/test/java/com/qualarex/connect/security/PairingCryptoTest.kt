/*
 * Checks PairingCrypto. Two Sessions that exchange base64 public keys through agree reach the same
 * key and the same six-digit code, while a third session gets a different key. proof ties its
 * result to the key, the role, both nonces and the device ID, and proofEquals turns false if any
 * one of them changes or the proof is null. agree throws on input that is not a usable public key.
 */
package com.qualarex.connect.security

import com.qualarex.connect.security.PairingCrypto.proof
import com.qualarex.connect.security.PairingCrypto.proofEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingCryptoTest {
    @Test
    fun bothEndsAgreeOnKeyAndSixDigitCode() {
        val phone = PairingCrypto.Session()
        val pc = PairingCrypto.Session()
        // agree returns the shared key and the six-digit code as a pair.
        val (phoneKey, phoneCode) = phone.agree(pc.publicKeyB64)
        val (pcKey, pcCode) = pc.agree(phone.publicKeyB64)
        assertArrayEquals(phoneKey, pcKey)
        assertEquals(phoneCode, pcCode)
        assertTrue(phoneCode, phoneCode.matches(Regex("\\d{6}")))
        // A third party's session gets another key.
        assertFalse(phoneKey.contentEquals(PairingCrypto.Session().agree(pc.publicKeyB64).first))
    }

    @Test
    fun proofMatchesOnlyTheSameKeyRoleNoncesAndDevice() {
        // Any agreed key serves here, so two fresh sessions provide one.
        val key = PairingCrypto.Session().agree(PairingCrypto.Session().publicKeyB64).first
        val pcNonce = PairingCrypto.newNonce()
        val phoneNonce = PairingCrypto.newNonce()
        assertNotEquals(pcNonce, phoneNonce)
        val expected = proof(key, "phone", pcNonce, phoneNonce, "dev-1")
        // copyOf gives a separate array with the same bytes, so the proof depends on the key's
        // contents, not on the array object.
        assertTrue(proofEquals(expected, proof(key.copyOf(), "phone", pcNonce, phoneNonce, "dev-1")))
        assertFalse(proofEquals(expected, proof(key, "phone", PairingCrypto.newNonce(), phoneNonce, "dev-1")))
        assertFalse(proofEquals(expected, proof(key, "phone", pcNonce, PairingCrypto.newNonce(), "dev-1")))
        assertFalse(proofEquals(expected, proof(key, "pc", pcNonce, phoneNonce, "dev-1")))
        assertFalse(proofEquals(expected, proof(key, "phone", pcNonce, phoneNonce, "dev-2")))
        // Only the first byte changes, by one.
        val otherKey = key.copyOf().also { it[0] = (it[0] + 1).toByte() }
        assertFalse(proofEquals(expected, proof(otherKey, "phone", pcNonce, phoneNonce, "dev-1")))
        assertFalse(proofEquals(expected, null))
    }

    @Test
    fun agreeOnGarbageThrows() {
        val session = PairingCrypto.Session()
        // None of these is a usable public key; each must throw rather than return a key.
        for (bad in listOf("not base64 !!", "AAAA", "")) {
            val thrown = runCatching { session.agree(bad) }.exceptionOrNull()
            assertTrue("agree(\"$bad\") should throw", thrown != null)
        }
    }
}
