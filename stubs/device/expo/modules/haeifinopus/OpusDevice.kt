// Device stand-in: the phone's Opus encoder under Robolectric, handing each 20 ms frame to Concentus.
package expo.modules.haeifinopus

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder

import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object OpusDevice {
    /** Installs the encoder; Robolectric clears it after every test. */
    fun install() {
        val mime = MediaFormat.MIMETYPE_AUDIO_OPUS
        val format = MediaFormat()
        format.setString(MediaFormat.KEY_MIME, mime)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("stub.opus.encoder")
                .setIsEncoder(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .build(),
                ).build(),
        )
        // 320-byte inputs hold at most one 20 ms frame at every Opus rate.
        ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(320, 4_000, ConcentusCodec()))
    }

    private class ConcentusCodec : ShadowMediaCodec.CodecConfig.Codec {
        private lateinit var encoder: OpusEncoder
        private var frameBytes = 0
        private val pending = ByteArrayOutputStream()

        override fun onConfigured(
            format: MediaFormat,
            surface: Surface?,
            crypto: MediaCrypto?,
            flags: Int,
        ) {
            val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            // Concentus throws for a rate Opus refuses, so configuring fails as on a phone.
            encoder = OpusEncoder(rate, 1, OpusApplication.OPUS_APPLICATION_AUDIO)
            encoder.bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE)
            frameBytes = rate / 50 * 2
            pending.reset()
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val bytes = ByteArray(input.remaining())
            input.get(bytes)
            pending.write(bytes)
            // An empty input ends the stream: a part frame held is padded with silence.
            if (bytes.isEmpty()) pending.write(ByteArray((frameBytes - pending.size()) % frameBytes))
            if (pending.size() < frameBytes) return
            val held = pending.toByteArray()
            val packet = ByteArray(output.remaining())
            val size = encoder.encode(held, 0, frameBytes / 2, packet, 0, packet.size)
            output.put(packet, 0, size)
            pending.reset()
            pending.write(held, frameBytes, held.size - frameBytes)
        }
    }
}
