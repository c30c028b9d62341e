/*
 * Stores one process-wide seed, zero until set; StringGenerator reads it to build its default
 * prefix.
 */
package casa.dodwan.util;

//=============================================================
public class RandomSeed
{

	private static long seed_;

	public static long getSeed()
	{
		return seed_;
	}

	public static void setSeed(long seed)
	{
		seed_ = seed;
	}
}
//=============================================================
