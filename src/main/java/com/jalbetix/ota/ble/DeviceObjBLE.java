/*
 * Adapts DevObjOTA to a BLE link through an ICommander. Outgoing frames go to commander.write
 * tagged with this object's id, and data arriving in onBleDataReceived is passed to the inherited
 * onDataReceived. write breaks frames longer than _MTU_Size into chunks.
 */
package com.jalbetix.ota.ble;

import com.jalbetix.ota.DevObjOTA;
import com.jalbetix.ota.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DeviceObjBLE extends DevObjOTA implements ICmdResponseListener {
    private final static String logTag2 = "AW_OTA";
    private ICommander commander;
    /**
     * The most bytes a single commander.write call receives. It is public and can be changed after
     * construction.
     */
    public int _MTU_Size = 20;

    public String Address = "";
    public String Name = "";
    public int    RSSI = -100;

    public DeviceObjBLE(ICommander commander,int id)
    {
        this.commander = commander;

        this._id = id;

        // Sets the inherited defaults: buffered sending, a pre-send count of 2, tx/rx logging, and
        // a block size of 236.
        this._is_using_buffer = true;
        this._pre_sent_count = 2;

        _isLogTxRx = true;

        this._block_size = 236;
    }
    public int getId() {
        return _id;
    }
    @Override
    public void onBleDataReceived(byte[] data) {
        this.onDataReceived(data);
    }
    public ICommander getICommander(){
        return this.commander;
    }

    @Override
    public void write(byte[] data, String write_id) throws Exception {
        if (commander == null)
            throw new Exception("No commander");

        setTransmission(data);

        // When frame counting is on, the whole frame is stored under the list's lock before any
        // splitting happens.
        if (_isCountMoreFrame)
        {
            synchronized(_listFrameTrx){
                 _listFrameTrx.add(data);
            }
        }

        if (data.length <= _MTU_Size) {
            commander.write(data, write_id,_id);
            return;
        }
        else {
            // split into MTU-sized chunks
            List<Byte> list_buf = new ArrayList<Byte>();
            // Example: a 50-byte frame with an MTU of 20 goes out as chunks of 20, 20 and 10
            // bytes, all with the same write_id.
            for (byte b : data) {
                list_buf.add(b);
                if (list_buf.size() == _MTU_Size) {
                    byte[] send_buf = Utils.toArray(list_buf);
                    commander.write(send_buf, write_id,_id);
                    list_buf.clear();
                }
            }
            // Sends whatever is left after the last full chunk. It is skipped when the frame
            // length is an exact multiple of the MTU.
            if (list_buf.size() > 0) {
                byte[] send_buf = Utils.toArray(list_buf);
                commander.write(send_buf, write_id,_id);
            }
        }
    }
}
