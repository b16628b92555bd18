/*
 * Writes a WAV file of a 440 Hz sine at 44100 Hz with the given length, channel count and bit
 * depth, for the tests. Samples are little-endian, with the same value in every channel. 8-bit
 * samples are unsigned around 128; other depths are signed. The file's path is returned for
 * loading.
 */
package sound;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Writes WAV files of a 440 Hz sine for the tests */
final class TestWavs {
	static final int RATE = 44100;

	static String write(File dir, String name, float seconds, int channels, int bits) throws IOException {
		// Truncated to whole frames: 0.6 s gives 26460.
		int frames = (int) (seconds * RATE);
		int bytesPerSample = bits / 8;
		byte[] data = new byte[frames * channels * bytesPerSample];
		int i = 0;
		for (int frame = 0; frame < frames; frame++) {
			// Scaled to full scale for the depth: 127 at 8 bits, 32767 at 16 and 8388607 at 24.
			int value = (int) (Math.sin(2 * Math.PI * 440 * frame / RATE) * ((1 << (bits - 1)) - 1));
			// 8-bit WAV data is unsigned, so it is centered on 128.
			if (bits == 8) value += 128;
			for (int channel = 0; channel < channels; channel++)
				for (int b = 0; b < bytesPerSample; b++)
					data[i++] = (byte) (value >> (8 * b));
		}
		AudioFormat.Encoding encoding = bits == 8 ? AudioFormat.Encoding.PCM_UNSIGNED : AudioFormat.Encoding.PCM_SIGNED;
		// The frame size is channels times bytes per sample, and the frame rate equals the sample
		// rate.
		AudioFormat format = new AudioFormat(encoding, RATE, bits, channels, channels * bytesPerSample, RATE, false);
		File file = new File(dir, name);
		// The stream length is given in frames, not bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames), AudioFileFormat.Type.WAVE, file);
		return file.getPath();
	}
}
