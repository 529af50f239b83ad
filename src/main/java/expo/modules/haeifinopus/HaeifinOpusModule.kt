/*
 * Exposes an Opus encoder to JavaScript through an Expo module. start configures a mono MediaCodec
 * encoder, encode feeds base64 PCM16 and returns whatever packets are ready, and stop queues end
 * of stream, returns the remaining packets and releases the codec. The codec, presentation time
 * and rate fields are set by start and read by encode and stop, so encode throws unless a start
 * succeeded. drain writes each audio packet as a two-byte little-endian length followed by its
 * bytes, and the collected output is returned base64 encoded.
 */
package expo.modules.haeifinopus

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Base64

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream

import kotlin.math.min

/**
 * Encodes PCM16 audio to a stream of length-prefixed Opus packets using
 * Android's MediaCodec Opus encoder.
 */
class HaeifinOpusModule : Module() {
    /**
     * Null until configure and start both succeed, and reset to null by stopCodec.
     */
    private var codec: MediaCodec? = null
    /**
     * Presentation time in microseconds for the next queued input; start resets it to zero.
     */
    private var ptsUs: Long = 0
    /**
     * Turns byte counts into timestamps: mono 16-bit input means two bytes per sample.
     */
    private var rate: Int = 16000

    override fun definition() =
        ModuleDefinition {
            Name("HaeifinOpus")

            Function("isAvailable") { available() }

            Function("start") { rate: Int, bitrate: Int ->
                stopCodec()
                if (!available()) return@Function false

                try {
                    val format = MediaFormat.createAudioFormat(MIME, rate, 1)
                    format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)

                    val encoder = MediaCodec.createEncoderByType(MIME)
                    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    encoder.start()

                    codec = encoder
                    ptsUs = 0
                    // Qualified because the lambda parameter rate shadows the field.
                    this@HaeifinOpusModule.rate = rate
                    true
                } catch (e: Exception) {
                    stopCodec()
                    false
                }
            }

            Function("encode") { base64: String ->
                val encoder = codec ?: throw IllegalStateException("The Opus encoder is not started")
                val pcm = Base64.decode(base64, Base64.NO_WRAP)
                // Drops an odd trailing byte because a sample is two bytes; for example, 4801
                // bytes become 4800.
                val bytes = pcm.size - (pcm.size % 2)

                val output = ByteArrayOutputStream()
                var consumed = 0
                var stalls = 0

                while (consumed < bytes) {
                    val index = encoder.dequeueInputBuffer(5_000)
                    if (index < 0) {
                        // Draining frees output the encoder holds so input buffers can come back.
                        // stalls is never reset, so the 21st failed 5 ms wait in one call throws.
                        drain(encoder, output)
                        stalls += 1
                        if (stalls > 20) throw IllegalStateException("The Opus encoder takes no input")
                        continue
                    }
                    val buffer = encoder.getInputBuffer(index) ?: throw IllegalStateException("No Opus input buffer")
                    buffer.clear()
                    // Fills as much of the buffer as it holds, capped by the bytes left.
                    val chunk = min(buffer.remaining(), bytes - consumed)
                    val aligned = chunk - (chunk % 2)
                    if (aligned <= 0) {
                        throw IllegalStateException("The Opus input buffer is too small")
                    }
                    buffer.put(pcm, consumed, aligned)
                    encoder.queueInputBuffer(index, 0, aligned, ptsUs, 0)
                    // Multiplies before dividing to keep precision. For example, 3200 bytes at
                    // 16000 Hz are 1600 samples, so the time advances 100000 µs; integer division
                    // truncates any remainder per chunk.
                    ptsUs += (aligned / 2L) * 1_000_000L / rate
                    consumed += aligned
                }
                // A non-blocking drain. Packets not ready yet are returned by a later encode or by
                // stop.
                drain(encoder, output)

                Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
            }

            Function("stop") {
                // The end of stream is queued and drained, so the tail the encoder holds comes back.
                val output = ByteArrayOutputStream()
                try {
                    val encoder = codec
                    // Without a codec, index is -1 and only stopCodec runs, so an empty result is
                    // returned.
                    val index = encoder?.dequeueInputBuffer(5_000) ?: -1
                    if (index >= 0) {
                        encoder!!.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        // Each output dequeue waits up to 100 ms, until the end-of-stream buffer
                        // or a timeout.
                        drain(encoder, output, 100_000)
                    }
                } finally {
                    // Runs even if queueing or draining throws, so the codec is always released.
                    stopCodec()
                }
                Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
            }

            OnDestroy {
                stopCodec()
            }
        }

    /** Collects the encoder's output into length-prefixed packets. */
    private fun drain(
        c: MediaCodec,
        out: ByteArrayOutputStream,
        waitUs: Long = 0,
    ) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            // With waitUs zero this returns at once when no output is ready. Other negative codes,
            // such as format changes, just loop again.
            val index = c.dequeueOutputBuffer(info, waitUs)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return
            if (index >= 0) {
                val buffer = c.getOutputBuffer(index)
                val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                // Oversized or empty buffers are released without being written, since the length
                // must fit the two-byte prefix.
                if (buffer != null && !isConfig && info.size in 1..MAX_PACKET) {
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    val packet = ByteArray(info.size)
                    buffer.get(packet)
                    if (!isHeader(packet)) {
                        // Little-endian length: 300 bytes are written as 0x2C then 0x01.
                        out.write(info.size and 0xFF)
                        out.write((info.size shr 8) and 0xFF)
                        out.write(packet)
                    }
                }
                c.releaseOutputBuffer(index, false)
                // Stops after the end-of-stream buffer has been released.
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
            }
        }
    }

    /** Opus streams open with an OpusHead/OpusTags packet, not audio. */
    private fun isHeader(packet: ByteArray): Boolean {
        if (packet.size < 8) return false
        // Compares the first eight bytes read as ASCII.
        val tag = String(packet, 0, 8, Charsets.US_ASCII)
        return tag == "OpusHead" || tag == "OpusTags" || tag.startsWith("AOPUS")
    }

    /** Whether the device has an Android Opus encoder (API 29+). */
    private fun available(): Boolean {
        // Q is API 29, the level this check requires.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .codecInfos
                .any { info -> info.isEncoder && info.supportedTypes.any { it.equals(MIME, ignoreCase = true) } }
        } catch (e: Exception) {
            false
        }
    }

    private fun stopCodec() {
        val encoder = codec ?: return
        // Cleared before stopping, so a throwing stop or a repeated call never touches this codec
        // again.
        codec = null
        try {
            encoder.stop()
        } catch (e: Exception) {
            // Ignore stop errors.
        }
        try {
            encoder.release()
        } catch (e: Exception) {
            // Ignore release errors.
        }
    }

    companion object {
        private const val MIME = MediaFormat.MIMETYPE_AUDIO_OPUS

        // Largest packet size written with the two-byte length prefix.
        private const val MAX_PACKET = 64_770
    }
}
