/*
 * Decides whether a license check may be skipped. An untimed expiration of at least 5000, or any
 * expiration not yet reached, skips every check; otherwise a countdown drawn at random from
 * minCount to maxCount-1 lets that many calls skip before one check is demanded and a new
 * countdown is drawn.
 */
package com.milerio.license;

import java.util.Random;

/**
 * A facility to reduce the number of license validations.
 */
public class ValidationThrottle {

	private static final Random random = new Random();

	private int minCount;
	private int countdown;

	private int range;
	
	private long expiration;
	private boolean timed;
	
	protected ValidationThrottle(int minCount, int maxCount, int countdown, long expiration, boolean timed)
	{
		if (minCount<0 || minCount>maxCount)
		{
			throw new IllegalArgumentException();
		}
		this.minCount = minCount;
		this.range = maxCount-minCount;
		this.countdown = countdown<0 ? nextCountdown() : countdown;
		this.expiration=expiration;
		this.timed = timed;
	}

	public ValidationThrottle(int minCount, int maxCount)
	{
		this(minCount, maxCount, -1, -2, false);
	}

	private int nextCountdown() {
		return minCount + random.nextInt(range);
	}

	public boolean canSkipCheck() {
		if (expiration >= 5000 && !timed || expiration >= System.currentTimeMillis())
		{
			// Fixed expiration or not yet expired
			return true;
		}
		
		// E.g. with countdown 2, two calls return true (2→1→0) and the third returns false and
		// redraws.
		boolean value = --countdown >= 0;
		if (!value) {
			countdown = nextCountdown();
		}
		return value;
	}
	
}
