/*
 * Drives an over-the-air firmware update for either one device or a left/right pair, depending on
 * which constructor built the object. Each constructor checks image versions when
 * ReadImageFile.IS_CPA is set and sends the OTA mode command, so construction must come before
 * update. update takes the combined list of image names, writes each image's data to the matching
 * device and sends an update command after each name. Byte counters add up the finished images,
 * and getProgressBytes adds the devices' LoadedCount values to them to report progress.
 */
package com.jalbetix.ota.ble;

import com.jalbetix.ota.ReadImageFile;
import com.jalbetix.ota.cmd_const.GRS_STATUS;
import com.jalbetix.ota.cmd_const.GRS_STATUS2;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class BLESynUpdate {
    private final static String logTag = "AW_OTA";
    private boolean singleMode = false;
    /**
     * These counters only grow: nothing resets them, so a second update call on the same object
     * adds to the earlier totals.
     */
    private int  leftSentBytes=0,rightSentBytes=0, singleSentBytes=0;
    private DeviceObjBLE  leftDevice;
    private DeviceObjBLE  rightDevice;
    private DeviceObjBLE  singleDevice;
    private ReadImageFile leftImage;
    private ReadImageFile rightImage;
    private ReadImageFile singleImage;

    public BLESynUpdate(ReadImageFile leftImage,ReadImageFile rightImage,DeviceObjBLE leftDevice, DeviceObjBLE rightDevice) throws Exception {
        this.leftImage   = leftImage;
        this.rightImage  = rightImage;
        this.leftDevice  = leftDevice;
        this.rightDevice =rightDevice;

        if (ReadImageFile.IS_CPA){
            this.leftDevice.checkImageVersionMatch(leftImage);
            this.rightDevice.checkImageVersionMatch(rightImage);
        }

        // Only one device of the pair gets the OTA mode command. If left is not primary, right
        // gets it without its own isPrimary being checked.
        if (leftDevice.isPrimary())
            leftDevice.send_OTA_MODE(true);
        else
            rightDevice.send_OTA_MODE(true);
    }
    public BLESynUpdate(ReadImageFile image,DeviceObjBLE device) throws Exception {
        this.singleImage   = image;
        this.singleDevice = device;
        this.singleMode = true;

        if (ReadImageFile.IS_CPA)
             this.singleDevice.checkImageVersionMatch(image);

        this.singleDevice.send_OTA_MODE(true);
    }
    public void update(boolean hi_priority,int pre_send_count) throws Exception {
        if (this.singleMode)
        {
            updateSingle(hi_priority,pre_send_count);
        }
        else
        {
            updateStereo(hi_priority, pre_send_count);
        }
    }
    /**
     * Rejects a device whose GRS status is GRS_L or GRS_R before anything is written. For each
     * name that has image info, it writes the data, adds its length to singleSentBytes and clears
     * the device count. It then sends update command 0 after every name, whether or not data was
     * written for it.
     */
    private void updateSingle(boolean hi_priority,int pre_send_count) throws Exception {
        List<FileSystemTable.ImageName> listName = collectImageNames();
        System.out.println("AW_OTA listName.size()=" + listName.size());
        singleDevice.setPreSendCount(pre_send_count);
        // Clearing the count before the first write makes progress start from zero for this run.
        singleDevice.resetCount();

        GRS_STATUS status = singleDevice.send_OTA_CMD_GET_GRS_STATUS();
        if (status == GRS_STATUS.GRS_L || status==GRS_STATUS.GRS_R)
            throw new Exception("not_stereo_device");

        if (hi_priority)
        {
            // The high priority request is made once before the loop and is never set back
            // afterwards.
            singleDevice.getICommander().requestConnectionPriority_HIGH();
        }

        for (FileSystemTable.ImageName name:listName) {
            System.out.println("AW_OTA syn_update=" + name.toString());

            ImageInfo info = singleImage.getImageInfo(name);
            if (info != null) {

                singleDevice.writeFlashOTA2_try_crc(info.data);
                singleSentBytes += info.data.length;
                // The count is cleared just after the image length is added to singleSentBytes, so
                // getProgressBytes does not count those bytes twice.
                singleDevice.resetCount();
            }

            singleDevice.send_OTA_CMD_UPDATE((byte)0);
        }
    }
    /**
     * Every check runs before any write: both devices must report a left or right GRS status on
     * the correct side, and the images must be a left and a right image. For each name, it writes
     * the left data and then the right data. The device being written gets high or balanced
     * priority, and the other device is set to low power.
     */
    private void updateStereo(boolean hi_priority, int pre_send_count) throws Exception {
        DeviceObjBLE left = leftDevice;
        DeviceObjBLE right = rightDevice;

        List<FileSystemTable.ImageName> listName = collectImageNames ();
        System.out.println("AW_OTA listName.size()=" + listName.size());
        left.setPreSendCount(pre_send_count);
        right.setPreSendCount(pre_send_count);
        left.resetCount();
        right.resetCount();

        GRS_STATUS2 status_l = left.send_OTA_CMD_GRS_STATUS2();
        GRS_STATUS2 status_r = right.send_OTA_CMD_GRS_STATUS2();
        System.out.println("======================================================");
        System.out.println("grs_l="+status_l );
        System.out.println("grs_r="+status_r );
        System.out.println("image_l="+leftImage.isLeft() );
        // This prints the negation, so true here means the right image really is a right-side
        // image.
        System.out.println("image_r="+ !rightImage.isLeft());

        if (status_l != GRS_STATUS2.GRS_L_Primary && status_l != GRS_STATUS2.GRS_L_Secondary)
            throw new Exception("device left not grs_left");
        if (status_r != GRS_STATUS2.GRS_R_Primary && status_r != GRS_STATUS2.GRS_R_Secondary)
            throw new Exception("device right not grs_right");
        if (!leftImage.isLeft())
            throw new Exception("image not left");
        if (rightImage.isLeft())
            throw new Exception("image not right");

        for (FileSystemTable.ImageName name:listName) {
            System.out.println("AW_OTA syn_update=" + name.toString());

            ImageInfo info_l = leftImage.getImageInfo(name);
            ImageInfo info_r = rightImage.getImageInfo(name);

            if (info_l != null) {
                if (hi_priority)
                    left.getICommander().requestConnectionPriority_HIGH();
                else
                    left.getICommander().requestConnectionPriority_BALANCED();
                // The idle right device is moved to low power while the left one transfers. The
                // mirror step below does the reverse.
                right.getICommander().requestConnectionPriority_LOW_POWER();

                left.writeFlashOTA2_try_crc(info_l.data);
                leftSentBytes += info_l.data.length;
                left.resetCount();
            }

            if (info_r != null) {
                if (hi_priority){
                    right.getICommander().requestConnectionPriority_HIGH();
                }else{
                    right.getICommander().requestConnectionPriority_BALANCED();
                }
                left.getICommander().requestConnectionPriority_LOW_POWER();

                right.writeFlashOTA2_try_crc(info_r.data);
                rightSentBytes += info_r.data.length;
                right.resetCount();
            }

            // Update command 1 goes only to the primary device, and only after both sides have
            // been written for this name.
            if (left.isPrimary())
                left.send_OTA_CMD_UPDATE((byte)1);
            else
                right.send_OTA_CMD_UPDATE((byte)1);
        }
    }

    /**
     * Adds the finished bytes to the bytes the devices have loaded in the image now in progress.
     * Example: single mode with 1000 bytes finished and LoadedCount 200 returns 1200.
     */
    public int getProgressBytes(){
        if (this.singleMode)
            return singleSentBytes + singleDevice.LoadedCount();
        else
            return leftSentBytes + rightSentBytes + leftDevice.LoadedCount() +rightDevice.LoadedCount();
    }

    /**
     * In single mode, names keep the order of singleImage's list as it is. In stereo mode, left's
     * names come first, followed by right's names that are not already present. Example: left
     * [MCU_CODE, DSP_CODE] and right [DSP_CODE, AUDIO_DATA] give [MCU_CODE, DSP_CODE, AUDIO_DATA].
     */
    private List<FileSystemTable.ImageName> collectImageNames(){
        List<FileSystemTable.ImageName> list = new ArrayList<>();

        if (singleMode)
        {
            List<ImageInfo> list1 = singleImage.getListImageInfo();
            for (ImageInfo i:list1) {
                list.add(i.name);
            }
        }
        else {
            List<ImageInfo> list1 = leftImage.getListImageInfo();
            List<ImageInfo> list2 = rightImage.getListImageInfo();

            for (ImageInfo i : list1) {
                list.add(i.name);
            }
            for (ImageInfo i : list2) {
                if (!list.contains(i.name))
                    list.add(i.name);
            }
        }

        return list;
    }
}
