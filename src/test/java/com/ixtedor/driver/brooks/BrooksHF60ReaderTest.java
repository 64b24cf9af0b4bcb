package com.ixtedor.driver.brooks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.ixtedor.driver.brooks.standin.HF60ReaderStandIn;

/**
 * Drives BrooksHF60Reader through its public calls against the stand-in reader (id 3, two tags on
 * antenna 1, none on antenna 2) on a free port of 127.0.0.1.
 */
public class BrooksHF60ReaderTest
{
    private static final String TAG1 = "E004010012345678";
    private static final String TAG2 = "E0040100ABCDEF01";
    /**
     * EPC data of 24 hex characters, used once the transponder type is "Philips EPC ICS10", which
     * the driver is expected to report as type "FF".
     */
    private static final String EPC1 = "300833B2DDD9014000000001";
    private static final String EPC2 = "300833B2DDD9014000000002";

    /**
     * A Runnable cannot throw checked exceptions, so this interface lets lambdas that call
     * throwing driver methods be passed to assertRejected.
     */
    private interface Call
    {
        void run() throws Exception;
    }

    /** Only a test of a silent reader may sit out the driver's 30 s reply timeout, and only once. */
    @Rule
    public final Timeout timeout = Timeout.seconds(45);

    private HF60ReaderStandIn standIn;
    private BrooksHF60Reader reader;
    /**
     * The queue is unbounded, so add never refuses a message. Its blocking poll lets nextMessage
     * wait for messages the driver delivers on its own.
     */
    private final BlockingQueue<BrooksHF60Message> messages = new LinkedBlockingQueue<BrooksHF60Message>();
    /**
     * Kept in a field so the same instance can be registered on a second reader and removed again
     * in the sensor test.
     */
    private final BrooksHF60MessageListener listener = messages::add;

    @Before
    public void connect() throws Exception
    {
        standIn = new HF60ReaderStandIn(0, "3", "1:" + TAG1, "1:" + TAG2);
        reader = new BrooksHF60Reader("127.0.0.1", standIn.getPort());
        reader.addBrooksHF60TagMessageListener(listener);
    }

    @After
    public void disconnect() throws Exception
    {
        reader.disconnect();
        standIn.close();
    }

    private BrooksHF60Message nextMessage() throws InterruptedException
    {
        // A null after 5 s means nothing arrived, and the test fails instead of hanging.
        BrooksHF60Message message = messages.poll(5, TimeUnit.SECONDS);
        if (message == null)
            fail("no message reached the listener");
        return message;
    }

    private static void assertTag(BrooksHF60Message message, String type, String data)
    {
        // If the message is a sensor message, this cast throws ClassCastException and the test
        // fails.
        BrooksHF60TagMessage tag = (BrooksHF60TagMessage) message;
        assertEquals(type, tag.getTagType());
        assertEquals(data, tag.getTagData());
        assertEquals(1, tag.getAntennaPort());
    }

    /**
     * Returns the exception so callers can check its message and codes. Other exceptions
     * propagate, and a normal return becomes an AssertionError.
     */
    private static BrooksException assertRejected(Call call) throws Exception
    {
        try
        {
            call.run();
        }
        catch (BrooksException e)
        {
            return e;
        }
        throw new AssertionError("no BrooksException");
    }

    /** Connect adopts the reader's id and caches error acknowledgment, watchports and tag type. */
    @Test
    public void connect_readsIdAndSettings() throws Exception
    {
        reader.setAcknowledgmentErrorMessageParameter(true);
        reader.setSensorWatchportParameter(2, false, true, false, false, true, false);
        reader.setTransponderTypeParameter("Philips EPC ICS10");
        reader.disconnect();

        reader = new BrooksHF60Reader();
        reader.setHost("127.0.0.1");
        reader.setPort(standIn.getPort());
        reader.connect();
        reader.addBrooksHF60TagMessageListener(listener);
        assertTrue(reader.isConnected());
        assertEquals(3, reader.getReaderIDParameter());

        // "B321" is B, reader id 3, sensor port 2, state 1. Port 2's watchport was set above, so
        // the driver is expected to confirm it with "S03b32".
        standIn.send("B321");
        standIn.send("K3101" + EPC1);
        assertTrue(nextMessage() instanceof BrooksHF60SensorMessage);
        assertTag(nextMessage(), "FF", EPC1);
        // Antenna 2 has no tag. With error acknowledgment cached as on, the driver is expected to
        // send "S02e0".
        assertRejected(() -> reader.scan(2));
        reader.getSerialNumber();
        assertTrue(standIn.getReceived().contains("S03b32"));
        assertTrue(standIn.getReceived().contains("S02e0"));
    }

    @Test
    public void connect_needsHostAndPort() throws Exception
    {
        // A null host, port 0 and port 65536 must each fail with IOException.
        for (String[] target : new String[][] { { null, "10001" }, { "127.0.0.1", "0" }, { "127.0.0.1", "65536" } })
        {
            try
            {
                new BrooksHF60Reader(target[0], Integer.parseInt(target[1]));
                fail("connected to " + target[0] + ':' + target[1]);
            }
            catch (IOException expected)
            {
            }
        }
    }

    @Test
    public void connect_releasesTheReaderWhenAQueryFails() throws Exception
    {
        reader.disconnect();
        standIn.setSilent(true);
        assertEquals("No response from reader.",
                assertRejected(() -> new BrooksHF60Reader("127.0.0.1", standIn.getPort())).getMessage());
        // The stand-in serves the next client only once the failed one has closed its socket.
        standIn.setSilent(false);
        reader = new BrooksHF60Reader("127.0.0.1", standIn.getPort());
        assertEquals("A1B2", reader.getSerialNumber());
    }

    @Test
    public void disconnect_failsLaterCommandsAtOnce() throws Exception
    {
        reader.disconnect();
        assertFalse(reader.isConnected());
        // Expected to fail at once, without waiting for the reply timeout.
        assertEquals("Not connected to a reader.", assertRejected(() -> reader.getSerialNumber()).getMessage());
    }

    @Test
    public void scan_givesTheAntennasTags() throws Exception
    {
        List<BrooksHF60TagMessage> tags = reader.scan(1);
        assertEquals(2, tags.size());
        assertTag(tags.get(0), "07", TAG1);
        assertTag(tags.get(1), "07", TAG2);
    }

    @Test
    public void scanAllTags_readsEachTagsType() throws Exception
    {
        reader.setTransponderTypeParameter("Infineon");
        List<BrooksHF60TagMessage> tags = reader.scanAllTags(1);
        assertEquals(2, tags.size());
        assertTag(tags.get(0), "05", TAG1);
        assertTag(tags.get(1), "05", TAG2);
    }

    @Test
    public void readData_givesTheMemoryFromThePage() throws Exception
    {
        BrooksHF60TagMessage data = reader.readData(1, 3, 12);
        assertEquals("000000000000", data.getTagData());
        assertEquals(1, data.getAntennaPort());
    }

    @Test
    public void writeData_isReadBack() throws Exception
    {
        // Writes page 2, offsets 16 to 23. Reading 16 characters from page 1 (offset 8) gives
        // eight '0's from page 1, then the written data in upper case.
        reader.writeData(1, 2, 8, "1234abcd");
        assertEquals("000000001234ABCD", reader.readData(1, 1, 16).getTagData());
        // Data shorter than the stated length of 8 must be rejected.
        assertRejected(() -> reader.writeData(1, 2, 8, "1234"));
    }

    @Test
    public void outputStatus_isSetAndRead() throws Exception
    {
        reader.setOutputStatus(2, 1, 3);
        assertArrayEquals(new int[] { 1, 3 }, reader.getOutputStatus(2));
    }

    @Test
    public void reset_clearsTheOutputs() throws Exception
    {
        reader.setOutputStatus(2, 1, 3);
        reader.reset();
        assertArrayEquals(new int[] { 0, 0 }, reader.getOutputStatus(2));
    }

    @Test
    public void identity_decodesSerialAndVersion() throws Exception
    {
        assertEquals("A1B2", reader.getSerialNumber());
        assertEquals("HF6021", reader.getSoftwareVersion());

        // A request left unanswered must not take the reply to the next one.
        standIn.setSilent(true);
        assertEquals("No response from reader.", assertRejected(() -> reader.getSerialNumber()).getMessage());
        standIn.setSilent(false);
        assertEquals("HF6021", reader.getSoftwareVersion());
    }

    @Test
    public void parameters_roundTrip() throws Exception
    {
        reader.setCommunicationPortParameter(0x13);
        // 0x13 is accepted here, while 0x12 is rejected in outOfRangeArguments_areRejected.
        assertEquals(0x13, reader.getCommunicationPortParameter());
        reader.setSensorActivityParameter(true, false, true, false, true);
        assertArrayEquals(new boolean[] { true, false, true, false, true }, reader.getSensorActivityParameter());
        reader.setSensorDelayParameter(4, 200);
        assertEquals(200, reader.getSensorDelayParameter(4));
        reader.setPollingModeParameter(false, true, false, false, false, true, true);
        assertArrayEquals(new boolean[] { false, true, false, false, false, true, true }, reader.getPollingModeParameter());
        reader.setTransponderTypeParameter("philips icode1");
        // A lower-case name is expected to come back in its canonical spelling.
        assertEquals("Philips ICODE1", reader.getTransponderTypeParameter());

        reader.setReaderIDParameter(10);
        assertEquals(10, reader.getReaderIDParameter());
        List<String> received = standIn.getReceived();
        // The final getter must address the reader under the new id: content "FA0B" is F, id A,
        // parameter 0B, with length 04.
        assertEquals("S04FA0B", received.get(received.size() - 1));
    }

    @Test
    public void sensorMessage_reachesListenersAndIsConfirmed() throws Exception
    {
        reader.setSensorWatchportParameter(1, true, true, false, false, true, false);
        // "B311" is id 3, sensor port 1, state 1. It must arrive as an occupied sensor message and
        // be confirmed with "S03b31".
        standIn.send("B311");
        BrooksHF60SensorMessage sensor = (BrooksHF60SensorMessage) nextMessage();
        assertEquals(1, sensor.getSensorPort());
        assertTrue(sensor.isOccupied());

        // Without a listener, the sensor line below must still be confirmed, but nothing may be
        // queued.
        reader.removeBrooksHF60TagMessageListener(listener);
        standIn.send("B310");
        // The reader answers after the sensor line went out, so the poller has handled it by now.
        reader.getSerialNumber();
        assertTrue(standIn.getReceived().contains("S03b31"));
        assertNull(messages.poll());
    }

    @Test
    public void tagReport_isSplitByTheTransponderType() throws Exception
    {
        // "K3102" is K, id 3, antenna 1, count 02, followed by two 16-character tags.
        standIn.send("K3102" + TAG1 + TAG2);
        assertTag(nextMessage(), "07", TAG1);
        assertTag(nextMessage(), "07", TAG2);

        // A reply that no request waits for must not stop the lines after it.
        standIn.send("h3A1B2");
        standIn.send("K3101" + TAG1);
        assertTag(nextMessage(), "07", TAG1);
        assertEquals("A1B2", reader.getSerialNumber());

        reader.setTransponderTypeParameter("Philips EPC ICS10");
        // A lower-case "k" report must be split the same way, here into 24-character EPCs of type
        // "FF".
        standIn.send("k3102" + EPC1 + EPC2);
        assertTag(nextMessage(), "FF", EPC1);
        assertTag(nextMessage(), "FF", EPC2);
    }

    @Test
    public void readerError_failsTheCallAndIsAcknowledged() throws Exception
    {
        BrooksException e = assertRejected(() -> reader.scan(2));
        assertEquals("Reader error: No tag.", e.getMessage());
        assertEquals("4", e.getErrorCode());
        assertEquals("3", e.getReaderID());
        // Error acknowledgment is off by default, so no "S02e0" may have been sent.
        assertFalse(standIn.getReceived().contains("S02e0"));

        reader.setAcknowledgmentErrorMessageParameter(true);
        assertRejected(() -> reader.readData(2, 0, 8));
        reader.getSerialNumber();
        assertTrue(standIn.getReceived().contains("S02e0"));
    }

    @Test
    public void outOfRangeArguments_areRejected() throws Exception
    {
        // Antenna or port 0 and 6, page 256, length 101, output state 4 or -1, delay 0, id 16 and
        // communication port 0x12 are each rejected.
        assertRejected(() -> reader.scan(0));
        assertRejected(() -> reader.scanAllTags(6));
        assertRejected(() -> reader.readData(1, 256, 8));
        assertRejected(() -> reader.readData(1, 0, 101));
        assertRejected(() -> reader.writeData(1, -1, 0, ""));
        assertRejected(() -> reader.setOutputStatus(1, 4, 0));
        assertRejected(() -> reader.setOutputStatus(1, 0, -1));
        assertRejected(() -> reader.getOutputStatus(6));
        assertRejected(() -> reader.setSensorDelayParameter(6, 10));
        assertRejected(() -> reader.setSensorDelayParameter(1, 0));
        assertRejected(() -> reader.getSensorWatchportParameter(0));
        assertRejected(() -> reader.setReaderIDParameter(16));
        assertRejected(() -> reader.setCommunicationPortParameter(0x12));
        // The rejected setReaderIDParameter(16) must leave the reader id at 3.
        assertEquals(3, reader.getReaderIDParameter());
    }
}
