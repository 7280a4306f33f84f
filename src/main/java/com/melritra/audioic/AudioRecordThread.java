/*
 * Records mono 16-bit audio from the microphone and decodes it into framed messages for a Handler.
 * run() reads buffer after buffer into handle(), which measures the samples between zero crossings
 * to rebuild bits and bytes. Each byte goes to recvCardData(), which finds a 0x65 0x56 header and
 * a two-byte length, collects the payload, checks an XOR checksum and posts RECEIVE_RESULT.
 * Decoder and framing state live in fields, so a bit, byte or frame may span several reads;
 * doStop() ends the loop, after which the recorder is stopped and released.
 */
package com.melritra.audioic;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.telrevik.common.Prof;

/**
 * 解码所录制下来的声音，并把解出的数据和校验结果通过消息发送给handler
 */
class AudioRecordThread extends Thread {
	
	/**
	 * Static, so each constructor call overwrites the rate used by every instance.
	 */
	public static int INPUTFREQ = 22050;
	private static final String TAG = null;
	private Handler handler;
	private AudioRecord mAudioRecord;
	private int recBufSize;
	private boolean isRunning = true;
	private short[] shortBuffer = null;
	private int iOffset = 0;
	private int RateDIV = 3;
	/**
	 * gheadlist holds the latest received bytes, index 0 newest, while a header is sought;
	 * mszRecvData holds a frame from its last length byte at index 0 through the payload.
	 */
	private byte[] gheadlist = new byte[5];
	private byte[] mszRecvData = new byte[0x200];
	private boolean bCardReaderType;
	private int phase3 = 0;
	private short valnow = 0;
	private boolean nowbit = true;
	/**
	 * samplecnt counts samples since the last zero crossing, capped at 50; dcbitcnt counts the
	 * bits of the byte being built and is 0 when idle.
	 */
	private int samplecnt = 0;
	private int dcbitcnt = 0;
	private short sampleval1 = 0;
	private short sampleval2 = 0;
	private short sampleval3 = 0;
	
	private int miRecvSize = 0;
	private int miCmdLen = 0;
	private boolean TestSTX = false;	

	private boolean TestWaveDirect = false;
	
	private boolean TestETX = false;
	private static boolean TestWave = false;
	private byte dcbyte = 0;
	private int HalfZero = 0;
	private int sscnt = 0;
	private int ssok = 0;
	private int tempbit = 0;
	

	public AudioRecordThread(Handler handler, int freq,boolean reader, int iOffset) {
		this.handler = handler;
		this.INPUTFREQ = freq;
		this.bCardReaderType = reader;
		this.iOffset = iOffset;
	}
	public static void setup(boolean enable) {
		TestWave = enable;
	}

	public void doStop() {
		isRunning = false;
	}

	/**
	 * 录音，并把读到的数据交给handle()解码
	 */
	@Override
	public void run() {
		
		Log.d("AudioRecordThread", "in run(), INPUTFREQ = " + INPUTFREQ);
		//getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat)
		//sampleRateInHz 采样频率
		//channelConfig 通道
		//audioFormat 采样精度
		recBufSize = AudioRecord.getMinBufferSize(INPUTFREQ,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// FREQ_NOT_SUPPORT means the recorder rejected the parameters, and AUDIORECORD_INIT_FAIL
		// means it failed to initialise. In both cases the thread ends without recording.
		if (recBufSize == AudioRecord.ERROR_BAD_VALUE) {
			handler.obtainMessage(ServerHandler.FREQ_NOT_SUPPORT).sendToTarget();
			return;
		}
		
		//构建一个AudioRecord对象mAudioRecord，MediaRecorder.AudioSource.MIC为手机麦克风
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, INPUTFREQ,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, recBufSize*2);
		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			handler.obtainMessage(ServerHandler.AUDIORECORD_INIT_FAIL).sendToTarget();
			mAudioRecord.release();
			return;
		}
		
		// The recorder buffer is twice the minimum size in bytes, which matches this buffer of
		// recBufSize 16-bit samples.
		shortBuffer = new short[recBufSize];
		//开始录音
		mAudioRecord.startRecording();
		
		// STATE_RECORD with arg1 47 is posted once recording has started.
		handler.obtainMessage(ServerHandler.STATE_RECORD, 47, -1).sendToTarget();
        //打印＂AudioRecordThread＂表示开始执行Run（）方法了
		Log.e("AudioRecordThread", "run() AudioRecordThread");
        //当标识位为true时，一直解码并且录音
		while (isRunning) {
			//将mAudioRecord里面的音频数据读到shortBuffer数组里面
			if (mAudioRecord.read(shortBuffer, 0, recBufSize) > 0) {
			//根据读取各个short数组，然后接着解析
				handle(shortBuffer);
			}
		}
		// Reached only after doStop(); the recorder is stopped and released on this thread.
		mAudioRecord.stop();
		mAudioRecord.release();
		mAudioRecord = null;
		super.run();
	}

	/**
	 * 按过零点之间的采样数解码波形，每解出一个字节交给recvCardData()
	 * 
	 * @param buffer
	 */
	public void handle(short[] buffer) {
		int length = buffer.length;
		int i;

		// The loop bound is recBufSize, not buffer.length, so any buffer passed in must hold at
		// least recBufSize samples.
		for (i = 0; i < recBufSize; i++)// 取样循环
		{
			valnow = buffer[i];
			TestWaveDirect = false;
			// A crossing is a sign change from the previous sample; a previous sample of 0 counts
			// as either sign.
			if ((valnow < 0) && (sampleval3 >= 0))
				TestWaveDirect = true;
			if ((valnow > 0) && (sampleval3 <= 0))
				TestWaveDirect = true;
			if (TestWaveDirect) {
				// Half-waves of 2 to 8 samples are valid, 5 to 8 being long and 2 to 4 short; any
				// other length clears the pending half and the byte in progress.
				if ((samplecnt >= 2) && (samplecnt <= 8)) {
					if (samplecnt > 4) // 多于4 为长波
					{
						// With HalfZero set, samplecnt was not reset after the first short half,
						// so this count covers both halves; a combined 5 to 8 samples reads as a 0
						// bit, and a byte's start bit can only begin here.
						if (HalfZero == 1) // 半个0波
						{
							HalfZero = 0;
							dcbitcnt++;
							// A 0 arriving as the tenth bit, where the stop bit belongs, drops the
							// byte.
							if (dcbitcnt > 9) {
								dcbitcnt = 0;
								samplecnt = 0;
							} else {
								// Bits enter at bit 7 and shift right, so after the start bit and
								// eight data bits dcbyte holds the data least significant bit
								// first.
								dcbyte = (byte) ((dcbyte & 0xFF) >> 1);
							}
						} else if (dcbitcnt > 0) {
							// A long half with no pending short half is a 1, counted only once a
							// byte has begun.
							dcbitcnt++;
							if (dcbitcnt < 10) {
								dcbyte = (byte) ((dcbyte & 0xFF) >> 1);
								dcbyte = (byte) (dcbyte | 0x80);
							} else {
								// A 1 as the tenth bit is the stop bit, and the finished byte is
								// handed on.
								dcbitcnt = 0;
								recvCardData(dcbyte);
							}
						}
						samplecnt = 0;
					} else // samplecnt不大于4，为半个短波
					{
						// A first short half is remembered while samplecnt keeps counting; a
						// second short half in a row clears the byte in progress.
						if (HalfZero == 0) // 第一个半波
						{
							HalfZero = 1;
						} else
						{
							HalfZero = 0;
							samplecnt = 0;
							dcbitcnt = 0;
						}
					}
				} else {
					HalfZero = 0;
					samplecnt = 0;
					dcbitcnt = 0;
				}
			}
			// The cap keeps samplecnt from growing through silence; 50 lies outside 2 to 8, so the
			// next crossing resets the decoder.
			if (samplecnt < 50)
				samplecnt++;
			sampleval1 = sampleval2;
			sampleval2 = sampleval3;
			sampleval3 = valnow;
		}

	}

	/**
	 * 解析收到的字节：先找0x65 0x56帧头和两字节长度，再收数据并校验
	 * 
	 * @param value
	 */
	private void recvCardData(byte value) {
		byte iTmp = 0;
		byte byteCheck;
		int i;
		    //TestSTX是ＳＴＸ的标记
			if (!TestSTX) {
				// Once a header is found the history stops shifting, so gheadlist[1] and
				// gheadlist[0] still hold the length bytes when the checksum is computed.
				for (i = 4; i > 0; i--) {
					gheadlist[i] = gheadlist[i - 1];
				}
				gheadlist[0] = value;
				//判断STX==0x65 0x56
				if (gheadlist[3]==0x65 && gheadlist[2]==0x56) {				
					// 获取数据长度
					miCmdLen = (gheadlist[1] & 0xff) * 256 + (gheadlist[0] & 0xff);
					// Lengths under 2 (no code and state) or of 0x200 (512) or more are ignored, so
					// the frame fits mszRecvData and an armed frame is always collected.
					if (miCmdLen >= 0x02 && miCmdLen < mszRecvData.length) {
						miRecvSize = 0; //开始解析数据
						TestSTX = true; //解析的标志
					} else {
						miCmdLen = 0;
						miRecvSize = 0;
					}
				}
			}

			// The length byte that completed the header falls through to here and is stored at
			// index 0, so the payload fills indices 1 to miCmdLen and the byte after it is the
			// checksum.
			if (TestSTX && miCmdLen >= 0x02)
			{
				if (miRecvSize < miCmdLen + 1) {
					mszRecvData[miRecvSize] = value;
					miRecvSize++;
				} else if (miRecvSize == miCmdLen + 1) {
					byteCheck = value;
					// The checksum XORs 0x33, both length bytes and every payload byte, and must
					// equal the byte received after the payload.
					iTmp ^= 0x33;
					iTmp ^= (gheadlist[1] & 0xff);
					iTmp ^= (gheadlist[0] & 0xff);
					for (i = 0; i < miCmdLen; i++) {
						iTmp ^= mszRecvData[i + 1];
					}
					if (iTmp == byteCheck) {
						byte pbySendData;
						
						// 0x65^0x56 is 0x33, and (0xA6^0xAA)^0xFF is 0xF3. For example, checksum
						// 0x33 and length 5 give 0x00^5^0xF3 = 0xF6. The result is sent as arg2 of
						// message RECEIVE_RESULT.
						pbySendData = (byte) (((byteCheck ^ 0x65 ^ 0x56)^ miCmdLen ) ^ (0xA6 ^ 0xAA) ^ 0xFF);
						//AudioRecordThread对象向ServerHandler发送消息
						Prof.stopTimer("continuousWrite() end -> AudioRecordThread sendToTarget() (firmware delay?)");
						Prof.startTimer("AudioRecordThread sendToTarget() -> ServerHandler.handleMessage()");
						Log.d("AudioRecordThread", "INPUTFREQ = " + INPUTFREQ);

						// arg1 is 15, and the object is the payload taken by ArraysUtil.subset
						// starting at index 1 of mszRecvData.
						handler.obtainMessage(ServerHandler.RECEIVE_RESULT,
								15, pbySendData,
								ArraysUtil.subset(mszRecvData, 1, miCmdLen))
								.sendToTarget();
						//初始化数据
						miCmdLen = 0;
						miRecvSize = 0;
						TestSTX = false;
					} else {
						// A checksum mismatch drops the frame without any message and returns to
						// header search.
						miCmdLen = 0;
						miRecvSize = 0;
						TestSTX = false;
					}
				}
			}
	}

	
	/**
	 * 解析一字节长度帧头的数据
	 * @param value
	 */
	private void recvCardData1(byte value) {
		// Same framing with a one-byte length: header at gheadlist[2] and gheadlist[1], length in
		// gheadlist[0], and a checksum of 0x33, the length and the payload; a length of at most
		// 255 always fits mszRecvData.
		int i;
		byte iTmp = 0;
		if (!TestSTX) {
			for (i = 3; i > 0; i--)
				gheadlist[i] = gheadlist[i - 1];
			gheadlist[0] = value;
			if (gheadlist[2]==0x65 && gheadlist[1] == 0x56) {				
				miCmdLen = gheadlist[0] & 0xff;
				mszRecvData[0] = (byte) (miCmdLen & 0xFF);
				miRecvSize = 0;
				TestSTX = true; // 解析的标志
			}
		}
		if (TestSTX && miCmdLen >= 2) {
			if (miRecvSize < miCmdLen + 1) {
				mszRecvData[miRecvSize] = value;
				miRecvSize++;
			} else if (miRecvSize == miCmdLen + 1) {
				byte byteCheck;
				byteCheck = value;
				iTmp ^= 0x33;
				iTmp ^= miCmdLen;
				for (i = 0; i < miCmdLen; i++)
					iTmp ^= mszRecvData[i + 1];
				if (iTmp == byteCheck) {
					byte pbySendData;
					pbySendData = (byte) (((byteCheck ^ 0x65 ^ 0x56) ^ miCmdLen ) ^ (0xA6 ^ 0xAA) ^ 0xFF);
					handler.obtainMessage(ServerHandler.RECEIVE_RESULT,
							15, pbySendData,
							ArraysUtil.subset(mszRecvData, 1, miCmdLen))
							.sendToTarget();
					
					miCmdLen = 0;
					miRecvSize = 0;
					TestSTX = false;
				} else {
					miCmdLen = 0;
					miRecvSize = 0;
					TestSTX = false;
				}
			}
		}
	}

}
