/*
 * Reassembles a received byte stream into frames that start with 0x50 0x49 and carry a
 * little-endian body length at bytes 8–9, then routes each batch of frames to waiters and
 * counters. getDataReceived appends input to _listBuf, splitFrames and extractFrame cut out
 * complete frames, and dispatchFrames wakes registered ResReadInfo waiters, gathers tracer text
 * and counts acknowledgement frames before the optional RxDataListener sees the batch. A caller
 * registers a ResReadInfo through addRRI before sending with the subclass's write and then waits
 * on that object, as write_tracer does. _listRRI is guarded by this object's monitor and
 * _listFrameTrx by its own.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public abstract class DevObj {
    /**
     * Received bytes not yet cut into a frame; a partial frame stays here until later input
     * completes it.
     */
    protected List<Byte> _listBuf = new ArrayList<>();
    /**
     * Pending response waiters; every add and every removal happens while holding this object's
     * monitor.
     */
    protected List<ResReadInfo> _listRRI = new ArrayList<>();
    protected boolean _isCountMoreFrame = false;
    /**
     * Counts frames passing the OTA-ack test in dispatchFrames, and only while _isCountMoreFrame
     * is true.
     */
    protected int _moreFrameCount = 0;
    protected boolean _isLogTxRx = true;
    protected int _id = 0;
    short seqNo = 0;

    /**
     * Frames whose byte 3 is matched against received byte 11 (low 7 bits); a matching entry is
     * removed on receipt, so access is synchronized on this list.
     */
    protected final List<byte[]> _listFrameTrx = new ArrayList<>();

    private String logTag = "AW_OTA";
    protected RxDataListener _rxDataListener = null;

    /**
     * While tracerActive is true, dispatchFrames appends text from tracer frames to tracerBuffer;
     * both are set and cleared by write_tracer_res.
     */
    private boolean tracerActive = false;
    private StringBuilder tracerBuffer = null;


    /**
     * Receives each non-empty batch after dispatchFrames has run; an exception thrown here is
     * printed and swallowed, so getDataReceived still returns the batch.
     */
    public interface RxDataListener {
        void ondRxDataReceived(List<byte[]> list);
    }

    public void setRxDataListener(RxDataListener rxDataListener) {
        _rxDataListener = rxDataListener;
    }

    /**
     * Transport send implemented by the subclass; tag is only a label for the call.
     */
    public abstract void write(byte[] buff, String tag) throws Exception;

    /**
     * Builds a waiter whose match_seq positions pair one-to-one with match_data bytes: header at
     * 0–2, idx at 10 and 0x80|flag at 11, so flag 0x02 gives 0x82 (only the low 8 bits of flag
     * reach the byte).
     */
    public ResReadInfo addRRI(byte idx, short flag) {
        ResReadInfo rri = new ResReadInfo();
        rri.match_seq = new int[]{0, 1, 2, 10, 11};
        rri.match_data = new byte[]{0x50, 0x49, 0x01, idx, (byte) (0x80 | flag)};
        synchronized (this) {
            _listRRI.add(rri);
        }
        return rri;
    }

    /**
     * Same as the two-argument form but without the byte-11 check, so any frame with this idx at
     * byte 10 is a candidate.
     */
    public ResReadInfo addRRI(byte idx) {
        ResReadInfo rri = new ResReadInfo();
        rri.match_seq = new int[]{0, 1, 2, 10};
        rri.match_data = new byte[]{0x50, 0x49, 0x01, idx};
        synchronized (this) {
            _listRRI.add(rri);
        }
        return rri;
    }

    public void addRRI(ResReadInfo rri) {
        synchronized (this) {
            _listRRI.add(rri);
        }
    }

    /**
     * The shortcuts below only fix the byte-10 index passed to addRRI(byte).
     */
    public ResReadInfo addRRI_OTA() {
        return addRRI((byte) 0x06);
    }

    public ResReadInfo addRRI_MMI() {
        return addRRI((byte) 0x07);
    }

    public ResReadInfo addRRI_DSP() {
        return addRRI((byte) 0x04);
    }


    public ResReadInfo addRRI_HA() {
        return addRRI((byte) 0x0B);
    }

    /**
     * Appends buf to _listBuf and returns every frame that is now complete, which may be an empty
     * list when the data ends mid-frame; leftover bytes wait for the next call.
     */
    public List<byte[]> getDataReceived(byte[] buf) {
        if (_isLogTxRx) {
            System.out.println(logTag + "[" + _id + "][RW]" + Utils.toHexString(buf, -1));
        }
        for (byte b : buf) {
            _listBuf.add(b);
        }
        List<byte[]> lstFrame = splitFrames();
        if (lstFrame.size() == 0) {
            return lstFrame;
        }
        // For each received frame with the 0x50 0x49 0x01 header and at least 13 bytes, byte 11
        // without its top bit names a pending entry in _listFrameTrx to retire.
        if (_isCountMoreFrame)
            synchronized (_listFrameTrx) {
                for (byte[] frame : lstFrame) {
                    if (frame.length >= 13 && frame[0] == 0x50 && frame[1] == 0x49 && frame[2] == 0x01) {
                        byte rmTrx = (byte) (frame[11] & 0x7F);
                        // Searching from the end removes only the newest entry whose byte 3
                        // matches, and the break stops after one removal per frame.
                        for (int i = _listFrameTrx.size() - 1; i >= 0; i--) {
                            if (_listFrameTrx.get(i)[3] == rmTrx) {
                                _listFrameTrx.remove(i);
                                if (_isLogTxRx)
                                    System.out.println("remove_trx=" + Utils.toHex(rmTrx));
                                break;
                            }
                        }
                    }
                }
            }
        // Waiters and counters are updated before logging and before the listener runs, so a
        // thread woken here may resume while the listener is still being called.
        dispatchFrames(lstFrame);
        if (_isLogTxRx) {
            for (byte[] frame : lstFrame) {
                System.out.println(logTag + "[RX]" + Utils.toHexString(frame, -1));
            }
        }
        try {
            RxDataListener listener = _rxDataListener;
            if (listener != null) {
                listener.ondRxDataReceived(lstFrame);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return lstFrame;
    }

    public void onDataReceived(byte[] buf) {
        getDataReceived(buf);
    }

    private static boolean isOtaAck(byte[] frame) {
        if (frame == null) return false;
        if (frame.length < 13) return false;
        return ((frame[0] == 0x50 && frame[1] == 0x49 && frame[2] == 0x01 && frame[10] == 6 && frame[12] == 0));
    }

    private static boolean isTracerFrame(byte[] frame) {
        if (frame == null) return false;
        if (frame.length <= 12) return false;
        return (frame[0] == 0x50
                && frame[1] == 0x49
                && frame[2] == 0x01
                && frame[10] == 2);
    }

    // ------------------- tracer api -------------------

    public String write_tracer_res(String cmd) throws Exception {
        // Runs write_tracer with text collection turned on and returns the concatenated tracer
        // text, or throws when no matching reply arrives in time.
        String result = null;
        try {
            // A fresh buffer per call keeps text from an earlier command out of this result; the
            // finally block turns collection off even when the send throws.
            tracerActive = true;
            tracerBuffer = new StringBuilder();
            boolean isOK = write_tracer(cmd);
            if (!isOK) {
                throw new Exception("tracer no response");
            }
            result = (tracerBuffer == null) ? "" : tracerBuffer.toString();
            if (_isLogTxRx) {
                System.out.println(logTag + " [write_tracer_result]" + result);
            }
            return result;
        } finally {
            tracerActive = false;
            tracerBuffer = null;
        }
    }

    /**
     * Registers the waiter before sending so a reply that arrives right after write cannot be
     * missed, then blocks for up to 3000 ms and returns the waiter's IS_OK.
     */
    public boolean write_tracer(String cmd) throws Exception {
        // 1) register rri for tracer
        ResReadInfo rri = new ResReadInfo();
        // Expects a reply with the 0x50 0x49 0x01 header, 0x02 at byte 10 and 0x80 at byte 11.
        rri.match_seq = new int[]{0, 1, 2, 10, 11};
        rri.match_data = new byte[]{0x50, 0x49, 0x01, 0x02, (byte) 0x80};
        addRRI(rri);
        // 2) build tracer frame
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        // Outgoing header is five bytes with byte 4 reserved for the payload length; each command
        // char keeps only its low 8 bits.
        ms.write(new byte[]{0x50, 0x41, 0x02, 0, 0});
        byte[] data = new byte[cmd.length()];
        for (int i = 0; i < cmd.length(); i++) {
            data[i] = (byte) cmd.charAt(i);
        }
        ms.write(data);
        byte[] buff = ms.toByteArray();
        // Payload length excludes the 5-byte header, so command "ab" gives a 7-byte buffer and
        // buff[4] = 2.
        buff[4] = (byte) (buff.length - 5);
        // 3) send
        write(buff, "[write_tracer][" + cmd + "]");
        // 4) wait result
        synchronized (rri) {
            // IS_OK is checked under the waiter's lock so a notify that already happened does not
            // leave this thread waiting the full 3000 ms.
            if (!rri.IS_OK) {
                rri.wait(3000);
            }
        }

        // Reply text starts at byte 12, so a 20-byte result yields 8 bytes decoded as UTF-8, which
        // is only logged.
        if (rri.IS_OK && rri.result != null && rri.result.length > 11) {
            int len = rri.result.length - 12;
            byte[] bytes = new byte[len];
            System.arraycopy(rri.result, 12, bytes, 0, len);
            String txt = new String(bytes, "UTF-8");
            if (_isLogTxRx) {
                System.out.println(logTag + " [write_tracer_result]" + txt);
            }
        }
        return rri.IS_OK;
    }

    /**
     * Processes one batch in three passes: tracer text collection, waking or expiring waiters, and
     * counting OTA ack frames.
     */
    private void dispatchFrames(List<byte[]> lstFrame) {
        // A tracer frame has more than 12 bytes, the 0x50 0x49 0x01 header and 2 at byte 10; its
        // bytes from 12 onward are appended as UTF-8 text.
        if (tracerActive) {
            for (byte[] frame : lstFrame) {
                boolean isTracerFrame = (frame != null && frame.length > 12
                        && frame[0] == 0x50
                        && frame[1] == 0x49
                        && frame[2] == 0x01
                        && frame[10] == 2
                );

                if (isTracerFrame) {
                    try {
                        int len = frame.length - 12;
                        byte[] data = new byte[len];
                        System.arraycopy(frame, 12, data, 0, len);
                        String text = new String(data, "UTF-8");
                        tracerBuffer.append(text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The flag is read once so the counting pass below uses the value seen at the start of
        // dispatch.
        boolean isCountMoreFrame = _isCountMoreFrame;
        // notify and drop matched or expired response waiters
        if (_listRRI.size() > 0) {
            synchronized (this) {
                // A waiter is dropped when isOK accepts the batch or when 20000 ms have passed
                // since its start; removals are collected first because removing inside the
                // for-each would throw ConcurrentModificationException.
                List<ResReadInfo> lstRemove = new ArrayList<>();
                for (ResReadInfo rri : _listRRI) {
                    if (rri.isOK(lstFrame)) {
                        // notify must run while holding the waiter's monitor, the same lock
                        // write_tracer waits on, or it throws IllegalMonitorStateException.
                        synchronized (rri) {
                            rri.notify();
                            lstRemove.add(rri);
                        }
                    } else if (System.currentTimeMillis() - rri.start >= 20000) {
                        lstRemove.add(rri);
                    }
                }
                for (ResReadInfo rri : lstRemove) {
                    _listRRI.remove(rri);
                }
            }
        }

        // count OTA ack frames
        if (isCountMoreFrame) {
            // An OTA ack has at least 13 bytes, the 0x50 0x49 0x01 header, 6 at byte 10 and 0 at
            // byte 12.
            for (byte[] frame : lstFrame) {
                boolean isOtaAck = (frame != null
                        && frame.length >= 13
                        && frame[0] == 0x50
                        && frame[1] == 0x49
                        && frame[2] == 0x01
                        && frame[10] == 6
                        && frame[12] == 0
                );
                if (isOtaAck) {
                    _moreFrameCount++;
                    if (_isLogTxRx)
                        System.out.println("RX2_moreFrameCount=" + _moreFrameCount);
                }
            }
        }
    }

    // frame splitting

    private List<byte[]> splitFrames() {
        // Keeps cutting frames until the buffer is empty or extractFrame reports an incomplete
        // frame.
        List<byte[]> listRet = new ArrayList<>();
        while (true) {
            if (_listBuf.size() <= 0) break;
            byte[] frame = extractFrame();
            if (frame == null) break;
            listRet.add(frame);
        }
        return listRet;
    }

    private byte[] extractFrame() {
        // Ten bytes are needed before the length field at bytes 8–9 can be read.
        if (_listBuf.size() < 10) return null;
        if (_listBuf.get(0) != 0x50
                || _listBuf.get(1) != 0x49) {
            // Bytes before the first 0x50 0x49 pair are discarded and logged. With no pair at all,
            // the whole buffer is dropped except a trailing 0x50, which may start the next frame.
            int idx = _listBuf.get(_listBuf.size() - 1) == 0x50 ? _listBuf.size() - 1 : _listBuf.size();
            // The scan stops one byte short of the end because a pair needs two bytes.
            for (int i = 0; i < _listBuf.size() - 1; i++) {
                if (_listBuf.get(i) == 0x50
                        && _listBuf.get(i + 1) == 0x49) {
                    idx = i;
                    break;
                }
            }
            byte[] rmBuf = new byte[idx];
            for (int i = 0; i < idx; i++) {
                rmBuf[i] = _listBuf.remove(0);
            }
            System.err.println(logTag + "[ERROR1]" + Utils.toHexString(rmBuf, -1));
        }
        // Resynchronising may leave fewer than 10 bytes, so the size is checked again before
        // reading the length.
        if (_listBuf.size() < 10) return null;
        int length = parseFrameLength(_listBuf, 0);
        int fullLen = 10 + length;
        // An incomplete frame stays in the buffer untouched and is retried when more bytes arrive.
        if (_listBuf.size() < fullLen) return null;
        byte[] frame = new byte[fullLen];
        for (int i = 0; i < fullLen; i++) {
            frame[i] = _listBuf.remove(0);
        }
        return frame;
    }

    /**
     * Reads the byte at offset+8 as the low byte and offset+9 as the high byte, giving 0 to 65535;
     * bytes 0x10 0x01 give 0x0110 = 272, so the full frame is 282 bytes.
     */
    private static int parseFrameLength(List<Byte> buff, int offset) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(buff.get(offset + 8));
        bb.put(buff.get(offset + 9));
        bb.put((byte) 0x00);
        bb.put((byte) 0x00);
        return bb.getInt(0);
    }

}
