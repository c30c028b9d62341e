/*
 * Keeps one Random for the whole process, created on first request, so every caller draws from the
 * same sequence; a seeded request reseeds that shared instance instead of replacing it.
 */
package casa.dodwan.util;

import java.util.Random;

//=============================================================
/**
 * Holds a shared Random instance.
 */
public class RandomGenerator
{

	private static Random random_ = null;

	public static Random getRandom()
	{
		if (random_ == null)
		{
			random_ = new Random();
		}
		return random_;
	}

	public static Random getRandom(long seed)
	{
		if (random_ == null)
		{
			random_ = new Random(seed);
		} else
		{
			random_.setSeed(seed);
		}
		return random_;
	}

	public static void setRandom(Random random)
	{
		random_ = random;
	}
}
//-------------------------------------------------------------
