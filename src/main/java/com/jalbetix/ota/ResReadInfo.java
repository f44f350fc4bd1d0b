/*
 * Tracks one expected device response and interprets its status bytes. isOK(List) scans incoming
 * byte arrays for one whose bytes at match_seq positions equal match_data, then stores it in
 * result and sets IS_OK. The timed methods call waitForResponse, then read status bytes at fixed
 * offsets in result. Matching and waiting share this object as a monitor.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.util.List;

public class ResReadInfo
{
	/**
	 * Creation time in milliseconds.
	 */
	public long start = System.currentTimeMillis();
	public Boolean IS_OK = false;
	public Boolean RES_OK = false;
	/**
	 * Positions paired index by index with match_data; both must be non-empty and equal in length
	 * or isOK(List) never matches.
	 */
	public int[] match_seq = new int[0];
	public byte[] match_data = new byte[0];
	public byte[] result = new byte[0];
	
	public boolean isHA_OK(int timeout)
	{
		waitForResponse(timeout);
		if (!IS_OK)
		{
			return false;
		}
		
		// A response too short for the status byte leaves RES_OK unchanged but still returns true,
		// because IS_OK only records that a response arrived.
		if (result.length >= 13)	
		{
			RES_OK = (result[12] == 0);			
		}
		return true;
	}
	
	
	public boolean isHA_event_OK(int timeout)
	{
		waitForResponse(timeout);
		if (!IS_OK)
		{
			return false;
		}
		
		if (result.length >= 14)	
		{
			RES_OK = (result[13] == 0);			
		}
		return true;
	}
	
	
	public boolean isDSPCmdOK(int timeout) throws Exception
	{
		waitForResponse(timeout);
		if (!IS_OK)
		{
			throw new Exception("No Response");
		}
		if (result.length < 16)
		{
			return false;
		}
		// The status here is a 4-byte integer at offset 12, so at least 16 bytes are needed.
		return BitConverter.ToInt32(result, 12) == 0;
	}
	
	public boolean isCT03DebugOK(byte param, int timeout)
	{
		waitForResponse(timeout);
		if (!IS_OK)
		{
			return false;
		}
		if (result.length < 14)
			return false;
		// Byte 10 must be 0x03 and byte 12 must echo param before byte 13 is read as the status.
		if (result[10] != 0x03) 
			return false;
		if (result[12] != param)
		{
			return false;
		}
		return (result[13] == 0);
	}
	
	
	public boolean isMMICmdOK(int timeout) throws Exception
	{
		waitForResponse(timeout);

		if (!IS_OK)
		{
			throw new Exception("no_response");
		}
		
		if (result.length < 15)	
			throw new Exception("no_response_length_not_enough");
		
		return (result[14] == 0);	
	}
	
	public boolean isOTACmdOK(int timeout,boolean is_throw) throws Exception
	{
		waitForResponse(timeout);

		if (!IS_OK)
		{
			return false;
		}
		
		if (result.length < 13)	
			return false;
		
		// Both 0x00 and 0x01 count as success.
		if (result[12] == 0x00 || result[12] == 0x01)
		{
			RES_OK = true;
			return true;	
		}
		else
		{
			if (is_throw)
			{
				throw new Exception("Response Fail (" + Utils.toHex(result[12]) + ")");	
			}
			else
				return false;
		}
	}
	
	public boolean isOTACmdOK(int timeout) 
	{
		waitForResponse(timeout);

		if (!IS_OK)
		{
			return false;
		}
		
		if (result.length < 13)	
			return false;
		
		if (result[12] == 0x00 || result[12] == 0x01)
		{
			RES_OK = true;
			return true;	
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * The break limits this to one wait of at most timeout milliseconds, or until notified. A
	 * timeout of 0 waits until notified, and a negative one makes wait throw
	 * IllegalArgumentException, which the last catch prints.
	 */
	private void waitForResponse(int timeout)
	{
		while (!IS_OK)
		{
			synchronized (this)
			{
				try
				{
					// Checked again under the lock, so a response that came in meanwhile is not
					// waited for.
					if (!IS_OK)
						wait(timeout);
				}
				catch (InterruptedException ex)
				{
					// The update thread is being stopped; it stays marked for the caller.
					Thread.currentThread().interrupt();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			break;
		}
	}
	
	public boolean isOK(int timeout)
	{
		waitForResponse(timeout);
		return IS_OK;
	}
	
	
	public boolean isOK(List<byte[]> response_list)
	{
		if (match_seq == null)
			return false;
		if (match_data == null)
			return false;
		if (match_seq.length == 0)
			return false;
		if (match_data.length == 0)
			return false;
		if (match_seq.length != match_data.length)
			return false;
		// The largest index is found first so that responses too short to hold it are skipped:
		// with match_seq {2, 5}, a 5-byte response is skipped because index 5 needs 6 bytes.
		int max_seq = 0;
		for (int i : match_seq)
		{
			if (i > max_seq) max_seq = i;
		}
		for (byte[] res : response_list)
		{
			if (res == null)
				continue;
			if (res.length <= max_seq)
				continue;
			boolean isOK = true;
			for (int i = 0; i < match_seq.length; ++i)
			{
				if (res[match_seq[i]] != match_data[i])
				{
					isOK = false;
				}
			}
			
			// The first matching response wins. Since IS_OK is never cleared, a call with no match
			// still returns true after an earlier success.
			if (isOK)
			{
				result = res;
				IS_OK = true;
				break;
			}
		}
		return IS_OK;		
	}
}
