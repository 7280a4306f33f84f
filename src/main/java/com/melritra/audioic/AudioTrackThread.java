/*
 * Plays a continuous 44100 Hz stereo 16-bit stream that carries commands to the device. write()
 * encodes a command into a waveform with progress() and flags it; the run loop then plays it
 * through continuousWrite(), and between commands keeps writing an idle buffer of silence built by
 * init(). The pending buffer and the channel flag are handed over under this object's lock.
 * doStop() ends the loop, after which the track is stopped and released.
 */
package com.melritra.audioic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.telrevik.common.Prof;

/**
 * AudioTrackThread
 * encode the command and send it by audiotrack
 */
class AudioTrackThread extends Thread {
	
	private static int FREQUENCY = 44100;
	private static final String TAG = null;
	private static boolean Direct = false;	
	enum UartState {STARTBIT,SAMEBIT,NEXTBIT, STOPBIT, STARTBIT_FALL, DECODE, DECODENEW};
	/**
	 * Must stay 4, since progress() writes uartBitEnc indices 0 to 3 directly.
	 */
	private static int SAMPLESPERBIT = 4;
	
	/**
	 * Volatile because write() sets it from another thread while run() polls it without the lock.
	 */
	private volatile boolean channel = false;
	private boolean isRunning = true;
	private Handler handler;
	private AudioTrack mAudioTrack;
	private short[] generatedSndnew;
	private int playBufSize;
	private short[] orderBuffer = null;
	
	public AudioTrackThread(Handler handler, boolean direct) {
		this.handler = handler;
		SetDirect(direct);
	}

	@Override
	public void run() {
		//建立AudioTrack对象，发送命令
		init();
		mAudioTrack.play();
		// STATE_TRACK with arg1 31 is posted once playback has started.
		handler.obtainMessage(ServerHandler.STATE_TRACK,
				31, -1).sendToTarget();
		while (isRunning) {
			if (channel) {
				continuousWrite();
			}else{
			// With no command pending, the idle buffer is written; in stream mode this write
			// blocks until the track takes the data, so the loop does not spin.
			mAudioTrack.write(generatedSndnew, 0, playBufSize);
		}
		}
		mAudioTrack.stop();
		mAudioTrack.release();
		mAudioTrack = null;
		super.run();
	}

	public static void SetDirect(boolean bArg) {
		Direct = bArg;
	}

	public static boolean GetDirect() {
		return Direct;
	}

	private void init() {
		int i;

		// Only the first playBufSize entries are filled and later read, so this fixed size of
		// 50000 must exceed playBufSize.
		generatedSndnew = new short[50000];
		int level = 1;
		int d = 0;
		//getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat)
		//sampleRateInHz 采样频率
		//channelConfig 通道
		//audioFormat 采样精度
		playBufSize = AudioTrack.getMinBufferSize(FREQUENCY,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		//生成实体mAudioTrack
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, FREQUENCY,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT, playBufSize,AudioTrack.MODE_STREAM);
		
		for (i = 0; i < playBufSize; i += 2) {
			d++;
			if (d % 1 == 0) {
				level = -level;
			}
			// 空闲时输出静音
			level = 0;
			// Direct picks which channel of each left-right pair would carry the level; as level
			// is 0, both channels stay silent.
			if(Direct){
				generatedSndnew[i] = 0;
				generatedSndnew[i+1] = (short) (level * -32767);
			}else{
				generatedSndnew[i] = (short) (level * -32767);
				generatedSndnew[i+1] = 0;	
			}					
		}

	}
	
	private void continuousWrite(){
		short[] orderShorts = new short[playBufSize];
		int surplus = 0;
		// The command is taken under the lock, so one written while it plays is kept for the next round.
		short[] orderBuffer;
		synchronized (this) {
			orderBuffer = this.orderBuffer;
			this.orderBuffer = null;
			channel = false;
		}
		// Each round starts from the idle buffer, so a command tail shorter than playBufSize is
		// padded with silence.
		System.arraycopy(generatedSndnew, 0 , orderShorts , 0 , playBufSize);
		if (null != orderBuffer && orderBuffer.length != 0) {
			Prof.stopTimer("write() end -> continuousWrite() start");
			int simpleCount = orderBuffer.length;
			// For example, a 3-byte command gives 240 shorts; with playBufSize 100 that is two
			// full chunks plus 40, so the last 40 go to the front of orderShorts and average
			// becomes 3: writes of 0 to 99, 100 to 199, then the padded chunk.
			int average = simpleCount / playBufSize;
			surplus = simpleCount;
			if (simpleCount % playBufSize > 0) {
				System.arraycopy(orderBuffer, simpleCount - simpleCount % playBufSize,
						orderShorts, 0, simpleCount % playBufSize);
			}	
			if (simpleCount % playBufSize > 0) {
				average = average + 1;
			}
			for (int i = 0; i < average; i++) {
				// surplus counts the shorts not yet written; once it falls under playBufSize, only
				// the padded tail is left.
				if (surplus >= playBufSize) {
					mAudioTrack
							.write(orderBuffer, simpleCount - surplus, playBufSize);
					surplus = surplus - playBufSize;
				} else {
					mAudioTrack.write(orderShorts, 0, playBufSize);
				}
			}
			Prof.stopTimer("write() end -> continuousWrite() end");
			Prof.startTimer("continuousWrite() end -> AudioRecordThread sendToTarget() (firmware delay?)");
		}
	}

	/**
	 * A second call made before the run loop takes the buffer replaces the first command; a null
	 * order keeps any pending one but still restarts the timers.
	 */
	public synchronized void write(byte[] order) {
		if(null != order){
			//根据发出的命令做出数据包
			orderBuffer = progress(order);
			channel = true;
		}
		Prof.startTimer("write() end -> continuousWrite() start");
		Prof.startTimer("write() end -> continuousWrite() end");
	}

	public void doStop() {
		isRunning = false;
	}

	/**
	 * 把命令编码成双声道波形：每字节10位(起始位、8位数据、停止位)，每位SAMPLESPERBIT个采样
	 * @param order
	 * @return
	 */
	private short[] progress(byte[] order) {
		// Each byte becomes 10 bits (a 0 start bit, the data bits least significant first, a 1
		// stop bit), and each bit becomes SAMPLESPERBIT frames of one left and one right sample,
		// so the result holds 80 shorts per byte.
		int giSendLen = order.length;
		int s = 1;
		byte tempDiff = 0;// 数据位累加
		int enc = 0;
		int nextenc = SAMPLESPERBIT;
		byte uartbytetx = 0;
		int uartbittx = 0;
		UartState UartTxState = UartState.STARTBIT;
		byte uartlasttx = 1;// 上一位
		int txpos = 0;// 发射缓冲位置指针
		byte m;
		float[] uartBitEnc = new float[SAMPLESPERBIT];
		int inNumberFrames = order.length * 40 * 2;
		short[] soundbuffer = new short[inNumberFrames];
		int i = 0;
		while (i < inNumberFrames) {
			// After SAMPLESPERBIT frames the next bit starts, or a new byte once all 10 bits have
			// gone out.
			if (enc >= nextenc) {
				if (uartbittx >= 10) {
					UartTxState = UartState.STARTBIT;
				} else {
					UartTxState = UartState.NEXTBIT;
				}
			}
			int nexttxpos;
			// 只有开始新的一位时才重新计算波形
			boolean bNewBit = true;
			switch (UartTxState) {
			case STARTBIT:
				// txpos moves to the next byte at the end of this frame and wraps to 0 after the
				// last, so the index stays in range.
				nexttxpos = txpos + 1;
				uartbytetx = order[txpos];
				if (nexttxpos >= giSendLen) {
					nexttxpos = 0;
				}
				s++;
				uartbittx = 0;
				tempDiff = 0;
				break;
			case NEXTBIT:
				nexttxpos = txpos;
				break;
			default:
				nexttxpos = txpos;
				bNewBit = false;
				break;
			}

			// Traced through the four branches below, a previous bit of 0 gives a split run (two
			// samples at the sign opposite uartBitEnc[3], then two back at its old sign), while a
			// previous bit of 1 gives four samples at the opposite sign; with the array all 0 at
			// first, the first run is +1.
			if (bNewBit) {
				byte uartnexttx;
				if (uartbittx == 0) { // 第0位发送起始位0
					uartnexttx = 0;
				} else if (uartbittx >= 9) { // 停止位1
					uartnexttx = 1;
				} else {
					// uartbytetx is signed, and >> sign-extends, but & 0x01 keeps only the wanted
					// bit.
					uartnexttx = (byte) ((uartbytetx >> (uartbittx - 1)) & 0x01);
					tempDiff += uartnexttx;
				}
				// 根据当前位进行uartBitEnc[]调整
				if (uartnexttx == uartlasttx) { // 上一位与当前位相同
					if (uartnexttx == 0) {
						for (m = 0; m < SAMPLESPERBIT; m++) {
							if (uartBitEnc[3] == 1) {
								uartBitEnc[0] = -1;
								uartBitEnc[1] = -1;
								uartBitEnc[2] = 1;
								uartBitEnc[3] = 1;
							} else {
								uartBitEnc[0] = 1;
								uartBitEnc[1] = 1;
								uartBitEnc[2] = -1;
								uartBitEnc[3] = -1;
							}
						}
					} else {
						for (m = 0; m < SAMPLESPERBIT; m++) {
							if (uartBitEnc[3] == 1) {
								uartBitEnc[m] = -1;
							} else {
								uartBitEnc[m] = 1;
							}
						}
					}
				} else {
					if (uartnexttx == 0) {
						for (m = 0; m < SAMPLESPERBIT; m++) {
							if (uartBitEnc[3] == 1) {
								uartBitEnc[m] = -1;
							} else {
								uartBitEnc[m] = 1;
							}
						}
					} else {
						for (m = 0; m < SAMPLESPERBIT; m++) {
							if (uartBitEnc[3] == 1) {
								uartBitEnc[0] = -1;
								uartBitEnc[1] = -1;
								uartBitEnc[2] = 1;
								uartBitEnc[3] = 1;
							} else {
								uartBitEnc[0] = 1;
								uartBitEnc[1] = 1;
								uartBitEnc[2] = -1;
								uartBitEnc[3] = -1;
							}
						}
					}
				}

				uartlasttx = uartnexttx;
				uartbittx++;
				UartTxState = UartState.SAMEBIT;
				enc = 0;
				nextenc = SAMPLESPERBIT;
			}
			// Left and right carry the same level in opposite phase, and i moves by 2 per frame.
			soundbuffer[i] = (short)(32767*uartBitEnc[(enc) % SAMPLESPERBIT]);
			soundbuffer[i+1]= (short)(-32767*uartBitEnc[(enc) % SAMPLESPERBIT]);
			
			enc++;			
			i+=2;
			txpos = nexttxpos;
		}

		return soundbuffer;
	}

	/**
	 * Needs the track created by init(), so it applies only while run() is active.
	 */
	public void doSetStereoVolume(boolean bUp) {
		float fMax = AudioTrack.getMaxVolume();
		float fMin = AudioTrack.getMinVolume();

		if (bUp) {
			this.mAudioTrack.setStereoVolume(fMax, fMax);
		} else {
			this.mAudioTrack.setStereoVolume(fMin, fMin);
		}
	}
}
