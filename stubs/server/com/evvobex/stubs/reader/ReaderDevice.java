// Stand-in for the audio-jack card reader device. Under Robolectric it sits behind
// android.media.AudioTrack (ShadowReaderAudioTrack hands it what the driver plays) and
// android.media.AudioRecord (a ShadowAudioRecord source plays back its replies). It decodes the
// driver's command frames from the waveform and answers with the device's reply frames, encoded
// as the driver's AudioRecordThread expects, so the driver's own encoding, decoding and timing
// run. It holds a battery level and a card that is inserted (chip) or swiped (stripe).
// As on a phone, every recorder hears each reply and each player's signal is heard apart (a
// reader being shut down still plays and records for a second while the next one starts).
package com.evvobex.stubs.reader;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;


public final class ReaderDevice {
	/** Battery byte of a charged reader (the driver maps 0x45..0x5C to 0..100 %). */
	public static final int BATTERY_FULL = 0x5A;
	/** Battery byte the driver treats as critical (0x51 or less). */
	public static final int BATTERY_CRITICAL = 0x4E;

	private static final byte STATE_OK = (byte) 0xAA;
	private static final short LEVEL = 20000;
	private static volatile ReaderDevice current;

	private volatile int battery = BATTERY_FULL;
	private volatile ReaderCard inserted;
	private volatile ReaderCard swiped;
	private final byte[] ksn = { (byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x01 };
	private final List<String> commands = new ArrayList<String>();

	// what each of the phone's recorders has yet to read, from its first read on
	private final Map<AudioRecord, ArrayDeque<Short>> replies = new WeakHashMap<AudioRecord, ArrayDeque<Short>>();

	/** What one AudioTrack plays: the left channel of its current non-silent run. */
	static final class Track {
		private short[] playing = new short[4096];
		private int playingLength = 0;
	}

	private ReaderDevice() {
	}

	/** A fresh device with a full battery and no card; its replies feed every AudioRecord from now on. */
	public static ReaderDevice reset() {
		final ReaderDevice device = new ReaderDevice();
		current = device;
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
				return device.record(record, buffer, offset, size);
			}
		});
		return device;
	}

	static ReaderDevice current() {
		return current;
	}

	/**
	 * Plugs the reader into the headphone socket: the wired-headset state and the sticky
	 * ACTION_HEADSET_PLUG broadcast (state 1) that the reader screens wait for.
	 */
	public ReaderDevice plugIn(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setWiredHeadsetOn(true);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		return this;
	}

	public ReaderDevice battery(int level) {
		battery = level;
		return this;
	}

	public ReaderDevice insert(ReaderCard card) {
		inserted = card;
		return this;
	}

	/** The card's stripe is sent with the reply to the driver's next card poll. */
	public ReaderDevice swipe(ReaderCard card) {
		swiped = card;
		return this;
	}

	/** Command codes (two hex digits) heard so far, oldest first. */
	public synchronized List<String> commands() {
		return new ArrayList<String>(commands);
	}

	// ---- phone -> device

	/** Left channel samples of what the driver plays, interleaved stereo. */
	void play(Track track, short[] data, int offset, int size) {
		for (int i = offset; i + 1 < offset + size; i += 2) {
			short left = data[i];
			if (left != 0) {
				if (track.playingLength == track.playing.length) {
					track.playing = java.util.Arrays.copyOf(track.playing, track.playing.length * 2);
				}
				track.playing[track.playingLength++] = left;
			} else if (track.playingLength > 0) {
				heard(decodeWave(track.playing, track.playingLength));
				track.playingLength = 0;
			}
		}
	}

	/**
	 * Each bit is 4 frames; a cell whose first and third frames are equal ("whole") carries a 1
	 * for the bit before it, a split cell a 0 (the driver draws each cell from the previous bit).
	 * The last stop bit is never drawn.
	 */
	static byte[] decodeWave(short[] left, int length) {
		int cells = length / 4;
		int[] bits = new int[cells];
		for (int j = 0; j + 1 < cells; j++) {
			bits[j] = left[4 * (j + 1)] == left[4 * (j + 1) + 2] ? 1 : 0;
		}
		bits[cells - 1] = 1;
		byte[] out = new byte[cells / 10];
		for (int i = 0; i < out.length; i++) {
			int b = 0;
			for (int k = 0; k < 8; k++) {
				b |= bits[10 * i + 1 + k] << k;
			}
			out[i] = (byte) b;
		}
		return out;
	}

	private void heard(byte[] wire) {
		// FF FF FF FF 65 56 LH LL CMD [data] CHK 00 00 00
		for (int i = 0; i + 4 < wire.length; i++) {
			if (wire[i] == 0x65 && wire[i + 1] == 0x56) {
				int len = ((wire[i + 2] & 0xFF) << 8) | (wire[i + 3] & 0xFF);
				if (len == 0 || i + 4 + len > wire.length) {
					return;
				}
				command(java.util.Arrays.copyOfRange(wire, i + 4, i + 4 + len));
				return;
			}
		}
	}

	private synchronized void command(byte[] cmd) {
		int code = cmd[0] & 0xFF;
		commands.add(String.format("%02X", code));
		ReaderCard card = inserted;
		switch (code) {
		case 0x30: // activation / version
			reply(0x30, STATE_OK, "V1.0".getBytes(StandardCharsets.US_ASCII));
			break;
		case 0xBC: // sample rate
		case 0xBD:
			reply(code, STATE_OK);
			break;
		case 0x42: // battery
			reply(0x42, STATE_OK, (byte) battery);
			break;
		case 0x31: // card test
			ReaderCard stripe = swiped;
			if (stripe != null) {
				swiped = null;
				reply(0xA6, STATE_OK, ReaderCard.concat(new byte[2], stripe.stripeFields(ksn)), ksn);
			}
			reply(0x31, STATE_OK, (byte) (card != null ? 1 : 0));
			break;
		case 0x32: // power on the chip
			if (card != null) {
				reply(0x32, STATE_OK, ReaderCard.ATR);
			} else {
				reply(0x32, (byte) 0xE1);
			}
			break;
		case 0x34: // APDU
			if (card != null) {
				reply(0x34, STATE_OK, card.apdu(java.util.Arrays.copyOfRange(cmd, 1, cmd.length)));
			} else {
				reply(0x34, (byte) 0xE2);
			}
			break;
		case 0x33: // power off the chip
			reply(0x33, STATE_OK);
			break;
		default: // 4A stop and the rest: no answer
			break;
		}
	}

	// ---- device -> phone

	private void reply(int code, byte state, byte... data) {
		reply(code, state, data, new byte[0]);
	}

	private void reply(int code, byte state, byte[] data, byte[] more) {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(code);
		payload.write(state);
		payload.write(data, 0, data.length);
		payload.write(more, 0, more.length);
		byte[] p = payload.toByteArray();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x65);
		frame.write(0x56);
		frame.write(p.length >> 8);
		frame.write(p.length & 0xFF);
		frame.write(p, 0, p.length);
		byte check = 0;
		for (byte b : frame.toByteArray()) {
			check ^= b;
		}
		frame.write(check);
		sendRaw(frame.toByteArray());
	}

	/** Plays these bytes to the phone as they are, as line noise or the phone's own command heard back would. */
	public ReaderDevice sendRaw(byte... bytes) {
		short[] wave = encodeWave(bytes);
		synchronized (replies) {
			for (ArrayDeque<Short> queue : replies.values()) {
				for (short s : wave) {
					queue.add(s);
				}
			}
			replies.notifyAll();
		}
		return this;
	}

	/**
	 * Half-waves of alternating sign: a 1 is one half-wave of 6 samples, a 0 two of 3. Bytes go
	 * start 0, 8 data bits LSB first, stop 1, between idle 1s (the trailing ones give the last stop
	 * bit its closing level change).
	 */
	static short[] encodeWave(byte[] bytes) {
		List<Integer> bits = new ArrayList<Integer>();
		for (int i = 0; i < 8; i++) {
			bits.add(1);
		}
		for (byte b : bytes) {
			bits.add(0);
			for (int k = 0; k < 8; k++) {
				bits.add((b >> k) & 1);
			}
			bits.add(1);
		}
		for (int i = 0; i < 4; i++) {
			bits.add(1);
		}
		short[] wave = new short[bits.size() * 6];
		int n = 0;
		short level = LEVEL;
		for (int bit : bits) {
			int[] halves = bit == 1 ? new int[] { 6 } : new int[] { 3, 3 };
			for (int h : halves) {
				for (int i = 0; i < h; i++) {
					wave[n++] = level;
				}
				level = (short) -level;
			}
		}
		return wave;
	}

	/** Fills the whole read with this recorder's queued reply samples, then silence; waits briefly when there is nothing to send. */
	int record(AudioRecord record, short[] buffer, int offset, int size) {
		synchronized (replies) {
			ArrayDeque<Short> queue = replies.computeIfAbsent(record, r -> new ArrayDeque<Short>());
			if (queue.isEmpty()) {
				try {
					replies.wait(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			for (int i = 0; i < size; i++) {
				Short s = queue.poll();
				buffer[offset + i] = s == null ? 0 : s;
			}
		}
		return size;
	}
}
