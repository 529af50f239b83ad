/*
 * Drives the module through the stub host's call by function name, checking isAvailable, start,
 * encode, stop and destroy. JUnit builds a new test instance, and so a new module definition, for
 * each test. Tests that need an encoder call OpusDevice.install first; without it, isAvailable and
 * start both give false. Encode and stop answer with Base64 of length-prefixed packets, which
 * packetSizes splits.
 */
package expo.modules.haeifinopus

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.util.Base64

import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class HaeifinOpusModuleTest {
    private val module = HaeifinOpusModule().definition()

    /** 1 s of a 440 Hz tone at 16000 Hz, PCM16 little-endian. */
    private fun toneWithOddByte(): String {
        // 32,001 bytes, made of 16,000 samples plus one odd byte, so the input ends partway
        // through a sample.
        val pcm = ByteArray(16_000 * 2 + 1)
        for (i in 0 until 16_000) {
            val sample = (8_000 * sin(2 * Math.PI * 440 * i / 16_000)).toInt()
            // The low byte goes first, then the high byte, giving little-endian PCM16.
            pcm[2 * i] = sample.toByte()
            pcm[2 * i + 1] = (sample shr 8).toByte()
        }
        return Base64.getEncoder().encodeToString(pcm)
    }

    private fun assertNotStarted() {
        val e = assertThrows(IllegalStateException::class.java) { module.call("encode", "") }
        assertTrue(e.message!!.contains("not started"))
    }

    @Test
    fun unavailableAndNotStartedWithNoOpusEncoderListed() {
        assertEquals(false, module.call("isAvailable"))
        assertEquals(false, module.call("start", 16_000, 24_000))
    }

    @Test
    fun encodeGivesOneLengthPrefixedPacketPer20Ms() {
        OpusDevice.install()
        assertEquals(true, module.call("isAvailable"))
        assertEquals(true, module.call("start", 16_000, 24_000))
        repeat(2) {
            val answer = Base64.getDecoder().decode(module.call("encode", toneWithOddByte()) as String)
            val sizes = packetSizes(answer)
            // Each packet plus its 2-byte prefix must account for every byte of the answer,
            // leaving no stray tail.
            assertEquals(answer.size, sizes.sumOf { it + 2 })
            // 16,000 samples at 320 samples per 20 ms frame give 50 packets.
            assertEquals(50, sizes.size)
            assertTrue(sizes.all { it in 1..64_770 })
        }
    }

    @Test
    fun stopAndDestroyReleaseTheEncoder() {
        OpusDevice.install()
        assertNotStarted()
        module.call("start", 16_000, 24_000)
        module.call("encode", Base64.getEncoder().encodeToString(ByteArray(320)))
        // Half a frame comes out only when stop ends the stream.
        assertEquals(1, packetSizes(Base64.getDecoder().decode(module.call("stop") as String)).size)
        assertNotStarted()
        module.call("start", 16_000, 24_000)
        module.destroy()
        assertNotStarted()
    }

    @Test
    fun startRefusesARateOpusRefuses() {
        OpusDevice.install()
        // 44,100 Hz is not an Opus rate, and start answers false rather than throwing.
        assertEquals(false, module.call("start", 44_100, 24_000))
        assertNotStarted()
    }
}
