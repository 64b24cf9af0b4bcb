package com.ixtedor.driver.brooks;

/**
 * <code>BrooksHF60Message</code> is the abstract class hierarchy used to
 * represent the data sent to a <code>BrooksHF60MessageListener</code> over the
 * HF60 RFID network.
 * 
 * @see BrooksHF60MessageListener
 */
public abstract class BrooksHF60Message {
	// EMPTY
}
