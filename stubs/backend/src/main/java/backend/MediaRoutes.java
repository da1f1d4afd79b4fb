package backend;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The radio gadget's streams: a second of tone as WAV, its pitch by station. The seed's radio items
 * name them with URLs that start with {backend}.
 */
class MediaRoutes {

    private static final int RATE = 8000;

    MediaRoutes(Backend backend) {
        backend.route("GET", "/media/radio/{id}.wav", request -> new Backend.Raw("audio/wav", tone(request.longParam("id"))));
    }

    /**
     * 8-bit mono samples after a plain WAV header.
     */
    private static byte[] tone(long station) {
        byte[] samples = new byte[RATE];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * (220 + 110 * (station % 5)) * i / RATE));
        }
        ByteBuffer wav = ByteBuffer.allocate(44 + samples.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples.length).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples.length).put(samples);
        return wav.array();
    }
}
