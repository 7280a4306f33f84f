// Stand-in wiring for the reader device (ReaderDevice) behind android.media.AudioTrack: what the
// driver writes as 16-bit PCM goes to the device, paced at 44100 frames a second. Register it with
// @Config(shadows = ShadowReaderAudioTrack.class).
package com.evvobex.stubs.reader;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowReaderAudioTrack extends ShadowAudioTrack {
	/**
	 * A whole number of stereo frames (4 bytes), and the driver uses it as a count of shorts: no
	 * command up to 512 bytes (80 shorts a byte) is a multiple of it, so none ends on a buffer edge.
	 */
	private static final int MIN_BUFFER = 4 * 1031;

	private final ReaderDevice.Track track = new ReaderDevice.Track();

	@Implementation
	protected static int native_get_min_buff_size(int sampleRateInHz, int channelConfig, int audioFormat) {
		return MIN_BUFFER;
	}

	@Implementation
	public int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
		// the device hears the buffer once it has played, as a write returns before a real device answers
		try {
			Thread.sleep(sizeInShorts * 1000L / 2 / 44100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ReaderDevice device = ReaderDevice.current();
		if (device != null) {
			device.play(track, audioData, offsetInShorts, sizeInShorts);
		}
		return sizeInShorts;
	}
}
