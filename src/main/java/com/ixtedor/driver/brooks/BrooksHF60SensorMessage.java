package com.ixtedor.driver.brooks;

/**
 * <code>BrooksHF60SensorMessage</code> is used to represent the sensor data
 * sent to the <code>BrooksHF60MessageListener</code> over the HF60 RFID network.
 * 
 * @see BrooksHF60Message
 * @see BrooksHF60MessageListener
 * @see BrooksHF60TagMessage
 */
public class BrooksHF60SensorMessage extends BrooksHF60Message {

	private int sensorPort;
	private boolean occupied;
	private long timestamp;

	/**
	 * Until the setters run, fields keep Java defaults: port 0, occupied false, timestamp 0.
	 */
	public BrooksHF60SensorMessage() {
		// EMPTY
	}

	public int getSensorPort() {
		return sensorPort;
	}

	public void setSensorPort(int sensorPort) {
		this.sensorPort = sensorPort;
	}

	public boolean isOccupied() {
		return occupied;
	}

	public void setOccupied(boolean occupied) {
		this.occupied = occupied;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		// The 100-character capacity is only a starting size; the buffer grows if the text is
		// longer.
		final StringBuffer sb = new StringBuffer(100);
		sb.append("BrooksHF60SensorMessage {sensorPort=");
		sb.append(sensorPort);
		sb.append(", occupied=");
		sb.append(occupied);
		sb.append(", timestamp=");
		sb.append(timestamp);
		sb.append('}');
		return sb.toString();
	}
}
