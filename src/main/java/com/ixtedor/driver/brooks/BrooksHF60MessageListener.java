package com.ixtedor.driver.brooks;

/**
 * <code>BrooksHF60MessageListener</code> interface. It receives the messages
 * reported from the monitored network (tagging/sensor triggering).
 * 
 * @see BrooksHF60Message
 * @see BrooksHF60SensorMessage
 * @see BrooksHF60TagMessage
 */
public interface BrooksHF60MessageListener {

	/**
	 * Any subclass, sensor or tag, arrives here; the base class is empty, so check the concrete
	 * type.
	 */
	void messageReceived(BrooksHF60Message message);

}
