package com.qualarex.connect.security

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Pairing: an ephemeral EC P-256 key agreement gives both ends the same key and the same 6-digit
 * code; each later connect proves the key with an HMAC over the role, both nonces and the device id.
 */
object PairingCrypto {
    private val random = SecureRandom()

    fun newNonce(): String = Base64.getEncoder().encodeToString(ByteArray(16).also(random::nextBytes))

    class Session {
        private val keyPair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()

        /** X.509 (SubjectPublicKeyInfo) encoding, Base64. */
        val publicKeyB64: String = Base64.getEncoder().encodeToString(keyPair.public.encoded)

        /** The shared key and the code; throws on a key that isn't a P-256 public key. */
        fun agree(peerPublicKeyB64: String): Pair<ByteArray, String> {
            val peer = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(peerPublicKeyB64)))
            val secret = KeyAgreement.getInstance("ECDH").run {
                init(keyPair.private)
                doPhase(peer, true)
                generateSecret()
            }
            // Both public keys in sorted order, so the two ends hash the same text.
            val keys = listOf(publicKeyB64, peerPublicKeyB64).sorted().joinToString("|")
            val key = hmac(secret, "connect-pair-key|$keys")
            val number = ByteBuffer.wrap(hmac(secret, "connect-pair-code|$keys")).int and 0x7fffffff
            secret.fill(0)
            return key to (number % 1_000_000).toString().padStart(6, '0')
        }
    }

    fun proof(key: ByteArray, role: String, pcNonce: String, phoneNonce: String, deviceId: String): String =
        Base64.getEncoder().encodeToString(hmac(key, "$role|$pcNonce|$phoneNonce|$deviceId"))

    /** Constant-time; a missing proof never matches. */
    fun proofEquals(expected: String, given: String?): Boolean =
        given != null && MessageDigest.isEqual(expected.toByteArray(), given.toByteArray())

    private fun hmac(key: ByteArray, text: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(text.toByteArray())
        }
}
