/*
 * Checked exception that can carry a reader ID and an error code alongside the usual message and
 * cause; no constructor sets either field, so both stay null until the setters are called.
 */
package com.ixtedor.driver.brooks;

public class BrooksException extends Exception {

	private String readerID;
	private String errorCode;

	public BrooksException() {
		super();
	}

	public BrooksException(final String message) {
		super(message);
	}

	public BrooksException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public BrooksException(final Throwable cause) {
		super(cause);
	}

	public String getReaderID() {
		return readerID;
	}

	public void setReaderID(String readerID) {
		this.readerID = readerID;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

}
