/*
 * Drives a device over a framed byte protocol. Each command registers a response matcher
 * (ResReadInfo), writes a frame, waits on the matcher and then cuts the payload out of
 * `rri.result`, usually from offset 13. On top of that it reads registers and flash, queries
 * versions, battery, RSSI and GRS state, and uploads firmware images. An upload runs
 * writeFlashOTA2, then writeImage, then send_OTA_MODE, writeFlashOTA2_imp (erase, set load info,
 * sendLoadFrames, CRC compare) and finally send_OTA_CMD_UPDATE. Chip ID, GRS status and the
 * file-system table are cached in fields until clearCacheData resets them. The progress counters
 * are shared between the upload methods and LoadedCount.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.cmd_const.GRS_STATUS;
import com.jalbetix.ota.cmd_const.GRS_STATUS2;
import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.cmd_const.OPCODE;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.ImageInfo;
import com.jalbetix.ota.enum_struct.RSSI;
import com.jalbetix.ota.util.AWException;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;
import com.jalbetix.ota.util.Crc32;
import com.jalbetix.ota.util.Utils;
import com.jalbetix.ota.util.VersionCheckUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class DevObjOTA extends DevObj {

    /**
     * Bytes sent so far for the image being written. It is reset at the start of each image
     * attempt and by every frame-sending method, so a retry starts its progress again from zero.
     */
    private int currentLoadCount = 0;
    /**
     * Sum of the lengths of images already finished in the current writeFlashOTA2 run. LoadedCount
     * adds currentLoadCount to it to report overall progress.
     */
    private int completedLoadCount = 0;
    /**
     * One line per image that needed a retry, joined with CRLF. writeFlashOTA2 appends to it but
     * does not clear it; only resetCount starts a fresh log.
     */
    private StringBuilder retryLog = new StringBuilder();

    private boolean transferActive;

    private String logPrefix = "";
    /**
     * Payload size of each CMD_LOAD_MORE frame built by sendLoadFrames and sendBlocks. The last
     * frame of an image may be shorter, or padded as sendBlocks does.
     */
    protected int _block_size = 236;
    // 如果使用buffer就不等ACK直接往下走,連續預送_pre_sent_count次後,要收ACK才繼續送
    protected boolean _is_using_buffer = false;
    /**
     * Used by sendLoadFrames only when _is_using_buffer is true and this value is above zero; zero
     * or a negative value falls back to waiting for every ACK.
     */
    protected int _pre_sent_count = 3;
    /**
     * Polled by readFlash between frames. readFlash sets it to false on entry, so setting it
     * before the call has no effect; it must be raised while the read is running.
     */
    public boolean IsAbortReadFlash = false;

    /**
     * Filled by send_OTA_CMD_GET_FILESYSTEM_TABLE from the parsed reply and dropped by
     * clearCacheData.
     */
    private FileSystemTable fileSystemTable;

    /**
     * Exception that made writeFlashOTA2_try_crc fall back to an unbuffered retry. Nothing shown
     * here clears it, so it keeps the last such exception.
     */
    private Exception specialException;
    /**
     * Zero means "not read yet" for getChipID, so a device whose ID register reads zero is queried
     * again on every call.
     */
    private int cachedChipID = 0;
    /**
     * Stays Unknow until send_OTA_CMD_GRS_STATUS2 maps a reply byte; isPrimary uses Unknow as its
     * signal to query.
     */
    private GRS_STATUS2 cachedGrsStatus = GRS_STATUS2.Unknow;

    /**
     * Stamps a rolling sequence number into byte 3 of frames that start with 'P','A'. Frames
     * shorter than 5 bytes or with another prefix are left untouched. seqNo stays within 0..127:
     * at 127 it increments to 128, is reset to 0, and 0 is written.
     */
    protected void setTransmission(byte[] frame) {
        if (frame.length < 5) {
            return;
        }
        if (frame[0] == 'P' && frame[1] == 'A') {
            seqNo += 1;
            if (seqNo >= 128) {
                seqNo = 0;
            }
            frame[3] = (byte) seqNo;
        }
    }

    /**
     * Forces the next getChipID, isPrimary and file-system query to go back to the device.
     * writeFlashOTA2(ReadImageFile) calls this first, so a new device is never judged by the
     * previous one's cached chip ID.
     */
    public void clearCacheData() {
        fileSystemTable = null;
        cachedChipID = 0;
        cachedGrsStatus = GRS_STATUS2.Unknow;

    }

    /**
     * Appends the BitConverter bytes of firmwareID after the command prefix and waits up to 2 s
     * for the DSP acknowledgement.
     */
    public boolean send_DSP_CMD_CONFIG_WRITE_TBL(int firmwareID) throws Exception {
        ResReadInfo rri = addRRI_DSP();
        byte[] dataSd = new byte[]{};
        ArrayList<Byte> list = new ArrayList<Byte>();
        Utils.append(list, dataSd);
        Utils.append(list, BitConverter.GetBytes(firmwareID));
        write(Utils.toArray(list), "[DSP_CMD_CONFIG_WRITE_TBL]");
        return rri.isDSPCmdOK(2000);
    }

    /**
     * 每 8 筆 TBL 資料分批送出
     *
     * @param bytes
     * @return
     */
    public boolean send_DSP_CMD_WRITE_TBL(List<byte[]> bytes) throws Exception {
        // Groups the table entries in eights; stages is the index of each group's first entry. For
        // example, 20 entries go out as three calls with stages 0, 8 and 16 carrying 8, 8 and 4
        // entries. Any group that is not acknowledged throws and stops the rest. An empty list
        // sends nothing and returns true.
        List<byte[]> datas = new ArrayList<byte[]>();
        int stages = 0;

        for (byte[] d : bytes) {
            datas.add(d);
            if (datas.size() == 0x08) {
                boolean sent = send_DSP_CMD_WRITE_TBL_imp(datas, stages);
                if (!sent) {
                    throw new Exception("");
                }
                datas.clear();
                stages += 8;
            }
        }

        // Sends the final partial group, if the entry count is not a multiple of 8.
        if (datas.size() > 0) {
            boolean sent = send_DSP_CMD_WRITE_TBL_imp(datas, stages);
            if (!sent) {
                throw new Exception("");
            }
            datas.clear();

        }

        return true;

    }

    /**
     * Builds the group payload as buffNum (entry count plus 2), the stages offset, the entry
     * count, then every entry back to back. With 8 entries buffNum is 10. The DSP gets 5 s to
     * acknowledge, longer than the single-value DSP commands.
     */
    public boolean send_DSP_CMD_WRITE_TBL_imp(List<byte[]> bytes, int stages) throws Exception {
        ResReadInfo rri = addRRI_DSP();
        byte buffNum = (byte) (bytes.size() + 2);
        int num = bytes.size();

        List<Byte> list = new ArrayList<Byte>();
        byte[] dataSd = new byte[]{};
        Utils.append(list, dataSd);
        list.add(buffNum);
        Utils.append(list, BitConverter.GetBytes(stages));
        Utils.append(list, BitConverter.GetBytes(num));

        for (byte[] data : bytes) {
            Utils.append(list, data);
        }
        byte[] bdatas = Utils.toArray(list);
        // Byte 4 holds the count of bytes after the five-byte header, as in send_DSP_Command. It
        // is a single byte, so totals above 255 wrap in the cast.
        bdatas[4] = (byte) (bdatas.length - 5);
        write(bdatas, "[" + "" + "]");
        return rri.isDSPCmdOK(5000);

    }

    /**
     * Sends the IIR EQ update command and waits up to 3 s for the DSP acknowledgement.
     */
    public boolean send_DSP_CMD_UPDATE_IIR_EQ() throws Exception {
        ResReadInfo rri = addRRI_DSP();
        byte[] datas = new byte[]{};
        write(datas, "");
        return rri.isDSPCmdOK(3000);
    }

    /**
     * A count of zero or less disables the pre-send path in sendLoadFrames even when
     * _is_using_buffer is true.
     */
    public void setPreSendCount(int count) {
        _pre_sent_count = count;
    }


    /**
     * Queries the device only while the cache is Unknow. If the reply byte maps to no known state,
     * the cache stays Unknow and every later call queries again. Only the two Primary states count
     * as primary; standalone and secondary return false.
     */
    public boolean isPrimary() throws Exception {
        if (cachedGrsStatus == GRS_STATUS2.Unknow) {
            send_OTA_CMD_GRS_STATUS2();
        }
        return cachedGrsStatus == GRS_STATUS2.GRS_L_Primary
                || cachedGrsStatus == GRS_STATUS2.GRS_R_Primary;
    }

    /**
     * Returns the cached value without any device traffic. It can be Unknow until isPrimary or
     * send_OTA_CMD_GRS_STATUS2 has run.
     */
    public GRS_STATUS2 getGRS_STATUS() {
        return cachedGrsStatus;
    }


    /**
     * Chooses the register or unregister frame from `reg`, registers a matcher through addRRI with
     * 0x03 before writing, and waits up to `ms` for a debug reply checked with code 0xfd.
     */
    public boolean registerMMI(boolean reg, int ms) throws Exception {
        byte[] RegisterMMI = new byte[]{};
        byte[] UnRegisterMMI = new byte[]{};
        byte[] cmd = (!reg ? UnRegisterMMI : RegisterMMI);
        String tag = (reg ? "RegisterMMI" : "UnRegisterMMI");
        ResReadInfo rri = addRRI((byte) 0x03);
        write(cmd, tag);
        return rri.isCT03DebugOK((byte) 0xfd, ms);
    }

    /**
     * 送出 HA 命令,並等待 HA event 回應
     */
    public byte[] send_HA_command(String tag, boolean notify, byte destin_id, byte code, byte... data) throws Exception {
        // The notify flag goes into bit 7 and is ORed with destin_id. For example, destin_id 0x02
        // with notify true gives 0x82. A destin_id with bit 7 already set reads as notify either
        // way.
        byte switch_bit = (byte) ((notify ? 1 : 0) << 7);
        byte cmdByte = (byte) (destin_id | switch_bit);

        // slv_id is written into the frame and also into the event matcher's match_data, so the
        // awaited event must carry the same value.
        byte slv_id = 0x0b;

        // A null varargs array gives length 0. The length is a single byte, so more than 255 data
        // bytes wrap.
        byte dataLen = (byte) ((data == null) ? 0x00 : data.length);
        byte[] mmi_cmd = new byte[]{};
        List<Byte> list = new ArrayList<>();
        Utils.append(list, mmi_cmd);
        list.add(slv_id);
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        list.add(cmdByte);
        list.add(code);
        list.add(dataLen);
        if ((data != null && data.length > 0)) {
            Utils.append(list, data);
        }
        byte[] buff = Utils.toArray(list);
        // Byte 4 is set to the number of bytes after the five-byte header once the whole frame is
        // assembled.
        buff[4] = (byte) (buff.length - 5);
        // Two matchers are registered before the write: rriSEQ for the immediate HA
        // acknowledgement and rriHA for the later event. rriHA's match_data includes slv_id and
        // code, tying the event to this request.
        ResReadInfo rriSEQ = addRRI_HA();
        ResReadInfo rriHA = new ResReadInfo();
        rriHA.match_seq = new int[]{0x00, 0x01, 0x02, 0x0b};
        rriHA.match_data = new byte[]{0x50, 0x49, slv_id, code};
        addRRI(rriHA);
        write(buff, "[" + tag + "]");
        // Each stage waits up to 2 s. A missing acknowledgement and a missing event throw
        // different messages, which shows which stage failed.
        boolean rt = rriSEQ.isHA_OK(2000);
        if (!rt) {
            throw new Exception("No response : " + tag);
        }
        if (!rriHA.isHA_event_OK(2000)) {
            throw new Exception("No event response (" + tag + ")");

        }
        // The returned payload is the event minus its first 10 bytes. An event shorter than 10
        // bytes makes the array size negative, and the allocation throws
        // NegativeArraySizeException.
        byte[] results = new byte[rriHA.result.length - 10];
        System.arraycopy(rriHA.result, 10, results, 0, results.length);
        // Only replies for destination 0x02 go through the return-code check; other destinations
        // return the raw payload.
        if ((byte) 0x02 == destin_id) {
            return checkHAReturnCode(tag, results);
        }

        return results;
    }

    /**
     * Reads the status at index 3. On 0x00 it returns the same array unchanged. Each known nonzero
     * code, and any other value, throws with the command name and a reason. A null reply or one
     * shorter than 4 bytes throws with a hex dump instead.
     */
    protected byte[] checkHAReturnCode(String cmd, byte[] ret) throws Exception {

        if (ret != null && ret.length >= 4) {
            if (ret[3] == 0x00) {
                return ret;
            }
            if (ret[3] == 0x01) {
                String reason = "Not Support(0x01)";
                throw new Exception(cmd + " Response Error : " + reason);
            }
            if (ret[3] == 0x02) {
                String reason = "Disallow(0x02)";
                throw new Exception(cmd + " Response Error : " + reason);
            }
            if (ret[3] == 0x03) {
                String reason = "No Resource(0x03)";
                throw new Exception(cmd + " Response Error : " + reason);
            }
            if (ret[3] == 0x04) {
                String reason = "Format Error(0x04)";
                throw new Exception(cmd + " Response Error : " + reason);
            }
            if (ret[3] == 0x05) {
                String reason = "Parameter Error(0x05)";
                throw new Exception(cmd + " Response Error : " + reason);
            }
            if (ret[3] == (byte) 0xff) {
                String reason = "Fail(0xFF)";
                throw new Exception(cmd + " Response Error : " + reason);

            }
            String reason = "0x" + String.format("", ret[3]);
            throw new Exception(cmd + " Response Error : " + reason);


        }
        throw new Exception("Response Error : Data = " + Utils.toHexString(ret));
    }

    /**
     * 0x04 DSP command
     *
     * @param tag
     * @return
     */
    public boolean send_DSP_Command(String tag, byte cmd, int... intDSP) throws Exception {
        // Header bytes are 'P', 'A', type 0x04, a sequence slot that setTransmission can fill, and
        // a length slot. Then come the command byte, three zero bytes, a value count and each
        // int's BitConverter bytes. With no values the frame is 10 bytes and byte 4 becomes 5.
        ResReadInfo rri = addRRI_DSP();
        byte[] mmi_cmd = new byte[]
                {
                        0x50,//P
                        0x41,//A
                        0x04,
                        0x00,//seq
                        0x00,//total_len
                        cmd,
                        0x00,
                        0x00,
                        0x00,
                };

        // An explicit null array gives a count of 0 and appends no values.
        byte intValue_len = (byte) ((intDSP == null) ? 0x00 : intDSP.length);//(type = int ) value1 value2 value3
        List<Byte> list = new ArrayList<Byte>();
        Utils.append(list, mmi_cmd);
        list.add(intValue_len);
        if (intDSP != null) {
            for (int value : intDSP) {
                Utils.append(list, BitConverter.GetBytes(value));
            }
        }

        byte[] buff = Utils.toArray(list);
        buff[4] = (byte) (buff.length - 5);
        write(buff, "[" + tag + "]");
        return rri.isDSPCmdOK(2000);
    }

    /**
     * 通知 MMI
     *
     * @param cmd
     * @return
     */
    public boolean send_MMI_command(byte cmd, byte... data) throws Exception {
        // When data is given it is concatenated onto the frame and byte 4 is set to the length
        // past the five-byte header. With no data the frame is written as built and byte 4 is not
        // touched. The MMI acknowledgement is awaited for up to 2 s.
        byte[] buffs = new byte[]{};
        if (data != null && data.length > 0) {
            buffs = Utils.concat(buffs, data);
            buffs[4] = (byte) (buffs.length - 5);
        }
        ResReadInfo rri = addRRI_MMI();
        write(buffs, " [CMD_SENT][" + Utils.toHex(cmd) + "]");
        return rri.isMMICmdOK(2000);
    }


    /**
     * Does nothing unless ReadImageFile.IS_CPA is set. Otherwise it reads the device's MCU_Code
     * image version and hands it to ReadImageFile for comparison against the image list.
     */
    public void checkImageVersionMatch(List<ImageInfo> listImageInfo) throws Exception {
        if (!ReadImageFile.IS_CPA) {
            return;
        }
        String imageVer = readImageVersion(ImageSignature.MCU_Code);
        ReadImageFile.checkImageVersionMatch(imageVer, listImageInfo);


    }

    /**
     * Passes readChipID, not the cached getChipID, so the chip register is read again even when a
     * cached ID exists.
     */
    public void checkImageVersionMatch(ReadImageFile rif) throws Exception {
        if (!ReadImageFile.IS_CPA) {
            return;
        }
        rif.checkImageVersionMatch(getPartNo(), readChipID());
    }

    /**
     * The first argument is sent as the storage-read start address and lenRead as the length,
     * rounded up to a multiple of 4 by sendStorageCommand. Whole frames are appended, so the
     * returned list can be longer than lenRead. For example, asking for 10 bytes can return 12 or
     * more; callers must trim it.
     */
    public List<Byte> readFlash(int maxRead, int lenRead, int retry_interval) throws Exception {

        boolean sent = sendStorageRead(maxRead, lenRead);
        if (!sent) {
            throw new Exception("OTA_CMD_STORAGE_READ fail");
        }
        List<Byte> datas = new ArrayList<Byte>();

        long t1 = System.currentTimeMillis();
        // The abort flag is cleared here, so only a request made during this read stops it.
        IsAbortReadFlash = false;
        while (true) {
            byte[] more = null;
            // 連續 3 次讀到空資料就放棄
            int loop = 0;
            while (true) {
                more = readMoreFrame();
                datas.addAll(Utils.toList(more));
                if (datas.size() >= lenRead)
                    return datas;

                // retry_interval is a budget for the whole read measured from before the first
                // frame, not per frame. Each readMoreFrame can add up to its own 5 s wait before
                // this check runs.
                long cost = System.currentTimeMillis() - t1;
                if (cost > retry_interval) {
                    throw new Exception("read flash timeout");
                }
                if (IsAbortReadFlash)
                    throw new Exception("User Abort");
                // Three empty frames in a row throw. A non-empty frame breaks to the outer loop,
                // which resets the empty-frame counter to 0.
                if (more.length == 0) {
                    if (++loop >= 3)
                        throw new Exception("read data length not enough, " + datas.size() + "" + lenRead);
                } else {
                    break;
                }
            }

        }
    }


    /**
     * Parses the full reply into a FileSystemTable and keeps it in the cache field while also
     * returning it. A missing reply within 3 s throws.
     */
    public FileSystemTable send_OTA_CMD_GET_FILESYSTEM_TABLE() throws Exception {
        ResReadInfo rri = addRRI_OTA();
        byte[] datas = new byte[]{};
        write(datas, "[OTA_CMD_GET_FILESYSTEM_TABLE]");
        if (!rri.isOTACmdOK(3000)) {
            throw new Exception("No response");
        }
        return fileSystemTable = new FileSystemTable(rri.result);

    }

    /**
     * Splits echoText into chunks of moreLen bytes and round-trips each one. For example, 10 bytes
     * with moreLen 4 go out as 4, 4 and 2. Text shorter than moreLen is sent as one chunk, and a
     * mismatch there returns false; on the chunked path a mismatch throws. With moreLen 0 the size
     * check never matches after an add, so everything goes out as one trailing chunk.
     */
    public boolean send_OTA_CMD_ECHO(byte[] echoText, int moreLen) throws Exception {
        if (echoText.length < moreLen) {
            return isOtaAck(echoText);
        }

        List<Byte> datas = new ArrayList<Byte>();
        for (byte t : echoText) {
            datas.add(t);

            if (datas.size() == moreLen) {

                byte[] bytes = Utils.toArray(datas);
                if (!isOtaAck(bytes)) {
                    throw new Exception("ECHO fail");

                }
                datas.clear();
            }
        }
        if (datas.size() > 0) {
            byte[] bytes = Utils.toArray(datas);
            if (!isOtaAck(bytes)) {
                throw new Exception("ECHO fail");

            }
        }
        return true;
    }

    /**
     * Sends test after a seven-byte prefix. Bytes 4 and 5 get test.length + 1 as a short, the
     * two-byte length used by the type 0x06 frames in this class. A missing reply throws rather
     * than returning false.
     */
    private boolean isOtaAck(byte[] test) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        byte[] srcFrame = new byte[]{};
        byte[] totalBuff = new byte[test.length + 7];
        System.arraycopy(srcFrame, 0, totalBuff, 0, 7);
        System.arraycopy(test, 0, totalBuff, 7, test.length);
        byte[] totalLen = BitConverter.GetBytes((short) (test.length + 1));
        totalBuff[4] = totalLen[0];
        totalBuff[5] = totalLen[1];
        write(totalBuff, "[OTA_CMD_ECHO]");
        boolean ok = rri.isOTACmdOK(3000);
        if (!ok) {
            throw new Exception("No response");
        }
        // The echoed bytes start at offset 13 and are compared byte for byte with what was sent;
        // on a mismatch both are printed in hex. A reply shorter than 13 bytes makes the array
        // size negative and throws.
        byte[] result = new byte[rri.result.length - 13];
        System.arraycopy(rri.result, 13, result, 0, result.length);
        ok = Utils.isSame(test, result);
        System.out.println("ECHO_result_OK=" + ok);
        if (!ok) {
            System.out.println("ECHO_send_=" + Utils.toHexString(test, -1));
            System.out.println("ECHO_reply=" + Utils.toHexString(result, -1));
        }
        return ok;
    }

    /**
     * 0x31 讀取 battery value
     *
     * @return
     */
    public int send_OTA_CMD_GET_BATTERY() throws Exception {
        // A reply of at least 15 bytes is read as a 16-bit value at offset 13. Both a timeout and
        // a short reply return -1.
        ResReadInfo rri = sendCmdWithTag((byte) 0x31, "GET_BATTERY");
        boolean ok = rri.isOTACmdOK(3000);
        if (ok && rri.result.length >= 12 + 3)
        {
            return BitConverter.ToInt16(rri.result, 13);
        }
        return -1;
    }

    /**
     * 0x32 讀取 RSSI
     *
     * @return
     */
    public RSSI send_OTA_CMD_GET_RSSI() throws Exception {

        // Four signed bytes at offsets 13 to 16 need a reply of at least 17 bytes. Otherwise the
        // RSSI object is returned with its default field values.
        ResReadInfo rri = sendCmdWithTag((byte) 0x32, "GET_RSSI");
        RSSI rssi = new RSSI();
        boolean ok = rri.isOTACmdOK(3000);
        if (ok && rri.result.length >= 12 + 5)
        {
            rssi.Left_AP_RSSI = rri.result[13];
            rssi.Right_AP_RSSI = rri.result[14];
            rssi.Left_PTP_RSSI = rri.result[15];
            rssi.Right_PTP_RSSI = rri.result[16];

        }
        return rssi;
    }

    /**
     * 279 and 281 chips are read with the debug read command (send_ReadReg). Any other chip uses a
     * four-byte storage read and decodes the first four bytes. Fewer than four bytes throws.
     */
    public int common_read_register(int address, int ms) throws Exception {
        int chipID = getChipID();
        if (VersionCheckUtil.is279(chipID) || VersionCheckUtil.is281(chipID)) {
            return send_ReadReg(address, ms);
        } else {
            List<Byte> res = readRegister(address, 4, ms);
            if (res.size() < 4) {
                throw new Exception("Read fail");
            }
            byte[] loadValue = Utils.toArray(res);
            return BitConverter.ToInt32(loadValue, 0);
        }
    }

    /**
     * 以 AND 0x8000 判斷 DUT 是否支援 CPT
     *
     * @return
     * @throws Exception
     */
    public boolean isCPT() throws Exception {
        // Tests bit 15 (mask 0x8000) of a chip-specific register, 0x4001CEF0 on 279 and 0x4001CEF8
        // on 281. Any other chip returns false without reading. getChipID is cached, so the two
        // checks cost at most one chip-ID read.
        if (VersionCheckUtil.is279(getChipID()))
        {
            // 讀 0x4001CEF0
            int regv = common_read_register(0x4001CEF0, 2000);
            return (regv & 0x8000) > 0;
        } else if (VersionCheckUtil.is281(getChipID()))
        {
            // 讀 0x4001CEF8
            int regv = common_read_register(0x4001CEF8, 2000);
            return (regv & 0x8000) > 0;
        }
        return false;
    }

    /**
     * Reads the chip ID once and serves it from the cache until clearCacheData. A zero result is
     * not cached, because zero marks "not read".
     */
    public int getChipID() throws Exception {
        if (cachedChipID == 0) {
            cachedChipID = readChipID();
        }
        return cachedChipID;
    }

    /**
     * Reads four bytes at the chip-ID register through a storage read with a 3 s budget and
     * decodes them as an int. Fewer than four bytes throws.
     */
    public int readChipID() throws Exception {
        List<Byte> res = readRegister(0x4001E688, 4, 3000);
        if (res.size() < 4) {
            throw new Exception("Read fail");
        }
        byte[] loadValue = Utils.toArray(res);
        return BitConverter.ToInt32(loadValue, 0);

    }

    /**
     * A null or empty fileID returns an empty string with no device traffic. sendImageVersionQuery
     * reads fileID[0] and fileID[1], so a one-byte ID throws ArrayIndexOutOfBoundsException. The
     * payload from offset 13 on is handed to Utils.toVersionText.
     */
    public String readCustomer_Defined_Version(byte[] fileID) throws Exception {
        if (fileID == null || fileID.length == 0) {
            return "";
        }
        ResReadInfo rri = sendImageVersionQuery(OPCODE.Customer_Defined_Version, fileID);
        if (!rri.IS_OK) {
            throw new Exception("read_image_version_fail");
        }
        List<Byte> list = new ArrayList<Byte>();
        for (int i = 13; i < rri.result.length; i++) {
            list.add(rri.result[i]);
        }
        byte[] b = Utils.toArray(list);
        return Utils.toVersionText(b);
    }

    /**
     * Each payload byte after offset 13 is paired with a zero byte, decoded with ToInt16 and
     * joined with dots. Three payload bytes give three dot-separated numbers. A reply with no
     * payload gives an empty string.
     */
    public String readImageVersion(byte[] fileID) throws Exception {
        if (fileID == null || fileID.length == 0) {
            return "";
        }
        ResReadInfo rri = sendImageVersionQuery(OPCODE.Image_version, fileID);
        if (!rri.IS_OK) {
            throw new Exception("read_image_version_fail");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 13; i < rri.result.length; i++) {
            if (sb.length() > 0) {
                sb.append(".");
            }
            sb.append(BitConverter.ToInt16(new byte[]{rri.result[i], 0x00}, 0));
        }
        return sb.toString();
    }

    /**
     * The frame is fixed at 10 bytes: a six-byte header whose length field (bytes 4 and 5, low
     * byte first) is 4, then 0x34, the opcode and two fileID bytes. The boolean from the wait is
     * dropped here, and callers check rri.IS_OK instead.
     */
    private ResReadInfo sendImageVersionQuery(OPCODE opcode, byte[] fileID) throws Exception {
        if (_isLogTxRx) {
            System.out.println(logPrefix + " send_OTA_CMD_GET_IMAGE_VERSION=" + new String(fileID));
        }
        byte f1 = fileID[0];
        byte f2 = fileID[1];
        byte[] image_version_request = new byte[]{
                0x50,
                0x41,
                0x06,
                0x00,
                0x04,
                0x00,
                0x34,
                (byte) opcode.getValue(),
                f1,
                f2,
        };
        ResReadInfo rri = addRRI_OTA();
        write(image_version_request, "[OTA_CMD_GET_IMAGE_VERSION]");
        rri.isOTACmdOK(5000);
        return rri;
    }

    /**
     * On 281 chips only the low eight bits of register 0x4001CEEC are kept and rebuilt into an int
     * by BitConverter. Every other chip uses readPartNo279.
     */
    public int getPartNo() throws Exception {
        if (VersionCheckUtil.is281(getChipID())) {
            int md = readPartNo281();
            return BitConverter.ToInt32(new byte[]{(byte) md, 0, 0, 0}, 0);
        } else {
            return readPartNo279();
        }
    }


    private int readPartNo281() throws Exception {
        int regval = readRegisterInt(0x4001CEEC);
        byte[] arr = new byte[]
                {
                        (byte) (regval & 0xff),
                        0,
                        0,
                        0,

                };
        return BitConverter.ToInt32(arr, 0);
    }

    /**
     * Reads four bytes with a 3 s budget and decodes them as an int. Unlike readChipID, it does
     * not check the byte count first.
     */
    private int readRegisterInt(int address) throws Exception {
        List<Byte> bb_res = readRegister(address, 4, 3000);
        byte[] loadValue = Utils.toArray(bb_res);
        return BitConverter.ToInt32(loadValue, 0);
    }

    /**
     * Shift binds tighter than the mask, so this takes bits 5 to 12. For example, 0x1FE0 shifted
     * right by 5 is 0xFF, and masking keeps 0xFF.
     */
    private int readPartNo279() throws Exception {

        int va2 = readRegisterInt(0x4001CEE0);
        return va2 >> 5 & 0xff;

    }

    /**
     * Builds a debug frame with type 0x03 and subcommand 0x0a, followed by the address bytes; byte
     * 4 gets the length after the five-byte header. The reply must be exactly 18 bytes, and the
     * register value is the int at offset 14.
     */
    public int send_ReadReg(int regAddr, int ms) throws Exception {
        List<Byte> datas = new ArrayList<Byte>();
        Utils.append(datas, new byte[]{});
        datas.add((byte) 0x03);
        datas.add((byte) 0x00);
        datas.add((byte) 0x00);
        datas.add((byte) 0x0a);
        Utils.append(datas, BitConverter.GetBytes(regAddr));

        byte[] senData = Utils.toArray(datas);
        senData[4] = (byte) (senData.length - 5);
        ResReadInfo rri = addRRI((byte) 0x03);
        write(senData, "[DEBUG_0A_Read][" + Utils.toHex(regAddr) + "]");
        if (!rri.isCT03DebugOK((byte) 0x0a, ms)) {
            throw new Exception("no_response");
        }
        if (rri.result.length != 18) {
            throw new Exception("response_length_not_enough" + "\r\b" + BitConverter.ToString(rri.result));
        }
        return BitConverter.ToInt32(rri.result, 14);

    }

    /**
     * @param address
     * @param len
     * @param retry_interval
     * @return
     * @throws Exception
     */
    public List<Byte> readRegister(int address, int len, long retry_interval) throws Exception {

        // Works like readFlash without the abort flag or the empty-frame limit. Empty frames keep
        // it polling until retry_interval has passed. Because each frame waits up to 5 s, the real
        // time can exceed the budget by one such wait.
        boolean sent = sendStorageRead(address, len);
        if (!sent) {
            throw new Exception("OTA_CMD_STORAGE_READ fail");
        }

        List<Byte> datas = new ArrayList<Byte>();

        long t1 = System.currentTimeMillis();

        while (true) {
            byte[] more = readMoreFrame();
            for (int k = 0; k < more.length; k++) {
                datas.add(more[k]);
            }
            if (datas.size() >= len) {
                return datas;
            }
            long cost = System.currentTimeMillis() - t1;
            if (cost > retry_interval) {
                throw new Exception("read register timeout");
            }
        }

    }

    /**
     * Fetches the next chunk of a pending storage read and returns the reply bytes from offset 13
     * on, which may be empty. No reply within 5 s throws. A reply shorter than 13 bytes makes the
     * array size negative.
     */
    private byte[] readMoreFrame() throws Exception {
        ResReadInfo rri = addRRI_OTA();
        byte[] buff = new byte[]{};
        write(buff, "[CMD_MORE_FRAME][READ]");
        boolean isOK = rri.isOTACmdOK(5000);
        if (!isOK) {
            throw new Exception("CMD_MORE_FRAME_READ fail");
        }
        byte[] tmp = new byte[rri.result.length - 12 - 1];
        for (int i = 13; i < rri.result.length; i++) {
            tmp[i - 13] = rri.result[i];
        }
        return tmp;
    }

    /**
     * Storage read with the ack flag set.
     */
    private boolean sendStorageRead(int staddress, int len) throws Exception {
        return sendStorageCommand(staddress, len, false, true);
    }

    /**
     * Storage write with the ack flag set.
     */
    private boolean sendStorageWrite(int staddress, int len) throws Exception {
        return sendStorageCommand(staddress, len, true, true);
    }

    /**
     * Uses opcode 0x22 for write and 0x23 for read. The address must be a multiple of 4, or the
     * method throws before sending. The log tag is built before padding, so it shows the caller's
     * length, while the frame carries the padded one.
     */
    private boolean sendStorageCommand(int staddress, int len, boolean isWrite, boolean readAck) throws Exception {
        byte cmdId = (byte) (isWrite ? 0x22 : 0x23);
        String swt = (isWrite ? "OTA_CMD_STORAGE_WRITE" : "OTA_CMD_STORAGE_READ") + ",len=" + len;

        if (staddress % 4 != 0) {
            throw new Exception("address must be multiple of 4");
        }
        // 長度補齊為 4 的倍數
        int toAdd = len % 4;
        if (toAdd != 0) {
            len += (4 - toAdd);
        }
        byte readACK = (byte) (readAck ? 0x01 : 0x00);
        ResReadInfo rri = addRRI_OTA();
        // The six-byte header's length field, 0x0a, counts the command byte, the ack byte and the
        // address and length values that follow.
        byte[] buff = new byte[]
                {
                        0x50,
                        0x41,
                        0x06,
                        0x00,
                        0x0a,
                        0x00,
                        cmdId,
                        readACK,
        };
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(buff);
        byte[] bte = BitConverter.GetBytes(staddress);
        stream.write(bte);
        bte = BitConverter.GetBytes(len);
        stream.write(bte);
        byte[] bytes = stream.toByteArray();
        write(bytes, swt);
        return rri.isOTACmdOK(5000);
    }

    /**
     * Exceptions are printed to stderr and swallowed, including a failure to read the chip ID. 279
     * and 281 chips get the reboot command with 0x01; others get MMI command 0x01.
     */
    public void POWER_OFF() throws Exception {
        try {

            if (VersionCheckUtil.is279(getChipID()) || VersionCheckUtil.is281(getChipID())) {
                send_OTA_CMD_REBOOT((byte) 0x01);
            } else {
                send_MMI_command((byte) 0x01);
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Sends the reboot frame and waits up to 3 s for the OTA acknowledgement.
     */
    public boolean send_OTA_CMD_REBOOT(byte cmd) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        byte[] buff = new byte[]{};
        write(buff, "[OTA_CMD_REBOOT]");
        return rri.isOTACmdOK(3000);
    }


    /**
     * Same exchange as send_OTA_CMD_REBOOT, but waits up to 5 s.
     */
    public boolean send_OTA_CMD_REBOOT_AND_POWERON(byte cmd) throws Exception {
        byte[] buff = new byte[]{};
        ResReadInfo rri = addRRI_OTA();
        write(buff, "[OTA_CMD_REBOOT]");
        return rri.isOTACmdOK(5000);
    }


    /**
     * 回應狀態非 0 時重送一次
     *
     * @param when
     * @return
     */
    public boolean send_OTA_CMD_HANDOVER(int when) throws Exception {
        // Success needs a reply, a reply length of exactly 12 and a status byte of 0 at index 11.
        // A nonzero status triggers one resend. No reply, or a reply of another length, returns
        // false without resending.
        ResReadInfo rri = sendHandoverCmd(when);
        if (rri.IS_OK
                && rri.result.length == 12

                && rri.result[11] == 0x00) {
            return true;
        } else if (rri.IS_OK
                && rri.result.length == 12

                && rri.result[11] != 0x00) {
            System.out.println(logPrefix + "retry_handover");
            ResReadInfo rri2 = sendHandoverCmd(when);
            if (rri2.IS_OK
                    && rri2.result.length == 12
                    && rri2.result[11] == 0x00) {
                return true;
            }
        }
        return false;
    }


    /**
     * Registers a custom matcher, writes the frame, then waits on the matcher's monitor for up to
     * `when` ms unless it already matched. wait returns on notify, timeout or a spurious wake, and
     * `when` of 0 waits until notified. An interruption is printed and the matcher is returned as
     * it stands.
     */
    private ResReadInfo sendHandoverCmd(int when) throws Exception {
        ResReadInfo rri = new ResReadInfo();
        rri.match_seq = new int[]{0x00, 0x01, 0x02, 0x0a};
        rri.match_data = new byte[]{};
        addRRI(rri);
        write(new byte[]{}, "[OTA_CMD_HANDOVER]");
        synchronized (rri) {
            if (!rri.IS_OK) {
                try {
                    rri.wait(when);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
        return rri;
    }

    /**
     * Clears both progress counters and starts a new retry log.
     */
    public void resetCount() {
        currentLoadCount = 0;
        completedLoadCount = 0;
        retryLog = new StringBuilder();
    }

    /**
     * Overall progress in bytes. For example, with a finished 1000-byte image and 200 bytes sent
     * of the next, this returns 1200.
     */
    public int LoadedCount() {
        return (currentLoadCount) + (completedLoadCount);
    }

    public String getRetryException() {
        return retryLog.toString();
    }




    /**
     * Clears caches, checks image versions, and on 279 chips rejects the upload if any image needs
     * CPT while the device reports no CPT support. It then writes the images in list order.
     */
    public void writeFlashOTA2(ReadImageFile rif) throws Exception {
        clearCacheData();
        checkImageVersionMatch(rif);
        if (VersionCheckUtil.is279(getChipID()))
        {
            System.out.println("check_CPT");
            boolean imageCPT = isCPT();
            System.out.println("" + imageCPT);
            for (ImageInfo img : rif.getListImageInfo()) {
                System.out.println("check_CPT" + ", name=" + img.name + "" + img.isCPT());
                if ((img.isCPT() && !imageCPT)) {
                    throw new Exception("DUT not support CPT function");
                }
            }
        }
        writeFlashOTA2(rif.getListImageInfo());
    }

    /**
     * 每個 image 失敗時重試一次,重試原因記在 retryLog
     *
     * @throws Exception
     */
    public void writeFlashOTA2(List<ImageInfo> listImageInfo) throws Exception {
        // Resets progress, then runs a version check whose AWException is printed and ignored;
        // other exceptions from it stop the upload. Each image gets one retry: the first failure
        // is logged to retryLog and the image is written again. A second failure propagates and
        // leaves the later images unwritten.
        completedLoadCount = 0;
        currentLoadCount = 0;
        ReadImageFile checker = new ReadImageFile();

        String imageVer = readImageVersion(ImageSignature.MCU_Code);
        try {
            checker.checkImageVersionMatch(0x00, imageVer, listImageInfo);
        } catch (AWException ex) {
            ex.printStackTrace();
        }


        for (ImageInfo img : listImageInfo) {
            try {
                System.out.println(logPrefix + "[writeFlashOTA2]" + img.name.toString() + "=" + img.data.length);
                writeImage(img.data);
            } catch (Exception ex3) {
                ex3.printStackTrace();
                //重試
                if (retryLog.length() > 0) {
                    retryLog.append("\r\n");
                }
                retryLog.append("Retry_" + img.name + "=" + ex3.getMessage());
                System.out.println(logPrefix + "[writeFlashOTA2_retry]" + img.name.toString() + "=" + img.data.length);
                writeImage(img.data);
            }
            // Counted only after the image succeeded, so completedLoadCount never includes a
            // failed image.
            completedLoadCount += img.data.length;
            currentLoadCount = 0;

        }


    }

    /**
     * One image attempt: enter OTA mode, erase and load with CRC verification, then ask the device
     * to apply the update. An update that gets no reply within its 20 s wait throws.
     */
    private void writeImage(byte[] datas) throws Exception {
        currentLoadCount = 0;
        send_OTA_MODE(true);
        writeFlashOTA2_imp(datas);
        boolean ok = send_OTA_CMD_UPDATE((byte) 0x00);
        if (!ok) {
            throw new Exception("OTA_CMD_UPDATE fail");
        }

    }

    /**
     * Returns the exception that caused the last unbuffered retry, or null if none happened.
     */
    public Exception getSpecialException() {
        return specialException;
    }

    /**
     * A null message, or one that matches neither prefix, is rethrown unchanged. A matching one,
     * such as more_frame_ack_not_enough from sendLoadFrames, is recorded and the load is retried
     * once with _is_using_buffer off. The finally block puts the caller's setting back even when
     * the retry throws.
     */
    public void writeFlashOTA2_try_crc(byte[] data) throws Exception {
        try {
            writeFlashOTA2_imp(data);
        } catch (Exception e) {
            if (e.getMessage() != null && (e.getMessage().startsWith("") || e.getMessage().startsWith("more_frame_ack_not_enough"))) {
                specialException = e;
                System.out.println(logPrefix + " retry_when_1########################################################################################################################");
                System.out.println(logPrefix + " retry_when_2########################################################################################################################");
                System.out.println(logPrefix + " retry_when_3########################################################################################################################");
                System.out.println(logPrefix + " retry_when_4########################################################################################################################");
                System.out.println(logPrefix + " retry_when_5########################################################################################################################");
                System.out.println(logPrefix + " retry_when_6########################################################################################################################");
                System.out.println(logPrefix + " retry_when_" + e.getMessage());
                boolean is_using_buffer = _is_using_buffer;
                _is_using_buffer = false;
                try {
                    writeFlashOTA2_imp(data);
                } finally {
                    _is_using_buffer = is_using_buffer;
                }
            } else {
                throw e;
            }

        }


    }


    /**
     * Erases the load region (10 s allowed), then declares the image length with a 0x00 byte
     * followed by the length. It sends the frames and compares a locally computed checksum with
     * the device's checksum over the same length. A mismatch throws before any update command is
     * sent.
     */
    public void writeFlashOTA2_imp(byte[] data) throws Exception {
        currentLoadCount = 0;
        ResReadInfo rri21 = sendCmdWithTag((byte) 0x35, "ERASE_LOAD_REGION");
        boolean ok = rri21.isOTACmdOK(10000);
        if (!ok) {
            throw new Exception("Erase load region fail");
        }
        int l1 = data.length;
        ResReadInfo rri22 = addRRI_OTA();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buff = new byte[]{};
        stream.write(buff);
        stream.write(0x00);
        buff = BitConverter.GetBytes(l1);
        stream.write(buff);
        buff = stream.toByteArray();
        write(buff, "[CMD_SET_LOAD_INFO][len=" + l1 + "]");
        boolean isOK = rri22.isOTACmdOK(5000);

        if (!isOK) {
            throw new Exception("CMD_SET_LOAD_INFO fail");
        }
        sendLoadFrames(data);
        // 279 and 281 chips are checked with CRC-32/MPEG-2 over the unpadded image; other chips
        // use CRC-16 through the device's CRC16 command.
        int chipID = getChipID();
        if (VersionCheckUtil.is279(chipID) || VersionCheckUtil.is281(chipID)) {

            int crcSent = Crc32.crc32_mpeg2(data);
            int crcGetter = calcLoadRegionCrc32(l1);

            System.out.println("" + BitConverter.ToString(crcSent));
            System.out.println("" + BitConverter.ToString(crcGetter));
            if (crcGetter != crcSent) {
                throw new Exception("CRC32 Error");
            }
        } else {
            short crc16Sent = Crc16.ComputeCRC16(data);

            short crc16Getter = calcLoadRegionCrc16(l1);
            System.out.println(logPrefix + "" + BitConverter.ToString(BitConverter.GetBytes(crc16Sent)));
            System.out.println(logPrefix + "" + BitConverter.ToString(BitConverter.GetBytes(crc16Getter)));
            if ((crc16Sent != crc16Getter)) {
                throw new Exception("CRC Error");
            }
        }

    }

    /**
     * Asks the device for the CRC-16 over the first `length` bytes of the load region. The reply
     * must hold at least 15 bytes, and the value is the 16-bit field at offset 13.
     */
    private short calcLoadRegionCrc16(int length) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buff = new byte[]{};
        stream.write(buff);
        buff = BitConverter.GetBytes(length);
        stream.write(buff);
        buff = stream.toByteArray();
        write(buff, "[CMD_CALC_LOAD_REGION_CRC]");
        boolean isOK = rri.isOTACmdOK(5000);
        if (!isOK) {
            throw new Exception("No CRC response");
        }
        if (rri.result.length < 15) {
            throw new Exception("CRC response empty");
        }
        return BitConverter.ToInt16(rri.result, 13);
    }

    /**
     * The CRC-32 reply must hold at least 17 bytes (0x11), and the value is the int at offset 13.
     * No reply and a short reply both throw "No CRC response".
     */
    private int calcLoadRegionCrc32(int length) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buff = new byte[]{};
        stream.write(buff);
        buff = BitConverter.GetBytes(length);
        stream.write(buff);
        buff = stream.toByteArray();
        write(buff, "[CMD_CALC_LOAD_REGION_CRC32]");
        boolean isOK = rri.isOTACmdOK(5000);
        if (isOK && rri.result.length >= 0x11) {
            return BitConverter.ToInt32(rri.result, 13);
        } else {
            throw new Exception("No CRC response");
        }
    }

    /**
     * Waits on the matcher's monitor for up to 20 s and returns whether it matched. An
     * interruption of the wait propagates as an exception, since there is no catch here.
     */
    public boolean send_OTA_CMD_UPDATE(byte mode) throws Exception {
        ResReadInfo rri = new ResReadInfo();
        rri.match_seq = new int[]{0x00, 0x01, 0x02, 0x0a, 0x0b};
        rri.match_data = new byte[]{};
        addRRI(rri);
        byte[] buff = new byte[]{};
        write(buff, "[OTA_CMD_UPDATE]");
        synchronized (rri) {
            if (!rri.IS_OK) {
                rri.wait(20000);
            }
        }
        return rri.IS_OK;
    }

    private void sendLoadFrames(byte[] data) throws Exception {
        currentLoadCount = 0;

        // Clears frames left from an earlier transfer before the batch is sent, so only this
        // image's frames remain in _listFrameTrx.
        _listFrameTrx.clear();// 每次傳前清 buffer
        System.out.println(logPrefix + " block_size=" + _block_size);
        System.out.println("_pre_sent_count=" + _pre_sent_count);
        try {
            // Splits the image into frames of _block_size bytes with Utils.formBatch.
            List<byte[]> listBatch = Utils.formBatch(data, _block_size, true);
            if (_is_using_buffer && _pre_sent_count > 0) {
                // 預送
                _moreFrameCount = 0;
                _isCountMoreFrame = true;
                boolean waitACK;
                long t1;

                for (int i = 0; i < listBatch.size(); i++) {
                    waitACK = false;

                    // From the _pre_sent_count-th frame on, the frame is a candidate for waiting
                    // on its own ACK. The check below cancels that when enough ACKs have already
                    // arrived.
                    if (i >= _pre_sent_count)// 每次到達_pre_sent_count
                    {
                        waitACK = true;
                    }
                    // deltaCount is frames sent minus ACKs counted. Take _pre_sent_count 3 with no
                    // ACKs yet: frames 0 to 2 go out without waiting, frame 3 waits for its own
                    // ACK, and frame 4 blocks in the loop below until at least one ACK is counted.
                    int deltaCount = i - _moreFrameCount;//預送數_pre_sent_count,等更多ACK
                    if (_isLogTxRx) {
                        System.out.println(logPrefix + " deltaCount=" + deltaCount);
                    }
                    t1 = System.currentTimeMillis();
                    // Polls every 100 ms. The 3 s limit is measured per frame, because t1 is reset
                    // on each pass.
                    while (deltaCount - _pre_sent_count > 0)//預送封包數超出_pre_sent_count,等待ACK回補
                    {
                        if (_isLogTxRx) {
                            System.out.println(logPrefix + " wait_moreFrameCount...###############################################");
                        }
                        Thread.sleep(100);
                        deltaCount = i - _moreFrameCount;

                        if (System.currentTimeMillis() - t1 > 3000)
                        {
                            throw new Exception("OTA_CMD_LOAD_MORE timeout");
                        }
                    }
                    // Fewer than _pre_sent_count frames are outstanding, so this frame goes out
                    // without waiting.
                    if (deltaCount < _pre_sent_count)//未到達_pre_sent_count就不等待
                    {
                        waitACK = false;
                    }
                    byte[] frame = listBatch.get(i);

                    if (_isLogTxRx) {
                        System.out.println(logPrefix + " TX_count=" + (i + 1) + "" + waitACK);
                    }
                    sendLoadMoreFrame(frame, waitACK);
                    currentLoadCount += frame.length;
                }
                // Progress is set to the exact image length after the loop, whatever the frame
                // sizes sum to.
                currentLoadCount = data.length;

                // 最多等 200 次 x 20ms 收齊所有 ACK
                for (int t = 0; t < 200; t++) {
                    if (_moreFrameCount >= listBatch.size())// all frames checked
                    {
                        if (_isLogTxRx) {
                            System.out.println(logPrefix + "OK._moreFrameCount=" + _moreFrameCount + " ,listBatch=" + listBatch.size() + "" + t);
                        }
                        return;
                    }
                    Thread.sleep(20);
                }

                // ACK 不足時以 CRC32 確認資料是否完整
                try {
                    // Counting is switched off before the CRC query, so the check runs on the data
                    // the device already holds.
                    _isCountMoreFrame = false;
                    int crc32 = Crc32.crc32_mpeg2(data);
                    int crc32Sd = calcLoadRegionCrc32(data.length);
                    System.out.println("load_more_crc32_send=0x" + BitConverter.ToString(crc32));
                    System.out.println("load_more_crc32_resp=0x" + BitConverter.ToString(crc32Sd));
                    for (int x = 0; x < _listFrameTrx.size(); x++) {
                        System.out.println("_listFrameTrx_remain=" + BitConverter.ToString(_listFrameTrx.get(x)));
                    }
                    // A matching CRC returns normally even though some ACKs never arrived; only a
                    // mismatch throws.
                    if (crc32 != crc32Sd) {
                        throw new Exception("more_frame_ack_not_enough" + ", _moreFrameCount=" + _moreFrameCount + " ,listBatch.Count=" + listBatch.size());
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    // Any failure here, including a failed CRC query, is rethrown as
                    // more_frame_ack_not_enough, the message that writeFlashOTA2_try_crc retries
                    // on.
                    throw new Exception("more_frame_ack_not_enough" + ", _moreFrameCount=" + _moreFrameCount + " ,listBatch.Count=" + listBatch.size());
                }
            } else {
                // Without the buffer, each frame waits up to 5 s for its own ACK before the next
                // is sent.
                for (byte[] frame : listBatch) {
                    sendLoadMoreFrame(frame, true);
                    currentLoadCount += frame.length;

                }
                currentLoadCount = data.length;
            }
        } finally {

            _isCountMoreFrame = false;
        }

    }

    /**
     * Cuts the data into blocks by hand and pads the last partial block with 0xff up to
     * _block_size. For example, 500 bytes with block size 236 go out as 236, 236, and 28 real
     * bytes plus 208 padding bytes. currentLoadCount counts only the real bytes.
     */
    private void sendBlocks(byte[] data) throws Exception {
        currentLoadCount = 0;

        System.out.println(logPrefix + "block_size=" + _block_size);

        List<Byte> list = new ArrayList<Byte>();
        for (int i = 0; i < data.length; i++) {
            list.add(data[i]);
            if (list.size() == _block_size) {
                sendLoadMoreFrame(Utils.toArray(list), true);
                currentLoadCount += list.size();
                list.clear();
            }
        }
        if (list.size() > 0) {
            currentLoadCount += list.size();
            // 最後一塊以 0xff 補滿 block_size
            if (list.size() < _block_size) {
                int len = _block_size - list.size();
                for (int i = 0; i < len; i++) {
                    list.add((byte) 0xff);
                }
            }
            sendLastBlock(list);
        }

    }

    /**
     * Sends the final padded block and waits for its acknowledgement.
     */
    private void sendLastBlock(List<Byte> datas) throws Exception {
        // 新增資料後一定等待回應
        sendLoadMoreFrame(Utils.toArray(datas), true);

    }

    /**
     * Bytes 4 and 5 get data.length + 1 as a short. When waitingForOK is false the matcher is
     * registered but not awaited; in the pre-send path those ACKs are tracked through
     * _moreFrameCount instead.
     */
    private void sendLoadMoreFrame(byte[] data, boolean waitingForOK) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        byte[] big_buffer = new byte[]{};
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(big_buffer);
        stream.write(data);
        byte[] buff = stream.toByteArray();
        byte[] lens = BitConverter.GetBytes((short) (data.length + 1));
        buff[4] = lens[0];
        buff[5] = lens[1];
        write(buff, "[CMD_LOAD_MORE]");
        if (waitingForOK) {

            boolean ok = rri.isOTACmdOK(5000);
            if (!ok) {
                throw new Exception("OTA_CMD_LOAD_MORE fail");
            }
        }
    }

    /**
     * Waits up to 5 s and returns the matcher whatever the outcome. Callers then check the same
     * matcher again with their own timeout, such as 3 s for battery.
     */
    private ResReadInfo sendCmdWithTag(byte opcode, String tag) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        byte[] buff = new byte[]{};
        write(buff, "[" + tag + "]");
        rri.isOTACmdOK(5000);
        return rri;
    }

    /**
     * Same erase exchange as the first step of writeFlashOTA2_imp, with a 10 s check.
     */
    private boolean eraseLoadRegion() throws Exception {
        ResReadInfo rri21 = sendCmdWithTag((byte) 0x35, "ERASE_LOAD_REGION");
        return rri21.isOTACmdOK(10000);
    }

    /**
     * Builds the same SET_LOAD_INFO frame as writeFlashOTA2_imp: a 0x00 byte, then the
     * BitConverter bytes of l1, with a 5 s wait.
     */
    private boolean sendSetLoadInfo(byte opcode, int l1) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buff = new byte[]{};
        stream.write(buff);
        stream.write(0x00);
        buff = BitConverter.GetBytes(l1);
        stream.write(buff);
        buff = stream.toByteArray();
        write(buff, "[CMD_SET_LOAD_INFO][len=" + l1 + "]");
        return rri.isOTACmdOK(5000);
    }

    /**
     * 進入/離開 OTA 模式
     */
    public boolean send_OTA_MODE(boolean enable) throws Exception {
        // Registers two matchers before the write. It returns false if the OTA acknowledgement
        // misses its 1 s window. The second matcher gets up to 1 s more, but its result does not
        // change the return value.
        byte[] buff = new byte[]{};
        ResReadInfo rri = addRRI_OTA();
        ResReadInfo rri2 = new ResReadInfo();
        rri2.match_seq = new int[]{0x00, 0x01, 0x02, 0x0a};
        rri2.match_data = new byte[]{};
        addRRI(rri2);
        write(buff, "" + enable);
        if (!rri.isOTACmdOK(1000)) {
            return false;
        }
        rri2.isOK(1000);

        return true;
    }

    public GRS_STATUS send_OTA_CMD_GET_GRS_STATUS() throws Exception {
        ResReadInfo rri = addRRI_OTA();
        write(new byte[]{}, "[CMD_GET_GRS_STATUS]");
        if (rri.isOTACmdOK(2000)) {
            // Needs at least 14 bytes. Only the low two bits of byte 13 are used, so 0x06 masks to
            // 0x02 and reads as GRS_L. A failed or short reply returns Unknow.
            if (rri.result.length >= 12 + 2) {
                byte rb = rri.result[13];
                rb &= 0x03;
                if (rb == 0x00) {
                    return GRS_STATUS.Standalone_L;
                }
                if (rb == 0x01) {
                    return GRS_STATUS.Standalone_R;
                }
                if (rb == 0x02) {
                    return GRS_STATUS.GRS_L;
                }
                if (rb == 0x03) {
                    return GRS_STATUS.GRS_R;
                }

            }
        }
        return GRS_STATUS.Unknow;
    }

    /**
     * 讀取 GRS 狀態並快取
     *
     * @return
     */
    public GRS_STATUS2 send_OTA_CMD_GRS_STATUS2() throws Exception {
        // Uses the full byte, so 0x06 means GRS_L_Secondary here rather than GRS_L. An unlisted
        // value such as 0x04, a short reply or no reply leaves the previous cached value in place,
        // and that value is returned.
        ResReadInfo rri = sendCmdWithTag((byte) 0x33, "CMD_GRS_STATUS");


        if (rri.isOTACmdOK(2000)) {
            if (rri.result.length >= 12 + 2) {
                byte rb = rri.result[13];

                if (rb == 0x00) {
                    cachedGrsStatus = GRS_STATUS2.Standalone_L;
                } else if (rb == 0x01) {
                    cachedGrsStatus = GRS_STATUS2.Standalone_R;
                } else if (rb == 0x02) {
                    cachedGrsStatus = GRS_STATUS2.GRS_L_Primary;
                } else if (rb == 0x06) {
                    cachedGrsStatus = GRS_STATUS2.GRS_L_Secondary;
                } else if (rb == 0x03) {
                    cachedGrsStatus = GRS_STATUS2.GRS_R_Primary;
                } else if (rb == 0x07) {
                    cachedGrsStatus = GRS_STATUS2.GRS_R_Secondary;
                }


            }
        }
        return cachedGrsStatus;
    }

    /**
     * The length field at bytes 4 and 5 is data.length + 2. When the acknowledgement check fails
     * but IS_OK is set, it throws "Response fail"; otherwise it throws "Write MP data fail".
     */
    public void send_OTA_CMD_WRITE_MP_DATA(byte oid, byte[] data) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        byte[] buff = new byte[]{};
        ArrayList<Byte> list = new ArrayList<Byte>();
        Utils.append(list, buff);
        Utils.append(list, data);
        byte[] bbuff = Utils.toArray(list);
        byte[] pack_len = BitConverter.GetBytes((short) (data.length + 2));
        bbuff[4] = pack_len[0];
        bbuff[5] = pack_len[1];
        write(bbuff, "[CMD_WRITE_MP_DATA_BY_ID]");
        boolean ok = rri.isOTACmdOK(5000);
        if (ok) {
            return;
        } else if (rri.IS_OK) {
            throw new Exception("Response fail");
        } else {
            throw new Exception("Write MP data fail");
        }
    }

    /**
     * Returns the reply from offset 13 on. The failure messages follow the same IS_OK split as the
     * write command, with "No response" when IS_OK is not set.
     */
    public byte[] send_OTA_CMD_READ_MP_DATA(byte mp_id) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        byte[] buff = new byte[]{};

        ArrayList<Byte> list = new ArrayList<Byte>();
        Utils.append(list, buff);

        write(Utils.toArray(list), "[CMD_READ_MP_DATA_BY_ID]");
        boolean ok = rri.isOTACmdOK(3000);
        if (ok) {
            byte[] result = new byte[rri.result.length - 13];
            System.arraycopy(rri.result, 13, result, 0, result.length);
            return result;
        } else if (rri.IS_OK) {
            throw new Exception("Response fail");
        } else {
            throw new Exception("No response");
        }
    }

    /**
     * Reads custom info item 15 and tests bit 0 of its first byte. An empty payload returns false,
     * the same as mono.
     */
    public boolean get_IS_Stereo() throws Exception {
        byte[] ret = send_OTA_CMD_READ_CUST_INFO((byte) 15);
        if (ret.length > 0) {
            byte val = (byte) ((ret[0] & 0x01));
            // 0 = stereo  1 = mono
            return val==0;
        }
        return false;
    }

    /**
     * Uses the two-argument isOTACmdOK with a 3 s timeout. On success it returns the payload from
     * offset 13 on; otherwise it throws "No response".
     */
    public byte[] send_OTA_CMD_READ_CUST_INFO(byte cmdID) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        byte[] buff = new byte[]{};
        ArrayList<Byte> list = new ArrayList<Byte>();
        Utils.append(list, buff);
        write(Utils.toArray(list), "[CMD_READ_CUST_INFO]");
        boolean ok = rri.isOTACmdOK(3000, true);
        if (ok) {
            byte[] result = new byte[rri.result.length - 13];
            for (int i = 13; i < rri.result.length; i++) {
                result[i - 13] = rri.result[i];
            }
            return result;
        } else {
            throw new Exception("No response");
        }
    }
}
