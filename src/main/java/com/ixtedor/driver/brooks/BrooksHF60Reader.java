/*
 * Drives a tag reader with five antenna ports over a line-based TCP text protocol. connect opens
 * the socket and starts a daemon Poller thread. It then queries the reader id, the
 * error-acknowledgement flag, the per-sensor confirmation flags and the transponder type. Every
 * command goes through sendCommand. sendCommand frames the command, queues a BrooksTransaction,
 * writes the frame and waits up to 30 seconds for the poller to pair the next reply with the
 * oldest queued transaction. Lines the poller classifies as sensor or tag events are decoded and
 * pushed to registered listeners instead. readerId, tagTypeCode, ackError and ackSensor are shared
 * between caller threads and the poller.
 */
package com.ixtedor.driver.brooks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class BrooksHF60Reader
{
    private static final Logger logger = Logger.getLogger(BrooksHF60Reader.class.getName());

    /**
     * Maps two-character transponder codes, as exchanged through parameter 0x20, to display names.
     * setTransponderTypeParameter looks keys up by name, and getTransponderTypeParameter looks
     * names up by code, returning null for a code not listed here.
     */
    private static final Map<String, String> tagTypes = new HashMap<String, String>();

    static
    {
        tagTypes.put("04", "Philips ICS20");
        tagTypes.put("05", "Infineon");
        tagTypes.put("07", "TI");
        tagTypes.put("EF", "Philips ICODE1");
        tagTypes.put("FF", "Philips EPC ICS10");
        tagTypes.put("FE", "Philips EPC ICS11");
    }

    /**
     * Numbers the poller thread names, starting at 1 and rising by one for each connect.
     */
    private static volatile int pollerCount = 1;

    private String host;

    private int port;

    private Socket socket;

    private BufferedReader socketIn;

    private PrintStream socketOut;

    /**
     * When true, the poller answers every 'E' reply with sendErrorAck. It is read from the reader
     * during connect and updated only after a successful setAcknowledgmentErrorMessageParameter.
     */
    private boolean ackError = false;

    /**
     * Index sensor-1 tells whether a sensor event from sensors 1 to 5 must be confirmed back to
     * the reader. It is filled from watchport bit 6 during connect and by
     * setSensorWatchportParameter.
     */
    private boolean[] ackSensor = new boolean[5];

    /**
     * Two-character transponder code, null until connect reads it. It is used as the tag type for
     * scan, readData and the poller's tag decoding when the reply does not carry its own type.
     */
    private String tagTypeCode;

    /**
     * Hex digit placed right after the command letter in every command, so it must match the
     * reader's id or the reader answers with an error. It starts as "0" and is replaced during
     * connect.
     */
    private String readerId = "0";

    private Thread pollingThread;

    private Poller poller;

    /**
     * Copy-on-write, so the poller can iterate while other threads add or remove listeners without
     * a ConcurrentModificationException.
     */
    private List<BrooksHF60MessageListener> tagListeners = new CopyOnWriteArrayList<BrooksHF60MessageListener>();

    /**
     * FIFO of commands awaiting a reply. The poller takes the head for each non-event line, so
     * pairing depends on replies arriving in the order the commands were sent.
     */
    private LinkedBlockingQueue<BrooksTransaction> transactions = new LinkedBlockingQueue<BrooksTransaction>();

    /**
     * Leaves host and port unset; both must be set before connect, or connect throws IOException.
     */
    public BrooksHF60Reader()
    {
    }

    /**
     * Connects at once, so a constructed instance is either connected or the constructor throws.
     */
    public BrooksHF60Reader(String host, int port) throws IOException, BrooksException
    {
        logger.trace("BrooksHF60Reader :: enter");
        this.host = host;
        this.port = port;

        connect();
        logger.trace("BrooksHF60Reader :: exit");
    }

    public String getHost()
    {
        return host;
    }

    /**
     * Ignored while a socket exists, so the address cannot change under an open connection; call
     * disconnect first.
     */
    public void setHost(String host)
    {
        if (socket == null)
            this.host = host;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * Like setHost, this has no effect while connected.
     */
    public void setPort(int port)
    {
        if (socket == null)
            this.port = port;
    }

    public void connect() throws IOException, BrooksException
    {
        logger.trace("connect :: enter");
        // Port must lie in 1..65535; a null host or port 0, as left by the no-arg constructor,
        // fails here before any socket is opened.
        if (host == null || port < 1 || port > 65535)
            throw new IOException("A valid host name and port are required in order to connect to a Brooks reader.");

        socket = new Socket(host, port);
        // Reads block at most 30 seconds; the poller only reads after ready() reports data, so
        // this mainly limits a line that arrives partially.
        socket.setSoTimeout(30000);

        socket.setKeepAlive(true);

        logger.debug("Connected to Brooks HF60 reader at '" + host + ':' + port + '\'');

        socketIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        socketOut = new PrintStream(socket.getOutputStream());

        // The poller must be running before the queries below, because sendCommand only returns
        // early when the poller delivers the reply; without it each query would wait the full 30
        // seconds and fail with "No response from reader."
        poller = new Poller();
        pollingThread = new Thread(poller, "BrooksHF60Poller-" + pollerCount++);
        pollingThread.setDaemon(true);
        pollingThread.start();

        try
        {
            // Get the reader id
            // Every command embeds readerId, so the id is read first; getReaderIDParameter also adopts
            // the id reported in a "Wrong reader ID." error, which lets connect work when the default
            // "0" does not match.
            getReaderIDParameter();

            ackError = getAcknowledgmentErrorMessageParameter();

            // Element 4 of the watchport flags is bit 6, the host-confirmation flag, which decides
            // whether decodeSensorMessage sends a confirmation for that sensor.
            ackSensor[0] = getSensorWatchportParameter(1)[4];
            ackSensor[1] = getSensorWatchportParameter(2)[4];
            ackSensor[2] = getSensorWatchportParameter(3)[4];
            ackSensor[3] = getSensorWatchportParameter(4)[4];
            ackSensor[4] = getSensorWatchportParameter(5)[4];

            // Called for its side effect of caching tagTypeCode, which the poller and scan use to
            // size tag records.
            getTransponderTypeParameter();
        }
        catch (Exception e)
        {
            // A failed query closes the socket and stops the poller before the error is passed on.
            disconnect();
            throw e;
        }

        logger.trace("connect :: exit");
    }

    /**
     * Safe to call when not connected; with no socket it only logs.
     */
    public void disconnect() throws BrooksException, IOException
    {
        logger.trace("disconnect :: enter");
        if (socket != null)
        {
            // Stop polling thread
            poller.stop();
            if (pollingThread.isAlive())
                pollingThread.interrupt();

            poller = null;
            pollingThread = null;

            socket.close();
            socket = null;
        }
        logger.trace("disconnect :: exit");
    }

    /**
     * True between connect and disconnect, because disconnect sets socket to null.
     */
    public boolean isConnected()
    {
        return socket != null && socket.isConnected();
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice per message.
     */
    public void addBrooksHF60TagMessageListener(BrooksHF60MessageListener btml)
    {
        logger.trace("addBrooksHF60TagMessageListener :: enter");
        tagListeners.add(btml);
        logger.trace("addBrooksHF60TagMessageListener :: exit");
    }

    public void removeBrooksHF60TagMessageListener(BrooksHF60MessageListener btml)
    {
        logger.trace("removeBrooksHF60TagMessageListener :: enter");
        tagListeners.remove(btml);
        logger.trace("removeBrooksHF60TagMessageListener :: exit");
    }

    // ///////////////////////////////////////////////////////////////////////////
    //
    // Application Protocol
    //
    // ///////////////////////////////////////////////////////////////////////////

    public List<BrooksHF60TagMessage> scan(int antenna) throws BrooksException
    {
        logger.trace("scan :: enter");
        if (antenna < 1 || antenna > 5)
            throw new BrooksException("The specified antenna is not valid.");

        // sendCommand returns the reply without its "S" and two length digits.
        String retVal = sendCommand("M" + readerId + antenna);
        // Prepend the start character and length to the content response
        retVal = "S" + hexPad(Integer.toHexString(retVal.length()), 2) + retVal;
        logger.trace("scan :: exit");
        return decodeTagMessage(retVal, tagTypeCode);
    }

    /**
     * Sends only the command letter and reader id; the reply content is discarded.
     */
    public void reset() throws BrooksException
    {
        sendCommand("N" + readerId);
    }

    /**
     * Validates antenna 1..5, start page 0..255 and length 0..100. It returns one message whose
     * data is the reply content from character 7 onward.
     */
    public BrooksHF60TagMessage readData(int antenna, int startPage, int length) throws BrooksException
    {
        logger.trace("readData :: enter");
        if (antenna < 1 || antenna > 5)
            throw new BrooksException("The specified antenna is not valid.");
        if (startPage < 0 || startPage > 255)
            throw new BrooksException("The specified StartPage must be within the accepted range of 0-255.");
        if (length < 0 || length > 100)
            throw new BrooksException("The specified length must be within the accepted ranged of 0-100");

        // Each value becomes two uppercase hex digits. startPage 10 and length 8 give "0A" and
        // "08", so with reader id "0" and antenna 1 the command is "X010A08".
        String spVal = hexPad(Integer.toHexString(startPage), 2);
        String lVal = hexPad(Integer.toHexString(length), 2);
        String retVal = sendCommand("X" + readerId + antenna + spVal + lVal);

        BrooksHF60TagMessage btm = new BrooksHF60TagMessage();
        btm.setTagData(retVal.substring(7));
        btm.setAntennaPort((short) antenna);
        btm.setTimestamp(System.currentTimeMillis());
        btm.setTagType(tagTypeCode);
        logger.trace("readData :: exit");

        return btm;
    }

    /**
     * data must have exactly length characters. sendCommand uppercases the whole command, so
     * lowercase data is sent in uppercase.
     */
    public void writeData(int antenna, int startPage, int length, String data) throws BrooksException
    {
        logger.trace("writeData :: enter");
        if (antenna < 1 || antenna > 5)
            throw new BrooksException("The specified antenna is not valid.");
        if (startPage < 0 || startPage > 255)
            throw new BrooksException("The specified StartPage must be within the accepted range of 0-255.");
        if (length < 0 || length > 100)
            throw new BrooksException("The specified length must be within the accepted ranged of 0-100.");
        if (data.length() != length)
            throw new BrooksException("The specified length does not match the length of the data.");

        String spVal = hexPad(Integer.toHexString(startPage), 2);
        String lVal = hexPad(Integer.toHexString(length), 2);
        // With antenna 2, page 0, length 4 and data "ABCD", the command "W020004ABCD" has 11
        // characters and goes out as "S0BW020004ABCD".
        sendCommand("W" + readerId + antenna + spVal + lVal + data);
        logger.trace("writeData :: exit");
    }

    public void setOutputStatus(int antenna, int output1State, int output2State) throws BrooksException
    {
        logger.trace("setOutputStatus :: enter");
        if (antenna < 1 || antenna > 5)
            throw new BrooksException("The specified antenna is not valid.");
        if (output1State < 0 || output1State > 3)
            throw new BrooksException("The specified output1State must be within the accepted range of 0-3.");
        if (output2State < 0 || output2State > 3)
            throw new BrooksException("The specified output2State must be within the accepted range of 0-3.");

        // Each state is appended as one decimal digit. Antenna 1 with states 1 and 3 and reader id
        // "0" yields "W0113".
        sendCommand("W" + readerId + antenna + output1State + output2State);
        logger.trace("setOutputStatus :: exit");
    }

    public int[] getOutputStatus(int antenna) throws BrooksException
    {
        logger.trace("getOutputStatus :: enter");
        if (antenna < 1 || antenna > 5)
            throw new BrooksException("The specified antenna is not valid.");

        // Drops the first three content characters. Each remaining character is parsed as a
        // decimal digit, so "12" gives [1, 2], and a non-digit throws NumberFormatException rather
        // than BrooksException.
        String val = sendCommand("Q" + readerId + antenna).substring(3);
        int[] ret = new int[val.length()];
        for (int i = 0; i < val.length(); i++)
        {
            ret[i] = Integer.parseInt(val.substring(i, i + 1));
        }
        logger.trace("getOutputStatus :: exit");
        return ret;
    }

    public String getSerialNumber() throws BrooksException
    {
        logger.trace("getSerialNumber :: enter");
        String ret = sendCommand("H" + readerId);
        logger.trace("getSerialNumber :: exit");
        // Returns the four content characters at indexes 2 to 5; a shorter reply throws
        // StringIndexOutOfBoundsException.
        return ret.substring(2, 6);
    }

    public String getSoftwareVersion() throws BrooksException
    {
        logger.trace("getSoftwareVersion :: enter");
        // From content index 2, six pairs of hex digits are each turned into one character. For
        // example "41" becomes 'A'. Fewer than twelve digits make substring throw.
        String val = sendCommand("V" + readerId).substring(2);
        String ret = "" + (char) Integer.parseInt(val.substring(0, 2), 16);
        ret += (char) Integer.parseInt(val.substring(2, 4), 16);
        ret += (char) Integer.parseInt(val.substring(4, 6), 16);
        ret += (char) Integer.parseInt(val.substring(6, 8), 16);
        ret += (char) Integer.parseInt(val.substring(8, 10), 16);
        ret += (char) Integer.parseInt(val.substring(10, 12), 16);

        logger.trace("getSoftwareVersion :: exit");
        return ret;
    }

    public List<BrooksHF60TagMessage> scanAllTags(int antenna) throws BrooksException
    {
        logger.trace("scanAllTags :: enter");
        if (antenna < 1 || antenna > 5)
            throw new BrooksException("The specified antenna is not valid.");

        String ret = sendCommand("T" + readerId + antenna);
        ret = "S" + hexPad(Integer.toHexString(ret.length()), 2) + ret;
        List<BrooksHF60TagMessage> tags = decodeTagMessage(ret, null);
        logger.trace("scanAllTags :: exit");
        return tags;
    }

    // ///////////////////////////////////////////////////////////////////////////
    //
    // Configuration Protocol
    //
    // ///////////////////////////////////////////////////////////////////////////

    public void setCommunicationPortParameter(int port) throws BrooksException
    {
        logger.trace("setCommunicationPortParameter :: enter");
        if (port == 0x11)
        {
            setParameter(0x00, "11");
        }
        else if (port == 0x13)
        {
            setParameter(0x00, "13");
        }
        else if (port == 0x22)
        {
            setParameter(0x00, "22");
        }
        else if (port == 0x23)
        {
            setParameter(0x00, "23");
        }
        else
        {
            throw new BrooksException("The specified port " + port + " is not valid. Must be one of 0x11, 0x13, 0x22 or 0x23.");
        }
        logger.trace("setCommunicationPortParameter :: exit");
    }

    public int getCommunicationPortParameter() throws BrooksException
    {
        // Parses the stored hex text back, so a stored "13" returns 19, which equals 0x13 as
        // passed to the setter.
        return Integer.parseInt(getParameter(0x00), 16);
    }

    /**
     * Accepts 0..15, which is one hex digit, because readerId is a single character in every
     * command.
     */
    public void setReaderIDParameter(int id) throws BrooksException
    {
        logger.trace("setReaderIDParameter :: enter");
        if (id < 0 || id > 15)
            throw new BrooksException("The specified id must be within the accepted range of 0-15.");

        String val = hexPad(Integer.toHexString(id), 2);
        // Sent while readerId still holds the old id, because the reader only accepts commands
        // addressed to its current id. If the reader rejects the change, the local id stays as it
        // was.
        setParameter(0x0B, val);
        // id 10 was sent as "0A" and is kept locally as "A".
        readerId = Integer.toHexString(id).toUpperCase();
        logger.trace("setReaderIDParameter :: exit");
    }

    public int getReaderIDParameter() throws BrooksException
    {
        logger.trace("getReaderIDParameter :: enter/exit");

        try
        {
            // The parameter value has two characters; only its last one is kept as the id.
            readerId = getParameter(0x0B).substring(1);
        }
        catch (BrooksException e)
        {
            // The error text comes from getErrorMessage inside "Reader error: ...". On that error
            // the id is taken from the reply's own id character, so the next command is addressed
            // correctly.
            if (e.getMessage().contains("Wrong reader ID."))
                readerId = e.getReaderID();
            else
                throw e;
        }

        // Parses the single hex digit, so "A" returns 10.
        return Integer.parseInt(readerId, 16);
    }

    public void setAcknowledgmentErrorMessageParameter(boolean ack) throws BrooksException
    {
        logger.trace("setAcknowledgmentErrorMessageParameter :: enter");
        if (ack)
            setParameter(0x0C, "01");
        else
            setParameter(0x0C, "00");
        // Updated only after setParameter returns, so a rejected change leaves the local flag
        // matching the reader.
        ackError = ack;
        logger.trace("setAcknowledgmentErrorMessageParameter :: exit");
    }

    public boolean getAcknowledgmentErrorMessageParameter() throws BrooksException
    {
        // True if the stored value contains a '1' anywhere, so "01" gives true and "00" gives
        // false.
        return getParameter(0x0C).contains("1");
    }

    public void setSensorActivityParameter(boolean sensor1, boolean sensor2, boolean sensor3, boolean sensor4, boolean sensor5)
            throws BrooksException
    {
        logger.trace("setSensorActivityParameter :: enter");
        // Sensor n sets bit n-1. Sensors 1 and 3 give 1 + 4 = 5, which is sent as "05".
        int i = 0;
        if (sensor1)
            i += 1;
        if (sensor2)
            i += 2;
        if (sensor3)
            i += 4;
        if (sensor4)
            i += 8;
        if (sensor5)
            i += 16;

        String val = hexPad(Integer.toHexString(i), 2);
        setParameter(0x14, val);
        logger.trace("setSensorActivityParameter :: exit");
    }

    public boolean[] getSensorActivityParameter() throws BrooksException
    {
        logger.trace("getSensorActivityParameter :: enter");
        boolean[] ret = new boolean[5];
        int val = Integer.parseInt(getParameter(0x14), 16);
        // Each element tests one bit: ((val >> k) & 1) == 1 is bit k. A value of 0x05 yields
        // [true, false, true, false, false].
        ret[0] = (val & (1 << 0)) == 1;
        ret[1] = ((val >> 1) & (1 << 0)) == 1;
        ret[2] = ((val >> 2) & (1 << 0)) == 1;
        ret[3] = ((val >> 3) & (1 << 0)) == 1;
        ret[4] = ((val >> 4) & (1 << 0)) == 1;

        logger.trace("getSensorActivityParameter :: exit");
        return ret;
    }

    /**
     * The delay is checked before the sensor number, so a bad delay is reported even when the
     * sensor is also invalid. Sensors 1..5 map to parameters 0x15..0x19.
     */
    public void setSensorDelayParameter(int sensor, int delay) throws BrooksException
    {
        logger.trace("setSensorDelay :: enter");
        if (delay < 1 || delay > 255)
            throw new BrooksException("The specified delay must be within the accepted range of 1-255.");

        String val = hexPad(Integer.toHexString(delay), 2);
        if (sensor == 1)
            setParameter(0x15, val);
        else if (sensor == 2)
            setParameter(0x16, val);
        else if (sensor == 3)
            setParameter(0x17, val);
        else if (sensor == 4)
            setParameter(0x18, val);
        else if (sensor == 5)
            setParameter(0x19, val);
        else
            throw new BrooksException("Invalid sensor selected. Must be 1-5.");
        logger.trace("setSensorDelay :: exit");
    }

    public int getSensorDelayParameter(int sensor) throws BrooksException
    {
        logger.trace("getSensorDelay :: enter/exit");
        if (sensor == 1)
            return Integer.parseInt(getParameter(0x15), 16);
        else if (sensor == 2)
            return Integer.parseInt(getParameter(0x16), 16);
        else if (sensor == 3)
            return Integer.parseInt(getParameter(0x17), 16);
        else if (sensor == 4)
            return Integer.parseInt(getParameter(0x18), 16);
        else if (sensor == 5)
            return Integer.parseInt(getParameter(0x19), 16);
        else
            throw new BrooksException("Invalid sensor selected. Must be 1-5.");
    }

    public void setSensorWatchportParameter(int sensor, boolean reportInputOpen, boolean reportInputClosed,
            boolean sensorTriggeredUIDScanning, boolean sensorTriggeredReading, boolean hostConfirmationExpected, boolean invertedSignal)
                    throws BrooksException
    {
        logger.trace("setSensorWatchport :: enter");
        // Flags map to bits 0, 1, 4, 5, 6 and 7, and bits 2 and 3 stay clear. reportInputClosed
        // plus hostConfirmationExpected gives 2 + 64 = 66, sent as "42".
        int i = 0;
        if (reportInputOpen)
            i += 1;
        if (reportInputClosed)
            i += 2;
        if (sensorTriggeredUIDScanning)
            i += 16;
        if (sensorTriggeredReading)
            i += 32;
        if (hostConfirmationExpected)
            i += 64;
        if (invertedSignal)
            i += 128;

        String val = hexPad(Integer.toHexString(i), 2);
        if (sensor > 0 && sensor < 6)
        {
            // Sensors 1..5 map to parameters 0x1A..0x1E. The local confirmation flag is updated
            // only after the reader has accepted the value.
            setParameter(0x19 + sensor, val);
            ackSensor[sensor - 1] = hostConfirmationExpected;
        }
        else
            throw new BrooksException("Invalid sensor selected. Must be 1-5.");
        logger.trace("setSensorWatchport :: exit");
    }

    public boolean[] getSensorWatchportParameter(int sensor) throws BrooksException
    {
        logger.trace("getSensorWatchport :: enter");
        boolean[] ret = new boolean[7];
        if (sensor > 0 && sensor < 6)
        {
            // Fills indexes 0 to 5 in the setter's parameter order from bits 0, 1, 4, 5, 6 and 7.
            // Index 4 is the host-confirmation flag that connect reads.
            int val = Integer.parseInt(getParameter(0x19 + sensor), 16);
            ret[0] = (val & (1 << 0)) == 1;
            ret[1] = ((val >> 1) & (1 << 0)) == 1;
            ret[2] = ((val >> 4) & (1 << 0)) == 1;
            ret[3] = ((val >> 5) & (1 << 0)) == 1;
            ret[4] = ((val >> 6) & (1 << 0)) == 1;
            ret[5] = ((val >> 7) & (1 << 0)) == 1;
            logger.trace("getSensorWatchport :: exit");
        }
        else
            throw new BrooksException("Invalid sensor selected. Must be 1-5.");
        return ret;
    }

    public void setMaxRWRepeatParameter(int repeat) throws BrooksException
    {
        logger.trace("setMaxRWRepeat :: enter");
        if (repeat < 0 || repeat > 5)
            throw new BrooksException("The specified repeat must be within the accepted range of 0-5.");

        String val = hexPad(Integer.toHexString(repeat), 2);
        setParameter(0x1F, val);
        logger.trace("setMaxRWRepeat :: exit");
    }

    public int getMaxRWRepeatParameter() throws BrooksException
    {
        logger.trace("getMaxRWRepeat :: enter/exit");
        return Integer.parseInt(getParameter(0x1F), 16);
    }

    public void setTransponderTypeParameter(String type) throws BrooksException
    {
        logger.trace("setTransponderTypeParameter :: enter");
        String code = null;
        // Reverse lookup by display name, ignoring case; a name not in tagTypes throws before
        // anything is sent.
        for (String k : tagTypes.keySet())
        {
            if (tagTypes.get(k).equalsIgnoreCase(type))
            {
                code = k;
                break;
            }
        }
        if (code == null)
            throw new BrooksException("The specified transponder type is not valid.");

        // The local code changes before the parameter is sent, so decoding uses the new code from
        // this point on.
        tagTypeCode = code;
        setParameter(0x20, tagTypeCode);
        logger.trace("setTransponderTypeParameter :: exit");
    }

    public String getTransponderTypeParameter() throws BrooksException
    {
        logger.trace("getTransponderTypeParameter :: enter");
        // Caches the raw code for decoding even when it has no entry in tagTypes, in which case
        // null is returned.
        tagTypeCode = getParameter(0x20);
        return tagTypes.get(tagTypeCode);
    }

    public void setAutoReadPageParameter(int page) throws BrooksException
    {
        logger.trace("setAutoReadPageParameter :: enter");
        if (page < 0 || page > 255)
            throw new BrooksException("The specified page must be within the accepted range of 0-255.");

        String val = hexPad(Integer.toHexString(page), 2);

        setParameter(0x21, val);
        logger.trace("setAutoReadPageParameter :: exit");
    }

    public int getAutoReadPageParameter() throws BrooksException
    {
        logger.trace("getAutoReadPageParameter :: enter/exit");
        return Integer.parseInt(getParameter(0x21), 16);
    }

    public void setAutoReadDataLengthParameter(int length) throws BrooksException
    {
        logger.trace("setAutoReadDataLengthParameter :: enter");
        if (length < 0 || length > 100)
            throw new BrooksException("The specified length must be within the accepted range of 0-100.");

        String val = hexPad(Integer.toHexString(length), 2);

        setParameter(0x22, val);
        logger.trace("setAutoReadDataLengthParameter :: exit");
    }

    public int getAutoReadDataLengthParameter() throws BrooksException
    {
        logger.trace("getAutoReadDataLengthParameter :: enter/exit");
        return Integer.parseInt(getParameter(0x22), 16);
    }

    public void setPollingFrequencyParameter(int frequency) throws BrooksException
    {
        logger.trace("setPollingFrequencyParameter :: enter");
        if (frequency < 0 || frequency > 255)
            throw new BrooksException("The specified frequency must be within the accepted range of 0-255.");

        String val = hexPad(Integer.toHexString(frequency), 2);

        setParameter(0x27, val);
        logger.trace("setPollingFrequencyParameter :: exit");
    }

    public int getPollingFrequencyParameter() throws BrooksException
    {
        logger.trace("getPollingFrequencyParameter :: enter/exit");
        return Integer.parseInt(getParameter(0x27), 16);
    }

    public void setPollingModeParameter(boolean useAntenna1, boolean useAntenna2, boolean useAntenna3, boolean useAntenna4,
            boolean useAntenna5, boolean useDefaultTagType, boolean reportNewRecognizedTags) throws BrooksException
    {
        logger.trace("setPollingModeParameter :: enter");
        // Antennas 1..5 set bits 0..4, the default tag type sets bit 5 and new-tag reporting sets
        // bit 6. Antennas 1 and 2 with reporting give 1 + 2 + 64 = 67, sent as "43".
        int i = 0;

        if (useAntenna1)
            i += 1;
        if (useAntenna2)
            i += 2;
        if (useAntenna3)
            i += 4;
        if (useAntenna4)
            i += 8;
        if (useAntenna5)
            i += 16;
        if (useDefaultTagType)
            i += 32;
        if (reportNewRecognizedTags)
            i += 64;

        String val = hexPad(Integer.toHexString(i), 2);
        setParameter(0x28, val);
        logger.trace("setPollingModeParameter :: exit");
    }

    public boolean[] getPollingModeParameter() throws BrooksException
    {
        logger.trace("getPollingModeParameter :: enter");
        int val = Integer.parseInt(getParameter(0x28), 16);

        boolean[] ret = new boolean[7];

        // Returns the seven flags in the same order as setPollingModeParameter's parameters.
        ret[0] = (val & (1 << 0)) == 1;
        ret[1] = ((val >> 1) & (1 << 0)) == 1;
        ret[2] = ((val >> 2) & (1 << 0)) == 1;
        ret[3] = ((val >> 3) & (1 << 0)) == 1;
        ret[4] = ((val >> 4) & (1 << 0)) == 1;
        ret[5] = ((val >> 5) & (1 << 0)) == 1;
        ret[6] = ((val >> 6) & (1 << 0)) == 1;

        logger.trace("getPollingModeParameter :: exit");
        return ret;
    }

    public void setEPCDelayTimeParameter(int delay) throws BrooksException
    {
        logger.trace("setEPCDelayTimeParameter :: enter");
        if (delay < 0 || delay > 255)
            throw new BrooksException("The specified delay must be within the accepted range of 0-255.");

        String val = hexPad(Integer.toHexString(delay), 2);
        setParameter(0x29, val);
        logger.trace("setEPCDelayTimeParameter :: exit");
    }

    public int getEPCDelayTimeParameter() throws BrooksException
    {
        logger.trace("getEPCDelayTimeParameter :: enter/exit");
        return Integer.parseInt(getParameter(0x29), 16);
    }

    public void setPollingFalloutParameter(int fallout) throws BrooksException
    {
        logger.trace("setPollingFalloutParameter :: enter");
        if (fallout < 1 || fallout > 100)
            throw new BrooksException("The specified fallout must be within the accepted range of 0-100.");

        String val = hexPad(Integer.toHexString(fallout), 2);
        setParameter(0x2B, val);
        logger.trace("setPollingFalloutParameter :: exit");
    }

    public int getPollingFalloutParameter() throws BrooksException
    {
        logger.trace("getPollingFalloutParameter :: enter/exit");
        return Integer.parseInt(getParameter(0x2B), 16);
    }

    public void setDIPSwitchEnabledParameter(boolean switch1, boolean switch2, boolean switch3, boolean switch4) throws BrooksException
    {
        logger.trace("setDIPSwitchEnabledParameter :: enter");
        // Switch n sets bit n-1, so switches 2 and 4 give 2 + 8 = 10, sent as "0A".
        int i = 0;
        if (switch1)
            i += 1;
        if (switch2)
            i += 2;
        if (switch3)
            i += 4;
        if (switch4)
            i += 8;

        String val = hexPad(Integer.toHexString(i), 2);
        setParameter(0x2C, val);
        logger.trace("setDIPSwitchEnabledParameter :: exit");
    }

    public boolean[] getDIPSwitchEnabledParameter() throws BrooksException
    {
        logger.trace("getDIPSwitchEnabledParameter :: enter");
        int val = Integer.parseInt(getParameter(0x2C), 16);
        boolean[] ret = new boolean[4];
        ret[0] = (val & (1 << 0)) == 1;
        ret[1] = ((val >> 1) & (1 << 0)) == 1;
        ret[2] = ((val >> 2) & (1 << 0)) == 1;
        ret[3] = ((val >> 3) & (1 << 0)) == 1;
        logger.trace("getDIPSwitchEnabledParameter :: exit");
        return ret;
    }

    public boolean[] getDIPSwitchStatusParameter() throws BrooksException
    {
        logger.trace("getDIPSwitchStatusParameter :: enter");
        // Uses parameter 0x2D, which has no setter here, and decodes it the same way as the
        // enabled mask.
        int val = Integer.parseInt(getParameter(0x2D), 16);
        boolean[] ret = new boolean[4];
        ret[0] = (val & (1 << 0)) == 1;
        ret[1] = ((val >> 1) & (1 << 0)) == 1;
        ret[2] = ((val >> 2) & (1 << 0)) == 1;
        ret[3] = ((val >> 3) & (1 << 0)) == 1;
        logger.trace("getDIPSwitchStatusParameter :: exit");
        return ret;
    }

    public void setICODE1DelayTimeParameter(int delay) throws BrooksException
    {
        logger.trace("setICODE1DelayTimeParameter :: enter");
        if (delay < 0 || delay > 255)
            throw new BrooksException("The specified delay must be within the accepted range of 0-255.");

        String val = hexPad(Integer.toHexString(delay), 2);
        setParameter(0x2E, val);
        logger.trace("setICODE1DelayTimeParameter :: exit");
    }

    public int getICODE1DelayTimeParameter() throws BrooksException
    {
        logger.trace("getICODE1DelayTimeParameter :: enter/exit");
        return Integer.parseInt(getParameter(0x2E), 16);
    }

    public void setTransmitterDelayParameter(int delay) throws BrooksException
    {
        logger.trace("setTransmitterDelayParameter :: enter");
        if (delay < 0 || delay > 255)
            throw new BrooksException("The specified delay must be within the accepted range of 0-255.");

        String val = hexPad(Integer.toHexString(delay), 2);
        setParameter(0x38, val);
        logger.trace("setTransmitterDelayParameter :: exit");
    }

    public int getTransmitterDelayParameter() throws BrooksException
    {
        logger.trace("getTransmitterDelayParameter :: enter/exit");
        return Integer.parseInt(getParameter(0x38), 16);
    }

    public void setModulationParameter(boolean maxModulation) throws BrooksException
    {
        logger.trace("setModulationParameter :: enter");
        // Sent as "01" or "00"; the getter treats any '1' in the stored value as true.
        if (maxModulation)
            setParameter(0x39, "01");
        else
            setParameter(0x39, "00");
        logger.trace("setModulationParameter :: exit");
    }

    public boolean getModulationParameter() throws BrooksException
    {
        logger.trace("getModulationParameter :: enter/exit");
        return getParameter(0x39).contains("1");
    }

    /**
     * Builds "P" + reader id + two-hex parameter number + value. With id "0", parameter 0x0C and
     * value "01", the command is "P00C01", framed as "S06P00C01". Any failure surfaces as the
     * BrooksException from sendCommand.
     */
    private void setParameter(int param, String val) throws BrooksException
    {
        logger.trace("setParameter :: enter");
        String paramComm = hexPad(Integer.toHexString(param), 2);
        sendCommand("P" + readerId + paramComm + val);
        logger.trace("setParameter :: exit");
    }

    private String getParameter(int param) throws BrooksException
    {
        logger.trace("getParameter :: enter");
        String paramComm = hexPad(Integer.toHexString(param), 2);
        // The parameter value is the reply content after its first four characters.
        String ret = sendCommand("F" + readerId + paramComm).substring(4);
        logger.trace("getParameter :: exit");
        return ret;
    }

    /**
     * Blocks the calling thread until the poller delivers a reply or 30 seconds pass. The result
     * is the reply without its "S" and two length digits.
     */
    private String sendCommand(String command) throws BrooksException
    {
        logger.trace("sendCommand :: enter");
        if (socket == null || !socket.isConnected())
            throw new BrooksException("Not connected to a reader.");

        // The length counts the unframed command. A six-character command gives "06"; hexPad only
        // pads, so a command of 256 or more characters would produce three digits.
        String commandLength = hexPad(Integer.toHexString(command.length()), 2);
        String fullCommand = "S" + commandLength + command.toUpperCase();

        BrooksTransaction bt = new BrooksTransaction();
        bt.setRequest(fullCommand);
        // The first letter is stored uppercase and compared with the uppercased letter of the
        // reply, so a request 'F' matches a reply 'f'.
        bt.setCommand(command.substring(0, 1).charAt(0));
        try
        {
            // Queued before the write, so the transaction is already at the queue's tail when the
            // poller reads the reply.
            transactions.put(bt);
        }
        catch (Exception e)
        {
            throw new BrooksException("Unknown error.", e);
        }

        synchronized (bt)
        {
            // The request is written while holding bt's monitor, so the poller's notifyAll can
            // only run once the wait below has begun.
            logger.debug("Sending command: " + fullCommand);
            socketOut.print(fullCommand + '\r');
            socketOut.flush();
            try
            {
                // A timeout returns normally with no response set and is handled below.
                bt.wait(30000);
            }
            catch (InterruptedException e)
            {
                // An interrupted caller removes its own entry so the queue does not hold a
                // transaction nobody waits for.
                transactions.remove(bt);
                throw new BrooksException("Interrupted. No response from reader.");
            }
        }

        if (bt.getError())
        {
            // The character at index 4 of the raw reply is the id the reader reports.
            // getReaderIDParameter adopts it after a "Wrong reader ID." error.
            String errorReaderId = bt.getResponse().substring(4, 5);

            BrooksException be = new BrooksException("Reader error: " + getErrorMessage(bt.getErrorCode()));
            be.setReaderID(errorReaderId);
            be.setErrorCode(bt.getErrorCode());
            throw be;
        }

        if(bt.getResponse() == null)
        {
            // The unanswered request leaves the queue, so later replies go to their own requests.
            transactions.remove(bt);
            throw new BrooksException("No response from reader.");
        }
        
        // Strips "S" and the two length digits, so offsets in the callers count from the reply
        // letter at 0.
        return bt.getResponse().substring(3);
    }

    private void sendErrorAck()
    {
        logger.trace("sendErrorAck :: enter");
        // Fixed frame sent by the poller after each error reply when ackError is true. It does not
        // use readerId.
        socketOut.print("S02e0\r");
        socketOut.flush();
        logger.trace("sendErrorAck :: exit");
    }

    /**
     * Maps a code to text, ignoring case, and returns "Unknown error." for anything not listed.
     * The poller takes the code as everything from index 5 of the raw reply, so only a
     * one-character remainder can match a single-character case. "_0" is the code the poller sets
     * itself when the reply letter does not match the request.
     */
    private String getErrorMessage(String code)
    {
        if (code.equalsIgnoreCase("2"))
            return "Read failed.";
        else if (code.equalsIgnoreCase("3"))
            return "Write failed.";
        else if (code.equalsIgnoreCase("4"))
            return "No tag.";
        else if (code.equalsIgnoreCase("5"))
            return "Invalid message content or length.";
        else if (code.equalsIgnoreCase("6"))
            return "Unknown error.";
        else if (code.equalsIgnoreCase("7"))
            return "Wrong reader ID.";
        else if (code.equalsIgnoreCase("8"))
            return "Checksum error.";
        else if (code.equalsIgnoreCase("9"))
            return "Unexpected confirmation.";
        else if (code.equalsIgnoreCase("C"))
            return "Wrong type of transponder.";
        else if (code.equalsIgnoreCase("E"))
            return "Invalid reader ID.";
        else if (code.equalsIgnoreCase("F"))
            return "Invalid head ID.";
        else if (code.equalsIgnoreCase("_0"))
            return "Invalid response from reader.";
        else
            return "Unknown error.";
    }

    /**
     * Left-pads with '0' up to length and uppercases. "a" becomes "0A"; a longer value such as
     * "1ff" is not cut and becomes "1FF".
     */
    protected static String hexPad(String val, int length)
    {
        logger.trace("hexPad :: enter");
        while (val.length() < length)
            val = "0" + val;
        logger.trace("hexPad :: exit");
        return val.toUpperCase();
    }

    /**
     * Expects a full frame with the message letter at index 3. The check is case-sensitive: 'B'
     * yields one sensor message, 'm', 'K', 'k' or 't' yield tag messages, and any other letter
     * yields an empty list.
     */
    protected List<BrooksHF60Message> decodeMessage(String rm, String tagTypeCode)
    {
        logger.trace("decodeMessage :: enter");
        logger.debug(rm);
        char command = rm.substring(3, 4).charAt(0);

        List<BrooksHF60Message> msgs = new ArrayList<BrooksHF60Message>();

        // Handle sensor messages
        if (command == 'B')
        {
            msgs.add(decodeSensorMessage(rm));
        }
        // Handle tag messages
        else if (command == 'm' || command == 'K' || command == 'k' || command == 't')
        {
            msgs.addAll(decodeTagMessage(rm, tagTypeCode));
        }

        logger.trace("decodeMessage :: exit");
        return msgs;
    }

    /**
     * Reads the letter at index 3 and the antenna character at index 5, then drops the first eight
     * frame characters and cuts the rest into tag records.
     */
    protected List<BrooksHF60TagMessage> decodeTagMessage(String rm, String tagTypeCode)
    {
        logger.trace("decodeReaderMessage :: enter");

        char command = rm.substring(3, 4).charAt(0);

        List<BrooksHF60TagMessage> tags = new ArrayList<BrooksHF60TagMessage>();
        // Prefixing "0" keeps parseShort working on a single decimal digit; a hex letter here
        // would throw NumberFormatException.
        String antennaPort = "0" + rm.substring(5, 6);
        rm = rm.substring(8);

        while (rm.length() > 0)
        {
            // With 't', each record begins with its own two-character type, which is then skipped.
            // Otherwise every record uses the given code, or "07" when it is null.
            String tagType = command == 't' ? rm.substring(0, 2) : tagTypeCode == null ? "07" : tagTypeCode;
            rm = command == 't' ? rm.substring(2) : rm;

            // Codes starting with "F" use 24-character records and the rest use 16. With code
            // "07", 32 remaining characters give two tags. A remainder shorter than a record
            // throws StringIndexOutOfBoundsException.
            String tagString = rm.substring(0, tagType.startsWith("F") ? 24 : 16);

            logger.debug(tagType);
            logger.debug(tagString);

            BrooksHF60TagMessage btm = new BrooksHF60TagMessage();
            btm.setTagData(tagString);
            btm.setAntennaPort(Short.parseShort(antennaPort));
            btm.setTimestamp(System.currentTimeMillis());
            btm.setTagType(tagType);

            tags.add(btm);

            rm = rm.substring(tagType.startsWith("F") ? 24 : 16);
        }

        logger.trace("decodeReaderMessage :: exit");

        return tags;
    }

    /**
     * The sensor number is the hex digit at index 5. The state is the rest of the line from index
     * 6, and the sensor counts as occupied only when that rest is exactly "1".
     */
    protected BrooksHF60SensorMessage decodeSensorMessage(String rm)
    {
        logger.trace("decodeSensorMessage :: enter");

        int sensorPort = Integer.parseInt(rm.substring(5, 6), 16);
        String sensorState = rm.substring(6);

        // A sensor number outside 1..5 throws ArrayIndexOutOfBoundsException here; in the poller
        // that is caught and logged, and the line is dropped.
        if (ackSensor[sensorPort - 1])
        {
            // The confirmation is written from the poller thread. Sensor 3 with reader id "0"
            // sends "S03b03".
            String command = "S03b" + readerId + sensorPort + '\r';
            logger.debug("Sending Sensor Confirmation: " + command);
            socketOut.print(command);
            socketOut.flush();
        }

        BrooksHF60SensorMessage bsm = new BrooksHF60SensorMessage();
        bsm.setSensorPort(sensorPort);
        bsm.setOccupied(sensorState.equalsIgnoreCase("1"));
        bsm.setTimestamp(System.currentTimeMillis());

        logger.trace("decodeSensorMessage :: exit");
        return bsm;
    }

    // ///////////////////////////////////////////////////////////////////////////
    //
    // Inner classes
    //
    // ///////////////////////////////////////////////////////////////////////////

    private class BrooksTransaction
    {
        private String request;

        private String response;

        private char command;

        private boolean error = false;

        private String errorCode;

        public String getRequest()
        {
            return request;
        }

        public void setRequest(String request)
        {
            this.request = request;
        }

        public String getResponse()
        {
            return response;
        }

        public void setResponse(String response)
        {
            this.response = response;
        }

        public char getCommand()
        {
            return command;
        }

        public void setCommand(char command)
        {
            // Stored uppercase so the poller can compare it with the reply letter, which it also
            // uppercases.
            this.command = Character.toUpperCase(command);
        }

        public boolean getError()
        {
            return error;
        }

        public void setError(boolean error)
        {
            this.error = error;
        }

        public String getErrorCode()
        {
            return errorCode;
        }

        public void setErrorCode(String errorCode)
        {
            this.errorCode = errorCode;
        }
    }

    /**
     * Runs on the daemon thread started by connect. It reads whole lines and either completes the
     * oldest pending transaction or dispatches event messages to listeners.
     */
    private class Poller implements Runnable
    {
        /**
         * Volatile so a stop() call from disconnect on another thread is seen by the loop.
         */
        private volatile boolean runnable = true;

        public void run()
        {
            logger.trace("run :: enter");
            while (runnable)
            {
                try
                {
                    // Reading only when ready() reports buffered data keeps the loop from
                    // blocking, so it can notice stop(). When no data is waiting it yields, which
                    // keeps the thread spinning.
                    if (socketIn.ready())
                    {
                        String in = socketIn.readLine();
                        logger.debug("Received Response: " + in);
                        // The reply letter at index 3, uppercased, decides the routing; a line
                        // shorter than four characters throws and is logged by the generic catch.
                        char command = Character.toUpperCase(in.substring(3, 4).charAt(0));

                        // 'B' (sensor) and 'K' (tag) lines are unsolicited events and never
                        // consume a pending transaction.
                        if (command != 'B' && command != 'K')
                        {
                            // A reply that no request waits for is dropped.
                            BrooksTransaction bt = transactions.poll();
                            if (bt == null)
                                continue;

                            bt.setResponse(in);
                            // An 'E' reply is an error for whatever command was oldest. Its code
                            // is everything after index 5 of the raw line.
                            if (command == 'E')
                            {
                                if (ackError)
                                    sendErrorAck();
                                bt.setErrorCode(bt.getResponse().substring(5));
                                bt.setError(true);
                            }
                            else if (bt.getCommand() != command)
                            {
                                bt.setError(true);
                                bt.setErrorCode("_0");
                            }

                            synchronized (bt)
                            {
                                bt.notifyAll();
                            }
                        }
                        else
                        {
                            // Decoded with the tag type cached at the moment the line arrives.
                            List<BrooksHF60Message> messages = decodeMessage(in, tagTypeCode);
                            for (BrooksHF60Message message : messages)
                            {
                                Iterator<BrooksHF60MessageListener> i = tagListeners.iterator();
                                while (i.hasNext())
                                {
                                    // Listeners run on the poller thread, so a slow listener
                                    // delays reply delivery to callers waiting in sendCommand.
                                    i.next().messageReceived(message);
                                }
                            }
                        }
                    }
                    else
                        Thread.yield();
                }
                catch (IOException e)
                {
                    logger.error("Error on reading from socket: " + socketIn, e);
                }
                catch (Exception e)
                {
                    logger.error("Error while polling.", e);
                }
            }
            logger.trace("run :: exit");
        }

        public void stop()
        {
            runnable = false;
        }
    }
}
