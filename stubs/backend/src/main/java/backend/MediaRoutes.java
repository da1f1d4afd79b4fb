package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * The media the promo, QR code and radio gadgets point at: a radio station's stream (a short
 * tone as WAV) and pictures (a square of one colour as PNG). Items name them with seed URLs that
 * start with {backend}.
 */
class MediaRoutes {

    private static final int RATE = 8000;

    MediaRoutes(Backend backend) {
        backend.route("GET", "/media/radio/{id}.wav", request -> new Backend.Raw("audio/wav", tone(request.longParam("id"))));
        backend.route("GET", "/media/images/{name}.png", request -> new Backend.Raw("image/png", picture(request.param("name"))));
    }

    /**
     * One second of 8-bit mono sound whose pitch differs by station.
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

    private static byte[] picture(String name) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(name.hashCode() & 0xFFFFFF);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }
}
