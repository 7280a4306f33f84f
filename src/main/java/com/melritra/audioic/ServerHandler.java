package com.melritra.audioic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melritra.audioic.Messages.Instruction;
import com.melritra.audioic.Messages.Result;
import com.telrevik.common.Prof;

/**
 * The implicit super() binds this handler to the Looper of the thread that constructs it, so
 * handleMessage, decode and the Looper.myLooper().quit() calls in stopDevice and
 * handleStartFailure all run on that thread and stop its message loop.
 */
public class ServerHandler extends Handler {
    private static final String TAG = ServerHandler.class.getSimpleName();
    /**
     * Command codes placed after the length field; decode switches on the first byte of each reply
     * against the same values.
     */
    public static final byte CODE_GET_CARD_DATA = (byte) 0xA6;
    public static final byte CODE_GET_BATTERY = (byte) 0x42;
    public static final byte CODE_KEYBOARD = (byte) 0x80;

    public static final byte CODE_APDU_IC = (byte) 0x34;
    public static final byte CODE_POWERON_IC = (byte) 0x32;

    public static final byte CODE_POWEROFF_IC = (byte) 0x33;

    public static final byte CODE_GET_VERSION = (byte) 0x8B;
    public static final byte CODE_GET_VERSION1 = (byte) 0x30;

    public static final byte CODE_GET_SNR = (byte) 0x9B;
    public static final byte CODE_SET_FREQUENCY = (byte) 0xBC;
    public static final byte CODE_SET_CHANGE = (byte) 0xBD;
    public static final byte CODE_TEST_CARD = (byte) 0x31;
    public static final byte CODE_SET_KEY_KSN = (byte) 0xBE;

    public static final byte CODE_SET_LED = (byte) 0x41;

    public static final byte CODE_OUTAGE_CMD = (byte) 0x4A;

    public static final byte CODE_KAZUOSELECT = (byte) 0x35;

    //===================================================================
    public static final int RECEIVE_RESULT = 0xFF01;
    /**
     * These what values are reports to this handler rather than Instructions: STATE_RECORD and
     * STATE_TRACK mark a thread as ready, and START_FAIL, FREQ_NOT_SUPPORT and
     * AUDIORECORD_INIT_FAIL all lead to handleStartFailure. SetupThread sends START_FAIL itself
     * when every try times out.
     */
    public static final int STATE_RECORD = 0xFF02;
    public static final int STATE_TRACK = 0xFF03;
    public static final int RELEASE_BLOCK = 0xFF04;
    public static final int START_FAIL = 0xFF05;
    public static final int FREQ_NOT_SUPPORT = 0xFF06;
    public static final int AUDIORECORD_INIT_FAIL = 0xFF07;

    private AudioHandler mainHandler;
    private AudioTrackThread trackThread;
    private AudioRecordThread recordThread;
    private boolean isStart = false;
    /**
     * Ready flags, index 0 for the track thread and index 1 for the record thread; handleStart
     * does nothing until both are set.
     */
    private boolean[] threads;
    /**
     * Gate checked by every command method. It becomes true when setup ends, by a reader reply or
     * at once in special mode, and false on volume-off or in handleStartFailure.
     */
    private boolean isEnabled = false;
    /**
     * True while a SetupThread runs, so CONFIG cannot start a second one.
     */
    private boolean isBlock = false;
    /**
     * Code of the command awaiting a reply, -1 when none. RECEIVE_RESULT ignores replies while it
     * is -1, and decode drops most replies whose code differs.
     */
    private byte currentOrder = -1;
    /**
     * arg2 of the last accepted reply message; segment copies it into CardData as the checksum.
     */
    private byte iCheck = 0;
    private SetupThread setupThread;
    /**
     * Holds only the latest timeout; each sendMessage or readMessage replaces it, and a matched
     * reply shuts it down.
     */
    private OvertimeTimer timer;
    /**
     * Three zero bytes that close each frame except the setKeyKSN one.
     */
    private static final byte[] tail = new byte[]{0x00, 0x00, 0x00};

    ///////////////////////////////////////////////
    //SharedPreferences
    ////////////////////////////////////////////////
    private Context context;
    /**
     * PhoneConfig store holding IInputfreq, BDirect, IOffset, BSpecial and CardReaderType;
     * InitConfigFile reads it, and SetConfigSuccess, SetConfigSuccess1 and SetCardReadTypeArg
     * write it.
     */
    private SharedPreferences prefere = null;
    /**
     * Record sample rate in Hz. UpdateFreq may also set -1, which makes handleStartFailure stop
     * retrying, or -2, which it retries in special mode at 22050.
     */
    private int mInputfreq = 44100;
    /**
     * Loaded from BDirect and passed to each AudioTrackThread that startDevice creates; retries
     * and doConfig change the mode through AudioTrackThread.SetDirect instead.
     */
    private boolean mDirect = false;
    private int mChannel = 1;
    /**
     * True when InitConfigFile found a saved setup. Then SetupThread sends no version query, a
     * rate reply alone enables commands, and handleStartFailure reports failure without retrying.
     */
    private boolean bConfigSuccess = false;
    /**
     * True selects the layout with a two-byte length (00 01) and GET_VERSION1; false selects the
     * one-byte length and GET_VERSION.
     */
    private boolean bCardReaderType = true;
    /**
     * Set once a retry has begun: handleStart then runs setup itself instead of waiting for
     * CONFIG, and SetupThread skips its first frame.
     */
    private boolean bRebootThread = false;
    /**
     * Offset passed to each AudioRecordThread; UpdateFreq takes it from OffsetArray when it
     * returns to 44100.
     */
    private int iOffset = 0;
    private int[] OffsetArray = {1500,};
    /**
     * Position in OffsetArray, -1 until the first failure at 32000 Hz; with one entry, only one
     * offset round is tried.
     */
    private int iIndex = -1;
    /**
     * Special mode skips the SetupThread frames: the record thread's setup(true) runs and
     * RESULT_START 0 is sent with no reader reply.
     */
    private boolean bSpecial = false;

    /**
     * getMyContext must return a Context here, since the saved setup is loaded before any message
     * arrives and decides the rate and mode the threads start with.
     */
    public ServerHandler(AudioHandler handler) {
        mainHandler = handler;
        threads = new boolean[2];
        threads[0] = threads[1] = false;

        context = mainHandler.getMyContext();
        prefere = context.getSharedPreferences("PhoneConfig", Context.MODE_PRIVATE);
        InitConfigFile();

    }

    //////////////////////////////////////////////////////////////
    /////handlerMessage
    ///////////////////////////////////////////////////////////////
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case Instruction.START:
                startDevice();
                break;

            case Instruction.STOP:
                stopDevice();
                break;

            case Instruction.GET_VERSION:
                getVersion();
                break;

            case Instruction.GET_KSN:
                getKsn();
                break;

            case Instruction.CONFIG:
                // CONFIG needs both threads ready, commands not yet enabled and no setup running.
                // Volume is turned on before either branch.
                if (isStart && !isEnabled && !isBlock) {

                    trackThread.doSetStereoVolume(true);

                    // Creating a SetupThread starts it and sets isBlock; the special branch
                    // reports success without waiting for any reply.
                    if (!bSpecial) {
                        setupThread = new SetupThread();
                    } else {
                        if (recordThread != null) {
                            recordThread.setup(true);
                        }
                        isEnabled = true;
                        currentOrder = -1;
                        mainHandler.obtainMessage(Result.RESULT_START, 0, -1).sendToTarget();
                    }
                }
                break;

            // set media volume
            case Instruction.SET_VOLUME:
                // obj must be a Boolean. Switching the volume off also disables commands until
                // the CONFIG case runs again.
                if (msg.obj == null)
                    throw new IllegalArgumentException(
                            "volume == null");
                if (isStart) {
                    trackThread.doSetStereoVolume((Boolean) msg.obj);
                    if (!((Boolean) msg.obj)) {
                        isEnabled = false;
                    }
                }

                break;

            case Instruction.SET_KEY_KSN:
                // obj must be a KeyKsn; setKeyKSN ignores it unless commands are enabled.
                if (msg.obj == null)
                    throw new IllegalArgumentException(
                            "(KeyKsn) keyKsn == null");
                setKeyKSN((KeyKsn) msg.obj);
                break;

            case Instruction.GET_CARD_DATA:
                // arg1 is the timeout given to readMessage while waiting for a swipe.
                waitForSwipe(msg.arg1);
                break;

            case Instruction.POWERON_IC:
                PowerOnIC();
                break;

            case Instruction.POWEROFF_IC:
                PowerOffIC();
                break;

            case Instruction.APDU_IC:
                // Stops the receive timer of this name and starts one that decode stops only when
                // an APDU reply with state 0xAA arrives.
                Prof.stopTimer("ServerHandlerAPDU_ICMessageRecv");
                Prof.startTimer("ApduCmd() - decode() APDU response");
                ApduCmd((byte[]) msg.obj);
                break;

            case Instruction.GET_BATTERY:
                GetBattery();
                break;

            case Instruction.TEST_CARD:
                TestCard();
                break;

            case Instruction.SET_LED:
                // obj must be a Boolean: true sends state byte 1, false sends 0.
                if ((Boolean) msg.obj)
                    SetLED((byte) 1);
                else
                    SetLED((byte) 0);
                break;

            case Instruction.KEYBOARD_CMD:
                KeyboardCmd((byte[]) msg.obj);
                break;

            case Instruction.KAZUO_SELECT:
                SendKaZuoSelectCmd((byte[]) msg.obj);
                break;

            case Instruction.OUTAGE_CMD:
                outageCmd();
                break;

            case ServerHandler.RECEIVE_RESULT:
                // Only replies tagged 0x0F in arg1, after startup and while a command is pending,
                // are decoded; arg2 is stored in iCheck first so segment can read it.
                if (msg.arg1 == 0x0F && isStart && currentOrder != -1) {
                    iCheck = (byte) msg.arg2;
                    // decode forwards any result first. The timeout is cancelled and the slot
                    // freed only for a reply matching currentOrder while commands are enabled;
                    // setup replies come with isEnabled false, and decode resets currentOrder
                    // itself for those.
                    if (decode((byte[]) msg.obj) == currentOrder && isEnabled) {
                        timer.shutdown();
                        currentOrder = -1;
                    }
                }
                break;

            case ServerHandler.STATE_RECORD:
                // Each thread reports ready with its own arg1 tag, 0x2F for record and 0x1F for
                // track; reports after isStart is set are ignored.
                if (msg.arg1 == 0x2F && !isStart) {
                    threads[1] = true;
                    handleStart();
                }

                break;

            case ServerHandler.STATE_TRACK:
                if (msg.arg1 == 0x1F && !isStart) {
                    threads[0] = true;
                    handleStart();
                }
                break;

            case ServerHandler.START_FAIL:
                handleStartFailure();
                break;


            case ServerHandler.FREQ_NOT_SUPPORT:
                handleStartFailure();
                break;

            case ServerHandler.AUDIORECORD_INIT_FAIL:
                Log.d(TAG, "Error: failed to initialize AudioRecord. Calling handleStartFailure()...");
                handleStartFailure();
                break;

            default:
                DebugUtil.logDebug(TAG, "case : " + msg.what);
                break;
        }
        super.handleMessage(msg);
    }

    /////////////////////////////////////////////////
    ////////////////CMD OPERATION//////////////////////
    /////////////////////////////////////////////////
    private void handleStart() {
        // Runs the rest only once both threads are ready, and only then sets isStart.
        if (threads[0] && threads[1]) {
            if (!bRebootThread) {
                // First start: reports whether a saved setup was loaded and leaves setup to a
                // later CONFIG.
                mainHandler.obtainMessage(Result.RESULT_POWER_ON, new Boolean(bConfigSuccess)).sendToTarget();
            } else {
                // After a retry, setup starts here as in the CONFIG case; in special mode
                // SetConfigSuccess1 also saves 22050 Hz and BSpecial straight away.
                if (!bSpecial) {
                    trackThread.doSetStereoVolume(true);
                    setupThread = new SetupThread();
                } else {
                    if (recordThread != null) {
                        recordThread.setup(true);
                    }
                    SetConfigSuccess1();
                    isEnabled = true;
                    currentOrder = -1;
                    mainHandler.obtainMessage(Result.RESULT_START, 0, -1).sendToTarget();
                }
            }
            isStart = true;
        }
    }

    /**
     * Trace for an unconfigured reader at the default 44100: failures move the rate to 22050,
     * 32000, then 44100 with offset 1500, 22050 and 32000, and the next failure sets -1, ending
     * the handler, or -2 on one phone model, which gets one more try in special mode.
     */
    private void handleStartFailure() {

        // The record thread is stopped on every failure, retry or not.
        if ((recordThread != null) && recordThread.isAlive())
            recordThread.doStop();
        isEnabled = false;

        // The next rate is chosen before the branch, so a -1 from UpdateFreq selects the branch
        // that gives up.
        UpdateFreq();

        if (!bConfigSuccess && (mInputfreq != -1)) {
            try {
                // Blocks the handler thread for 2 s before the new record thread starts; an
                // interruption only shortens the wait.
                Thread.sleep(2000);
            } catch (Exception e) {
            }
            bRebootThread = true;
            isStart = false;

            //Direct is false
            AudioTrackThread.SetDirect(false);
            mChannel = 1;

            // Only the record thread is replaced, so clearing its flag makes handleStart wait for
            // the new thread's STATE_RECORD while the track thread keeps running.
            threads[1] = false;

            // A -2 from UpdateFreq arrives here with bSpecial set: the retry uses 22050 Hz and
            // offset 0.
            if (bSpecial) {
                mInputfreq = 22050;
                iOffset = 0;
            }

            recordThread = new AudioRecordThread(this, mInputfreq, bCardReaderType, iOffset);
            recordThread.start();
        } else {
            // Configured reader, or no rate left: the track thread stops too, this handler's
            // Looper ends and RESULT_START is sent with arg1 1.
            if ((trackThread != null) && trackThread.isAlive())
                trackThread.doStop();

            Looper.myLooper().quit();
            mainHandler.obtainMessage(Result.RESULT_START, 1, -1).sendToTarget();
        }
    }

    /////////////////////////////////////////////////
    /////////////Send CMD//////////////////
    /////////////////////////////////////////////////
    private void getVersion() {
        if (isStart && isEnabled) {

            // currentOrder names the reply decode will accept, and it returns to -1 on a matched
            // reply or a timeout. Each layout is answered with the code it sent.
            currentOrder = bCardReaderType ? CODE_GET_VERSION1 : CODE_GET_VERSION;
            byte[] bytes;
            // With bCardReaderType true the body is FF FF FF FF 65 56 00 01 30; verify XORs 65 56
            // 00 01 30 to 0x02, then 00 00 00 follows. The other layout drops the 00 high length
            // byte.
            if (bCardReaderType) {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x00, 0x01, CODE_GET_VERSION1};
            } else {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x01, CODE_GET_VERSION};
            }
            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);
            sendMessage(bytes);
        }
    }


    private void outageCmd() {
        // Same frame as stopDevice writes, but sent through sendMessage so reply tracking and a
        // timeout apply, and in the layout bCardReaderType selects.
        if (isStart && isEnabled) {

            currentOrder = CODE_OUTAGE_CMD;
            byte[] bytes;
            if (bCardReaderType) {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x00, 0x01, CODE_OUTAGE_CMD};
            } else {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x01, CODE_OUTAGE_CMD};
            }
            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);
            sendMessage(bytes);
        }
    }

    private void getKsn() {
        if (isStart && isEnabled) {

            // A matching reply reaches mainHandler as RESULT_GET_KSN with every byte after code
            // and state.
            currentOrder = CODE_GET_SNR;
            byte[] bytes;
            if (bCardReaderType) {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x00, 0x01, CODE_GET_SNR};
            } else {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x01, CODE_GET_SNR};
            }
            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);
            sendMessage(bytes);
        }
    }

    /**
     * Fixed trailer used by setKeyKSN in place of tail; it also ends in three zero bytes.
     */
    private static final byte[] tail1 = new byte[]{(byte) 0xEA, (byte) 0x51,
            (byte) 0xEA, (byte) 0x51, 0x01, (byte) 0x81, (byte) 0xB1, 0x61,
            0x56, 0x01, (byte) 0x8b, (byte) 0xB9, 0x61, 0x56, 0x01, (byte) 0x8b, (byte) 0xB9, 0x61, 0x56, 0x01, (byte) 0x8b, (byte) 0xB9
            , 0x00, 0x00, 0x00};

    private void setKeyKSN(KeyKsn ksn) {
        if (isStart && isEnabled) {

            // By the same count as the other frames, 0x2D = 45 covers the command byte, the two
            // 0xFF bytes and 42 bytes from getOldKey, getNewKey and getKns.
            currentOrder = CODE_SET_KEY_KSN;
            byte[] bytes;
            if (bCardReaderType) {
                // 0x2D is this frame's fixed length. This frame ends with tail1 instead of tail.
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x00, 0x2D, CODE_SET_KEY_KSN};
            } else {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x2D, CODE_SET_KEY_KSN};
            }
            bytes = ArraysUtil.concat(bytes, ksn.getOldKey());
            bytes = ArraysUtil.concat(bytes, ksn.getNewKey());
            bytes = ArraysUtil.concat(bytes, ksn.getKns());
            // The two 0xFF bytes come after the KSN, so the checksum covers them.
            bytes = ArraysUtil.concat(bytes, (byte) 0xFF);
            bytes = ArraysUtil.concat(bytes, (byte) 0xFF);
            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail1);
            sendMessage(bytes);
        }
    }

    private void PowerOnIC() {
        if (isStart && isEnabled) {
            // decode passes on the bytes after code and state on success (0xAA); on any other
            // state only the state byte.
            currentOrder = CODE_POWERON_IC;
            byte[] bytes;
            if (bCardReaderType) {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x00, 0x01, CODE_POWERON_IC};
            } else {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x01, CODE_POWERON_IC};
            }
            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);
            sendMessage(bytes);
        }
    }

    private void PowerOffIC() {
        if (isStart && isEnabled) {
            // The reply is reported by its state alone.
            currentOrder = CODE_POWEROFF_IC;
            byte[] bytes;
            if (bCardReaderType) {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x00, 0x01, CODE_POWEROFF_IC};
            } else {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x01, CODE_POWEROFF_IC};
            }
            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);
            sendMessage(bytes);
        }
    }

    private void ApduCmd(byte[] ApduBytes) {
        if (isStart && isEnabled) {

            currentOrder = CODE_APDU_IC;
            byte[] bytes = new byte[]{-1, -1, -1, -1, 0x65,
                    (byte) 0x56};

            // The length field counts the payload plus the command byte. A 300-byte payload gives
            // a high byte of 301/256 = 1 and a low byte of 301%256 = 45, so 0x01 0x2D. This
            // frame always uses the two-byte length form, whatever bCardReaderType says.
            bytes = ArraysUtil.concat(bytes, (byte) ((ApduBytes.length + 1) / 256));
            bytes = ArraysUtil.concat(bytes, (byte) ((ApduBytes.length + 1) % 256));
            bytes = ArraysUtil.concat(bytes, CODE_APDU_IC);
            bytes = ArraysUtil.concat(bytes, ApduBytes);

            // The checksum covers both length bytes, the command and the whole payload, since
            // verify starts at 0x65.
            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);
            sendMessage(bytes);
        }
    }

    /**
     * Same framing as ApduCmd with CODE_KEYBOARD; a 4-byte payload gives length bytes 00 05. A
     * reply with state 0xAA returns its payload, any other only the state.
     */
    private void KeyboardCmd(byte[] KeyboardBytes) {
        if (isStart && isEnabled) {

            currentOrder = CODE_KEYBOARD;
            byte[] bytes = new byte[]{-1, -1, -1, -1, 0x65,
                    (byte) 0x56};

            bytes = ArraysUtil.concat(bytes, (byte) ((KeyboardBytes.length + 1) / 256));
            bytes = ArraysUtil.concat(bytes, (byte) ((KeyboardBytes.length + 1) % 256));
            bytes = ArraysUtil.concat(bytes, CODE_KEYBOARD);
            bytes = ArraysUtil.concat(bytes, KeyboardBytes);

            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);
            sendMessage(bytes);
        }
    }

    /**
     * Same framing as ApduCmd. decode returns the reply payload only when the state is 0xAA and
     * bytes follow it; otherwise just the state byte.
     */
    private void SendKaZuoSelectCmd(byte[] SelBytes) {
        if (isStart && isEnabled) {

            currentOrder = CODE_KAZUOSELECT;
            byte[] bytes = new byte[]{-1, -1, -1, -1, 0x65,
                    (byte) 0x56};

            bytes = ArraysUtil.concat(bytes, (byte) ((SelBytes.length + 1) / 256));
            bytes = ArraysUtil.concat(bytes, (byte) ((SelBytes.length + 1) % 256));
            bytes = ArraysUtil.concat(bytes, CODE_KAZUOSELECT);
            bytes = ArraysUtil.concat(bytes, SelBytes);

            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);
            sendMessage(bytes);
        }
    }

    private void GetBattery() {
        // In the two-byte layout verify XORs 65 56 00 01 42: 0x65^0x56 = 0x33, ^0x00 = 0x33, ^0x01
        // = 0x32, ^0x42 = 0x70, so the frame ends 42 70 00 00 00.
        if (isStart && isEnabled) {

            currentOrder = CODE_GET_BATTERY;
            byte[] bytes;

            if (bCardReaderType) {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x00, 0x01, CODE_GET_BATTERY};
            } else {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x01, CODE_GET_BATTERY};
            }
            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);
            sendMessage(bytes);
        }
    }

    private void TestCard() {
        // A matching reply is forwarded as RESULT_TEST_CARD with the bytes after code and state.
        if (isStart && isEnabled) {


            currentOrder = CODE_TEST_CARD;
            byte[] bytes;
            if (bCardReaderType) {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x00, 0x01, CODE_TEST_CARD};
            } else {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x01, CODE_TEST_CARD};
            }
            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);
            sendMessage(bytes);
        }
    }

    private void SetLED(byte b) {
        // Length 2 counts the command byte and the state byte b appended after it.
        if (isStart && isEnabled) {

            currentOrder = CODE_SET_LED;
            byte[] bytes = null;
            if (bCardReaderType) {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x00, 0x02, CODE_SET_LED};
            } else {
                bytes = new byte[]{-1, -1, -1, -1, 0x65,
                        (byte) 0x56, 0x02, CODE_SET_LED};
            }

            bytes = ArraysUtil.concat(bytes, b);
            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);
            sendMessage(bytes);
        }
    }

    private void startDevice() {
        // Ignored once isStart is set. The threads start with the saved or default direct mode,
        // rate and offset; isStart waits for both ready reports.
        if (!isStart) {
            //AudioTrack
            trackThread = new AudioTrackThread(this, mDirect);


            recordThread = new AudioRecordThread(this, mInputfreq, bCardReaderType, iOffset);

            trackThread.start();
            recordThread.start();
        }
    }

    private void stopDevice() {
        if (isStart) {
            // The outage frame is written straight to the track thread in the two-byte layout,
            // with no timeout and no currentOrder.
            byte[] bytes = new byte[]{-1, -1, -1, -1, 0x65,
                    (byte) 0x56, 0x00, 0x01, CODE_OUTAGE_CMD};
            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);
            trackThread.write(bytes);
            long lCur = System.currentTimeMillis();
            // Busy-waits about 1 s on the handler thread so the frame can play before the threads
            // stop; no other message is handled meanwhile.
            while (System.currentTimeMillis() - lCur < 1000) {
            }
            if ((trackThread != null) && trackThread.isAlive())
                trackThread.doStop();

            if ((recordThread != null) && recordThread.isAlive())
                recordThread.doStop();

            mainHandler.obtainMessage(Result.RESULT_STOP).sendToTarget();
            // Ends the Looper this handler runs on, so later messages to it are not handled.
            Looper.myLooper().quit();

        }
    }

    private void waitForSwipe(int time) {
        if (isStart && isEnabled) {

            // currentOrder holds CODE_GET_CARD_DATA (0xA6), the code decode expects in the reply,
            // while the frame carries 0x46 in the two-byte layout.
            currentOrder = CODE_GET_CARD_DATA;
            byte[] bytes = new byte[]{-1, -1, -1, -1, 0x65,
                    (byte) 0x56, 0x00, 0x01, 0x46};

            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);

            // Written directly rather than through sendMessage, so the only timer is the one
            // readMessage builds from the caller's time.
            trackThread.write(bytes);
            readMessage(time);
        }
    }


    /**
     * Starts itself from the constructor and sets isBlock, so CONFIG cannot start a second one
     * while it runs. It sends the sample-rate command and then, for an unconfigured reader, a
     * version query. Replies handled in decode call doBreak to end each wait loop early.
     */
    private class SetupThread extends Thread {
        /**
         * Cleared by doBreak on the handler thread; volatile so the busy-wait loops in run see the
         * change.
         */
        private volatile boolean isRunning = true;
        private byte[] bytes;
        /**
         * Version query sent after the rate is acknowledged; stays null when bConfigSuccess is
         * true.
         */
        private byte[] ver_bytes = null;
        /**
         * Always the two-byte-layout GET_VERSION1 frame, sent once before setup unless this is a
         * retry.
         */
        private byte[] activate_bytes;

        public SetupThread() {
            isBlock = true;
            activate_bytes = new byte[]{-1, -1, -1, -1, 0x65,
                    (byte) 0x56, 0x00, 0x01, CODE_GET_VERSION1};

            // The rate frame's last byte is chosen by mInputfreq and the layout.
            if (mInputfreq == 22050) {
                if (bCardReaderType) {
                    bytes = new byte[]{-1, -1, -1, -1, 0x65,
                            (byte) 0x56, 0x00, 0x02, CODE_SET_FREQUENCY, (byte) 0xDB};

                    if (!bConfigSuccess)
                        ver_bytes = new byte[]{-1, -1, -1, -1, 0x65,
                                (byte) 0x56, 0x00, 0x01, CODE_GET_VERSION1};
                } else {
                    bytes = new byte[]{-1, -1, -1, -1, 0x65,
                            (byte) 0x56, 0x02, CODE_SET_FREQUENCY, (byte) 0x6A};
                    if (!bConfigSuccess)
                        ver_bytes = new byte[]{-1, -1, -1, -1, 0x65,
                                (byte) 0x56, 0x01, CODE_GET_VERSION};
                }
            } else if (mInputfreq == 44100) {
                if (bCardReaderType) {
                    bytes = new byte[]{-1, -1, -1, -1, 0x65,
                            (byte) 0x56, 0x00, 0x02, CODE_SET_FREQUENCY, (byte) 0xEE};
                    if (!bConfigSuccess)
                        ver_bytes = new byte[]{-1, -1, -1, -1, 0x65,
                                (byte) 0x56, 0x00, 0x01, CODE_GET_VERSION1};
                } else {
                    bytes = new byte[]{-1, -1, -1, -1, 0x65,
                            (byte) 0x56, 0x02, CODE_SET_FREQUENCY, (byte) 0x6A};

                    if (!bConfigSuccess)
                        ver_bytes = new byte[]{-1, -1, -1, -1, 0x65,
                                (byte) 0x56, 0x01, CODE_GET_VERSION};
                }
            } else if (mInputfreq == 32000) {
                if (bCardReaderType) {
                    bytes = new byte[]{-1, -1, -1, -1, 0x65,
                            (byte) 0x56, 0x00, 0x02, CODE_SET_FREQUENCY, (byte) 0xE7};

                    if (!bConfigSuccess)
                        ver_bytes = new byte[]{-1, -1, -1, -1, 0x65,
                                (byte) 0x56, 0x00, 0x01, CODE_GET_VERSION1};
                } else {
                    bytes = new byte[]{-1, -1, -1, -1, 0x65,
                            (byte) 0x56, 0x02, CODE_SET_FREQUENCY, (byte) 0xE7};

                    if (!bConfigSuccess)
                        ver_bytes = new byte[]{-1, -1, -1, -1, 0x65,
                                (byte) 0x56, 0x01, CODE_GET_VERSION};
                }
            }
            // Checksums and trailers are added after the layout choice, since verify must see the
            // whole body.
            activate_bytes = ArraysUtil.concat(activate_bytes, verify(activate_bytes));
            activate_bytes = ArraysUtil.concat(activate_bytes, tail);
            bytes = ArraysUtil.concat(bytes, verify(bytes));
            bytes = ArraysUtil.concat(bytes, tail);

            if (ver_bytes != null) {
                ver_bytes = ArraysUtil.concat(ver_bytes, verify(ver_bytes));
                ver_bytes = ArraysUtil.concat(ver_bytes, tail);
            }

            Log.e(TAG, "INPUTFREQ = " + AudioRecordThread.INPUTFREQ);
            // Starting from the constructor makes creating the object enough to begin setup; the
            // frames are built first so run sees them.
            this.start();
        }

        /**
         * Called by decode when a rate or version reply arrives; clearing isRunning ends the
         * current wait loop and makes it return true.
         */
        public void doBreak() {
            isRunning = false;
            isBlock = false;
        }

        @Override
        public void run() {
            super.run();

            // A first start sends the GET_VERSION1 frame once before the rate frames; a retry
            // skips it.
            if (!bRebootThread) {
                trackThread.write(activate_bytes);
            }

            // A configured reader needs only the rate reply, which decode turns into RESULT_START.
            if (bConfigSuccess) {
                if (doConfig1())
                    return;
            } else {
                // An unconfigured reader that acknowledged the rate also gets a version query; its
                // reply, handled in decode, saves the setup and enables commands.
                if (doConfig()) {
                    if (ver_bytes == null)
                        return;
                    // doBreak cleared both flags; they are set again so the version loop waits for
                    // its own reply.
                    isRunning = true;
                    isBlock = true;
                    if (doConfig_ver())
                        return;
                }
            }

            // Every try timed out: START_FAIL sends the handler into handleStartFailure, which
            // picks the next rate.
            obtainMessage(START_FAIL).sendToTarget();
            isBlock = false;
        }

        /**
         * Up to three tries 1 s apart, about 3 s in all; true means doBreak ended a wait.
         */
        private boolean doConfig1() {
            int count = 0;
            while (count < 3) {
                if (!isRunning)
                    return true;
                currentOrder = CODE_SET_FREQUENCY;
                trackThread.write(bytes);
                count++;
                long lCur = System.currentTimeMillis();
                while (isRunning && (System.currentTimeMillis() - lCur < 1000)) {
                }
                if (!isRunning)
                    return true;
            }
            return false;
        }


        /**
         * Up to six tries; from count 3 on AudioTrackThread is switched to direct mode, so tries 1
         * to 3 use the current mode and 4 to 6 direct. SetConfigSuccess later saves whichever mode
         * is in force.
         */
        private boolean doConfig() {
            int count = 0;
            while (count < 6) {
                if (!isRunning)
                    return true;
                if (count > 2) {
                    AudioTrackThread.SetDirect(true);
                }

                currentOrder = CODE_SET_FREQUENCY;
                trackThread.write(bytes);
                count++;
                long lCur = System.currentTimeMillis();
                while (isRunning && System.currentTimeMillis() - lCur < 1000) {
                }
                if (!isRunning)
                    return true;
            }
            return false;
        }

        /**
         * Up to three version queries, each setting currentOrder to the code its layout's reply
         * uses.
         */
        private boolean doConfig_ver() {
            int count = 0;
            while (count < 3) {
                if (!isRunning)
                    return true;
                currentOrder = bCardReaderType ? CODE_GET_VERSION1 : CODE_GET_VERSION;
                trackThread.write(ver_bytes);
                count++;
                long lCur = System.currentTimeMillis();
                while (isRunning && (System.currentTimeMillis() - lCur < 1000)) {
                }
                if (!isRunning)
                    return true;
            }
            return false;
        }

    }

    /**
     * Given to each OvertimeTimer; when run it sends mainHandler a message with what 0 and arg1 -1
     * and clears currentOrder, so a later reply is ignored by RECEIVE_RESULT.
     */
    class OvertimeRunnable implements Runnable {
        public void run() {
            mainHandler.obtainMessage(0, -1, -1).sendToTarget();
            currentOrder = -1;
        }

    }

    /**
     * Each tracked command goes through here: the frame is written, then a new OvertimeTimer
     * created with 0 replaces the previous one.
     */
    private synchronized void sendMessage(byte[] bytes) {
        trackThread.write(bytes);
        timer = new OvertimeTimer(new OvertimeRunnable(), 0);
    }

    /**
     * Only starts a timer with the caller's time; the frame must already be written.
     */
    private synchronized void readMessage(int time) {
        timer = new OvertimeTimer(new OvertimeRunnable(), time);
    }

    /**
     * Reads code and state from the first two bytes and treats the rest (len = length - 2) as
     * payload, so a reply needs at least two bytes. Returns the code so RECEIVE_RESULT can compare
     * it with currentOrder.
     */
    private byte decode(byte[] bytes) {
        byte code = bytes[0];
        byte state = bytes[1];
        int len = bytes.length - 2;

        switch (code) {
            // Card data is not checked against currentOrder. States 0xAA, 0xA1 and 0xA2 with more
            // than two payload bytes go to segment; any other reply is reported with its state and
            // no data.
            case CODE_GET_CARD_DATA:
                if (state == (byte) 0xAA || state == (byte) 0xA1 || state == (byte) 0xA2) {
                    if (len > 2) {
                        // The two-byte layout starts the card block one byte later, at index 4
                        // rather than 3, and takes one byte less.
                        if (bCardReaderType) {
                            mainHandler
                                    .obtainMessage(
                                            Result.RESULT_GET_CARD_DATA,
                                            state & 0xFF,
                                            -1,
                                            segment(ArraysUtil.subset(bytes, 4, len - 2)))
                                    .sendToTarget();
                        } else {
                            mainHandler
                                    .obtainMessage(
                                            Result.RESULT_GET_CARD_DATA,
                                            state & 0xFF,
                                            -1,
                                            segment(ArraysUtil.subset(bytes, 3, len - 1)))
                                    .sendToTarget();
                        }
                    } else
                        mainHandler.obtainMessage(
                                Result.RESULT_GET_CARD_DATA, state & 0xFF, -1, null)
                                .sendToTarget();
                } else
                    mainHandler.obtainMessage(Result.RESULT_GET_CARD_DATA, state & 0xFF, -1, null)
                            .sendToTarget();

                break;

            case CODE_GET_SNR:
                if (currentOrder == CODE_GET_SNR)
                    mainHandler.obtainMessage(Result.RESULT_GET_KSN, state & 0xFF, -1,
                            ArraysUtil.subset(bytes, 2, len)).sendToTarget();
                break;

            case CODE_SET_FREQUENCY:
            case CODE_SET_CHANGE:
                // Rate replies count only while setup is waiting for one.
                if (currentOrder != CODE_SET_FREQUENCY && currentOrder != CODE_SET_CHANGE) {
                    break;
                }
                // -86 is 0xAA as a signed byte, the success state throughout decode.
                if (state == -86) {
                    if (setupThread != null && setupThread.isAlive()) {
                        setupThread.doBreak();
                        // A configured reader is enabled here; otherwise SetupThread goes on to
                        // the version query.
                        if (bConfigSuccess) {
                            isEnabled = true;
                            currentOrder = -1;
                            mainHandler.obtainMessage(Result.RESULT_START, 0, -1)
                                    .sendToTarget();
                        }
                    }
                } else
                    DebugUtil.logError(TAG, "CODE_SET_FREQUENCY : state = "
                            + Integer.toHexString(state & 0xFF));
                break;

            case CODE_TEST_CARD:
                if (currentOrder == CODE_TEST_CARD) {
                    mainHandler.obtainMessage(Result.RESULT_TEST_CARD, state & 0xFF, -1,
                            ArraysUtil.subset(bytes, 2, len)).sendToTarget();
                }
                break;
            case CODE_SET_KEY_KSN:
                if (currentOrder == CODE_SET_KEY_KSN) {
                    mainHandler.obtainMessage(Result.RESULT_SET_KEY_KSN, state & 0xFF, -1)
                            .sendToTarget();
                }
                break;

            case CODE_POWERON_IC:
                if (currentOrder == CODE_POWERON_IC) {
                    if (state == -86) {
                        mainHandler.obtainMessage(Result.RESULT_POWERON_IC, state & 0xFF, -1, ArraysUtil.subset(bytes, 2, len)).sendToTarget();
                    } else {
                        mainHandler.obtainMessage(Result.RESULT_POWERON_IC, state & 0xFF, -1,
                                ArraysUtil.subset(bytes, 1, 1)).sendToTarget();
                    }
                }
                break;

            case CODE_APDU_IC:
                if (currentOrder == CODE_APDU_IC) {
                    if (state == -86) {
                        Prof.stopTimer("ApduCmd() - decode() APDU response");
                        mainHandler.obtainMessage(Result.RESULT_APDU_IC, state & 0xFF, -1, ArraysUtil.subset(bytes, 2, len)).sendToTarget();
                    } else
                        mainHandler.obtainMessage(Result.RESULT_APDU_IC, state & 0xFF, -1,
                                ArraysUtil.subset(bytes, 1, 1)).sendToTarget();
                }
                break;

            case CODE_POWEROFF_IC:
                if (currentOrder == CODE_POWEROFF_IC) {
                    mainHandler.obtainMessage(Result.RESULT_POWEROFF_IC, state & 0xFF, -1)
                            .sendToTarget();
                }
                break;

            case CODE_KEYBOARD:
                if (currentOrder == CODE_KEYBOARD) {
                    if (state == -86) {
                        mainHandler.obtainMessage(Result.RESULT_KEYBOARD_CMD, state & 0xFF, -1, ArraysUtil.subset(bytes, 2, len)).sendToTarget();
                    } else
                        mainHandler.obtainMessage(Result.RESULT_KEYBOARD_CMD, state & 0xFF, -1,
                                ArraysUtil.subset(bytes, 1, 1)).sendToTarget();
                }
                break;

            case CODE_KAZUOSELECT:
                if (currentOrder == CODE_KAZUOSELECT) {
                    if (state == -86) {
                        if (len > 0)
                            mainHandler.obtainMessage(Result.RESULT_KAZUO_SELECT, state & 0xFF, -1, ArraysUtil.subset(bytes, 2, len)).sendToTarget();
                        else
                            mainHandler.obtainMessage(Result.RESULT_KAZUO_SELECT, state & 0xFF, -1,
                                    ArraysUtil.subset(bytes, 1, 1)).sendToTarget();
                    } else
                        mainHandler.obtainMessage(Result.RESULT_KAZUO_SELECT, state & 0xFF, -1,
                                ArraysUtil.subset(bytes, 1, 1)).sendToTarget();
                }
                break;

            case CODE_GET_BATTERY:
                if (currentOrder == CODE_GET_BATTERY) {
                    mainHandler.obtainMessage(Result.RESULT_GET_BATTERY, state & 0xFF, -1, ArraysUtil.subset(bytes, 2, len)).sendToTarget();
                }
                break;
            case CODE_SET_LED:
                if (currentOrder == CODE_SET_LED)
                    mainHandler.obtainMessage(Result.RESULT_SET_LED, state & 0xFF, -1).sendToTarget();
                break;

            case CODE_GET_VERSION:
                if (currentOrder != CODE_GET_VERSION)
                    break;
                // During setup the version reply saves rate, direct mode and offset, enables
                // commands and sends RESULT_START 0; outside setup it is just forwarded.
                if (setupThread != null && setupThread.isAlive()) {
                    // the reader answered during setup: stop the setup loop
                    setupThread.doBreak();
                    SetConfigSuccess();
                    isEnabled = true;
                    currentOrder = -1;
                    mainHandler.obtainMessage(Result.RESULT_START, 0, -1).sendToTarget();
                } else {
                    mainHandler.obtainMessage(Result.RESULT_GET_VERSION, state & 0xFF, -1, ArraysUtil.subset(bytes, 2, len)).sendToTarget();
                }
                break;

            case CODE_GET_VERSION1:
                if (currentOrder != CODE_GET_VERSION1)
                    break;
                if (setupThread != null && setupThread.isAlive()) {
                    // the reader answered during setup: stop the setup loop
                    setupThread.doBreak();
                    SetConfigSuccess();
                    isEnabled = true;
                    currentOrder = -1;
                    mainHandler.obtainMessage(Result.RESULT_START, 0, -1).sendToTarget();
                } else {
                    mainHandler.obtainMessage(Result.RESULT_GET_VERSION, state & 0xFF, -1, ArraysUtil.subset(bytes, 2, len)).sendToTarget();
                }
                break;
        }
        // The code is returned even when the reply was ignored, so RECEIVE_RESULT does its own
        // match.
        return code;
    }

    /**
     * XORs each byte from the first 0x65 to the end, skipping the 0xFF preamble, and keeps the low
     * 8 bits; an array without 0x65 gives 0.
     */
    private byte verify(byte[] bytes) {
        int ucChecksum = 0x0;
        boolean bFlag = false;
        for (int i = 0; i < bytes.length; i++) {
            if (bFlag || bytes[i] == 0x65) {
                bFlag = true;
                ucChecksum ^= bytes[i] & 0xFF;
            }
        }
        return (byte) ucChecksum;
    }

    private CardData segment(byte[] bytes) {
        CardData cardData = new CardData();
        int count = 0;
        // The last 53 bytes are fixed fields, 6 + 4 + 26 + 4 + 3 + 10, and everything before them
        // is encrypted data. An 80-byte block gives 27 bytes of it and fields starting at 27, 33,
        // 37, 63, 67 and 70. The block must hold at least 53 bytes.
        byte[] encrypt_data = ArraysUtil.subset(bytes, count, bytes.length - 53);
        count += bytes.length - 53;
        cardData.setEncryptData(encrypt_data);

        byte[] f_card_number = ArraysUtil.subset(bytes, count, 6);
        count += 6;
        // new String decodes with the platform default charset.
        cardData.setfCardnumber(new String(f_card_number));

        byte[] l_4_pan = ArraysUtil.subset(bytes, count, 4);
        count += 4;
        cardData.setL4pan(new String(l_4_pan));

        byte[] name = ArraysUtil.subset(bytes, count, 26);
        count += 26;
        cardData.setName(new String(name));

        byte[] expiry_date = ArraysUtil.subset(bytes, count, 4);
        count += 4;
        cardData.setExpiryDate(new String(expiry_date));

        byte[] service_ccode = ArraysUtil.subset(bytes, count, 3);
        count += 3;
        cardData.setServiceCcode(new String(service_ccode));

        byte[] ksn = ArraysUtil.subset(bytes, count, 10);
        count += 10;
        cardData.setKsn(ksn);

        cardData.setCheckSum(new byte[]{iCheck});

        return cardData;
    }


    private void InitConfigFile() {
        // First run: only the default rate is stored, so the reader counts as unconfigured.
        if (!prefere.contains("IInputfreq")) {
            //set configFile
            SharedPreferences.Editor editor = prefere.edit();
            editor.putInt("IInputfreq", 44100); // value to store
            editor.commit();
            mInputfreq = 44100;
        } else {
            if (!prefere.contains("BSpecial")) {
                // BDirect is written only by SetConfigSuccess, so its presence marks a completed
                // setup whose rate, mode and offset are restored.
                if (prefere.contains("BDirect")) {
                    bConfigSuccess = true;
                    mInputfreq = prefere.getInt("IInputfreq", 44100);
                    System.out.println("arg value:" + mInputfreq);
                    mDirect = prefere.getBoolean("BDirect", false);
                    iOffset = prefere.getInt("IOffset", 0);
                } else
                    mInputfreq = prefere.getInt("IInputfreq", 44100);
            } else {
                // BSpecial is written only by SetConfigSuccess1, so special mode is restored with
                // its saved rate.
                bConfigSuccess = true;
                mInputfreq = prefere.getInt("IInputfreq", 44100);
                bSpecial = true;
            }
        }
    }

    //22050
    //32000
    //44100
    private void UpdateFreq() {
        // Cycle 44100 → 22050 → 32000; at 32000 the next OffsetArray entry returns to 44100 with
        // that offset, and once the entries are used up the rate becomes -1, or -2 with bSpecial
        // on the model GetPhoneModel checks. Other values are left unchanged.
        switch (mInputfreq) {
            case 22050:
                mInputfreq = 32000;
                break;
            case 32000:
                iIndex++;
                if (iIndex < OffsetArray.length) {
                    mInputfreq = 44100;
                    iOffset = OffsetArray[iIndex];
                } else {
                    if (GetPhoneModel().equals("SCH-I545")) {
                        bSpecial = true;
                        mInputfreq = -2;
                    } else
                        mInputfreq = -1;
                }
                break;
            case 44100:
                mInputfreq = 22050;
                break;
        }
    }

    /**
     * Writing BDirect makes the next InitConfigFile treat the reader as configured and restore
     * this rate, mode and offset.
     */
    private void SetConfigSuccess() {
        //set configFile
        SharedPreferences.Editor editor = prefere.edit();
        editor.putInt("IInputfreq", mInputfreq);
        editor.putBoolean("BDirect", AudioTrackThread.GetDirect());
        editor.putInt("IOffset", iOffset);
        editor.commit();
    }

    private String GetPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Forces 22050 Hz and stores BSpecial, so the next InitConfigFile starts in special mode at
     * that rate.
     */
    private void SetConfigSuccess1() {
        mInputfreq = 22050;

        //set configFile
        SharedPreferences.Editor editor = prefere.edit();
        editor.putInt("IInputfreq", mInputfreq);
        editor.putBoolean("BSpecial", true);
        editor.commit();
    }

    /**
     * bValue[0] says whether bValue[1] is an explicit reader type. An explicit type that differs
     * from the stored one clears all saved setup and restarts from 22050 Hz unconfigured; with no
     * explicit type the stored one is used, or true is stored if none exists.
     */
    private void SetCardReadTypeArg(Boolean[] bValue) {
        if (bValue[0]) {
            bCardReaderType = bValue[1];

            if (!prefere.contains("CardReaderType")) {
                SharedPreferences.Editor editor = prefere.edit();
                editor.putBoolean("CardReaderType", bCardReaderType);
                editor.commit();
            } else {
                boolean bSrc = prefere.getBoolean("CardReaderType", true);
                if (bSrc != bCardReaderType) {
                    //Reset configFile
                    SharedPreferences.Editor editor = prefere.edit();
                    editor.clear();
                    editor.commit();
                    bSpecial = false;
                    bConfigSuccess = false;
                    mInputfreq = 22050;

                    editor.putInt("IInputfreq", mInputfreq); // value to store
                    editor.putBoolean("CardReaderType", bCardReaderType);
                    editor.commit();
                }
            }
        } else if (!prefere.contains("CardReaderType")) {
            bCardReaderType = true;

            SharedPreferences.Editor editor = prefere.edit();
            editor.putBoolean("CardReaderType", bCardReaderType);
            editor.commit();
        } else
            bCardReaderType = prefere.getBoolean("CardReaderType", true);
    }

    private void TestData() {
        mInputfreq = 22050;
        mDirect = false;
        mChannel = 1;
        iOffset = 0;

    }
}
