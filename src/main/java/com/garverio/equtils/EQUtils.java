/*
 * Wraps a native gain-conversion routine from the EQUtils library as a lazily built singleton;
 * convertEQ sends the given gains with seven fixed filter types and flags, the first flag 0 and
 * the rest 1.
 */
package com.garverio.equtils;

public class EQUtils
{

	public native int[] getSettingGains(int[] types, int[] flags, double[] gains, int freq_number);

	static
	{
		System.loadLibrary("EQUtils");
	}

	private static EQUtils instance = null;

	public static EQUtils getInstance()
	{
		if (instance == null)
		{
			synchronized (EQUtils.class)
			{
				if (instance == null)
				{
					instance = new EQUtils();
				}
			}
		}
		return instance;
	}


  private EQUtils(){}

  public int[] convertEQ(double[] gains) {
    // 固定的,不需要变
    int[] types = new int[] {1, 1, 1, 1, 1, 1, 1};
    int[] flags = new int[] {0, 1, 1, 1, 1, 1, 1};
    return getSettingGains(types, flags, gains, gains.length);
  }
}
