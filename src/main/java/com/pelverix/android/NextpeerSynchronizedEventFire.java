package com.pelverix.android;

/**
 * When setting up an event to fire when all players reach it, Nextpeer passes a value to the callback functions
 * indicating on what condition the pre-defined synchronized event fired.
 *
 */
public enum NextpeerSynchronizedEventFire 
{
    /**
     * All players have reached the checkpoint and it is safe to continue
     */
	ALL_REACHED(1),
	
	/**
	 * The global timeout was reached, and not all players may have reached the checkpoint
	 */
	TIMEOUT(2),
	
	/**
	 * The callback was fired more than once.
	 */
	ALREADY_FIRED(3);
	
    /**
     * Numeric code that starts at 1 and is not the ordinal. Use getValue and getByValue when
     * converting to or from integers.
     */
    private final int value;
    
    private NextpeerSynchronizedEventFire(int value) 
    {
        this.value = value;
    }

    public final int getValue() 
    {
        return this.value;
    }
    
    /**
     * Return a NextpeerSynchronizedEventFire which value matches the given integer, or null if none found
     * @param value the value to look up
     * @return the matching NextpeerSynchronizedEventFire, or null if none found
     */
    public static NextpeerSynchronizedEventFire getByValue(int value)
    {
    	// Linear search over the constants. Any value other than 1, 2 or 3, including 0, returns
    	// null.
    	for (final NextpeerSynchronizedEventFire eventFire : NextpeerSynchronizedEventFire.values())
    	{
    		if (eventFire.value == value)
    		{
    			return eventFire;
    		}
    	}
    	
    	return null;
    }
}
