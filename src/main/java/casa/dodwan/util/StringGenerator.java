/*
 * Produces strings of the form prefix_counter from one shared generator; the prefix is either
 * given or drawn from RandomSeed, and the counter belongs to the instance.
 */
package casa.dodwan.util;

import java.math.BigInteger;
import java.util.Random;

//=============================================================
/**
 * Generates strings made of a seed and a counter.
 */
public class StringGenerator
{

	protected static StringGenerator generator_;

	public static StringGenerator getGenerator()
	{

		if (generator_ == null)
		{
			generator_ = new StringGenerator();
		}
		return generator_;
	}

	public static void setSeed(String seed)
	{
		// Replacing the generator restarts the counter, so seed ab yields ab_0, then ab_1, again.
		generator_ = new StringGenerator(seed);
	}
	private int counter_ = 0;
	private String seed_;

	public StringGenerator()
	{
		super();
		Random random = new Random(RandomSeed.getSeed());
		// Prints 64 random bits in hex, so an unchanged RandomSeed yields the same prefix on every
		// run.
		seed_ = new BigInteger(64, random).toString(16);
	}

	public StringGenerator(String seed)
	{
		super();
		seed_ = seed;
	}

	public synchronized String newString()
	{
		String string = seed_ + "_" + counter_;
		counter_++;
		return string;
	}

	public void setGenerator(StringGenerator generator)
	{
		generator_ = generator;
	}
}
//=============================================================
