/*
 * Checks that ProtocolCodec turns a Message into one JSON line carrying a "type" field and parses
 * it back to an equal message. Parsing returns null rather than throwing for an unknown type, a
 * missing type, truncated JSON, text that is not JSON, or a missing required field. Unknown keys
 * are skipped, and null optional fields are left out when writing and read back as null.
 */
package com.qualarex.connect.protocol

import com.qualarex.connect.protocol.ProtocolCodec.deserializeMessage
import com.qualarex.connect.protocol.ProtocolCodec.serializeMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolCodecTest {
    @Test
    fun roundTripKeepsTypeAndFields() {
        val ack = HelloAckMessage(protocolVersion = 3, pcName = "Desk", pcVersion = "0.9.38", paired = true)
        val status = StatusUpdateMessage(
            cpuUsagePercent = 12.5f, ramUsagePercent = 40f, uptimeSec = 90061,
            disks = listOf(DiskInfo("C:", 120.5f, 476f), DiskInfo("D:", 900f, 1863f)),
        )
        for (message in listOf<Message>(ack, status)) {
            val line = serializeMessage(message)
            // The line is the assertion message, so a failure shows the JSON that was produced.
            assertTrue(line, line.contains("\"type\":\"${message.type}\""))
            assertEquals(message, deserializeMessage(line))
        }
    }

    @Test
    fun unknownTypeBadJsonOrMissingFieldsGiveNull() {
        assertNull(deserializeMessage("""{"type":"no_such_type","id":"1"}"""))
        assertNull(deserializeMessage("""{"id":"1"}"""))
        assertNull(deserializeMessage("""{"type":"pong","id":"""))
        assertNull(deserializeMessage("not json"))
        // hello_ack without protocolVersion lacks a required field.
        assertNull(deserializeMessage("""{"type":"hello_ack","pcName":"Desk"}"""))
    }

    @Test
    fun unknownKeysAreIgnored() {
        assertEquals(PongMessage(id = "7"), deserializeMessage("""{"type":"pong","id":"7","extra":{"a":[1]}}"""))
    }

    @Test
    fun nullOptionalFieldsAreLeftOutAndReadBackAsNull() {
        val line = serializeMessage(HelloAckMessage(protocolVersion = 1, pcName = "PC"))
        // Null fields must be left out, not written as null.
        assertFalse(line, line.contains("pcVersion") || line.contains("macAddress") || line.contains("null"))
        val back = deserializeMessage(line) as HelloAckMessage
        assertNull(back.pcVersion)
        assertNull(back.paired)
    }
}
