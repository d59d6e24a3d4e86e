package de.alrivel.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Replacement server (test code): placeholder pictures for logos, banners, article photos and
 * avatars, written as PNG by hand (no AWT). Each is a solid background with one figure in a second
 * colour: a centred disc, or diagonal stripes for wide banners.
 */
public final class Png {

	public enum Figure { DISC, STRIPES }

	private Png() {
	}

	/** Parses "#RRGGBB" (or "RRGGBB") into 0xRRGGBB; grey when unreadable. */
	public static int rgb(String hex) {
		try {
			return Integer.parseInt(hex.replace("#", ""), 16) & 0xFFFFFF;
		} catch (RuntimeException e) {
			return 0x888888;
		}
	}

	/** A w×h RGB picture (each side clamped to 1..1200). */
	public static byte[] draw(int w, int h, int bg, int fg, Figure figure) {
		w = Math.max(1, Math.min(1200, w));
		h = Math.max(1, Math.min(1200, h));
		byte[] raw = new byte[h * (1 + 3 * w)];
		double cx = w / 2.0, cy = h / 2.0, r = Math.min(w, h) * 0.36;
		int stripe = Math.max(4, h / 4);
		for (int y = 0, p = 0; y < h; y++) {
			raw[p++] = 0; // filter: none
			for (int x = 0; x < w; x++) {
				boolean on = figure == Figure.DISC
						? (x + 0.5 - cx) * (x + 0.5 - cx) + (y + 0.5 - cy) * (y + 0.5 - cy) <= r * r
						: ((x + y) / stripe) % 2 == 0;
				int c = on ? fg : bg;
				raw[p++] = (byte) (c >> 16);
				raw[p++] = (byte) (c >> 8);
				raw[p++] = (byte) c;
			}
		}
		try {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
				z.write(raw);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream i = new DataOutputStream(ihdr);
			i.writeInt(w);
			i.writeInt(h);
			i.write(new byte[] {8, 2, 0, 0, 0}); // 8 bit, RGB, deflate, no filter, no interlace
			chunk(d, "IHDR", ihdr.toByteArray());
			chunk(d, "IDAT", zipped.toByteArray());
			chunk(d, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
