package expo.modules.haeifinopus

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File
import java.util.Base64

import kotlin.math.min

/**
 * The app's part: `mvn -q test -Dtest=HaeifinOpusExample -Dpcm=FILE [-Drate=16000] [-Dbitrate=24000]`
 * encodes a raw PCM16 mono file 100 ms at a time into FILE.opus-packets.
 */
@RunWith(RobolectricTestRunner::class)
class HaeifinOpusExample {
    @Test
    fun run() {
        val file = File(System.getProperty("pcm") ?: error("Give the PCM file as -Dpcm=FILE"))
        val rate = System.getProperty("rate", "16000").toInt()
        val bitrate = System.getProperty("bitrate", "24000").toInt()
        OpusDevice.install()
        val module = HaeifinOpusModule().definition()

        println("isAvailable: ${module.call("isAvailable")}")
        val started = module.call("start", rate, bitrate)
        println("start($rate, $bitrate): $started")
        if (started == true) {
            val pcm = file.readBytes()
            val chunk = rate / 10 * 2
            val out = File("$file.opus-packets")
            var packets = 0
            out.outputStream().use { stream ->
                for (from in pcm.indices step chunk) {
                    val part = Base64.getEncoder().encodeToString(pcm.copyOfRange(from, min(from + chunk, pcm.size)))
                    val answer = Base64.getDecoder().decode(module.call("encode", part) as String)
                    packets += packetSizes(answer).size
                    stream.write(answer)
                }
            }
            println("packets: $packets, written to $out")
        }
        module.call("stop")
        module.destroy()
    }
}

/** The sizes of the length-prefixed packets in an `encode` answer, up to where the prefixes lead. */
fun packetSizes(stream: ByteArray): List<Int> {
    val sizes = mutableListOf<Int>()
    var at = 0
    while (at + 2 <= stream.size) {
        val size = (stream[at].toInt() and 0xFF) or ((stream[at + 1].toInt() and 0xFF) shl 8)
        sizes += size
        at += 2 + size
    }
    return sizes
}
