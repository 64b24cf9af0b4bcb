/*
 * Plain data holder for one tag reading passed to listeners: tag data, tag type, antenna port and
 * timestamp, all set through setters after the no-argument constructor, with toString giving a
 * one-line summary.
 */
package com.ixtedor.driver.brooks;

/**
 * <code>BrooksHF60TagMessage</code> is used to represent the tag data sent to
 * the <code>BrooksHF60MessageListener</code> over the HF60 RFID network.
 * 
 * @see BrooksHF60Message
 * @see BrooksHF60MessageListener
 * @see BrooksHF60SensorMessage
 */
public class BrooksHF60TagMessage extends BrooksHF60Message {

	private String tagData;
	private String tagType;
	/**
	 * Held as a short, so only values from -32768 to 32767 can be stored.
	 */
	private short antennaPort;
	private long timestamp;

	public BrooksHF60TagMessage() {
		// EMPTY
	}

	public String getTagData() {
		return tagData;
	}

	public void setTagData(String tagData) {
		this.tagData = tagData;
	}

	public String getTagType() {
		return tagType;
	}

	public void setTagType(String tagType) {
		this.tagType = tagType;
	}

	public short getAntennaPort() {
		return antennaPort;
	}

	public void setAntennaPort(short antennaPort) {
		this.antennaPort = antennaPort;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		// The capacity of 100 is only a starting size; the buffer grows if the tag data is longer,
		// and null fields print as "null".
		final StringBuffer sb = new StringBuffer(100);
		sb.append("BrooksHF60TagMessage {tagType=");
		sb.append(tagType);
		sb.append(", tagData=");
		sb.append(tagData);
		sb.append(", antennaPort=");
		sb.append(antennaPort);
		sb.append(", timestamp=");
		sb.append(timestamp);
		sb.append('}');
		return sb.toString();
	}

}
