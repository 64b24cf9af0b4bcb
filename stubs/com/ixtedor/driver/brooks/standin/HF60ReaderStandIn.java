/*
 * A stand-in for the Brooks HF60 RFID reader device, which can't be had here. It plays the
 * reader's side of the line protocol as BrooksHF60Reader reads it, on 127.0.0.1 only, so that the
 * driver, its tests and its example can run; it is not the device.
 *
 * Start: java stubs/com/ixtedor/driver/brooks/standin/HF60ReaderStandIn.java PORT ID [ANTENNA:TAG ...]
 * Every line typed on standard input is framed and sent to the connected driver as it is, e.g.
 * "B" + id + port + state (sensor message) or "K" + id + antenna + count + tags (tag report).
 */
package com.ixtedor.driver.brooks.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HF60ReaderStandIn
{
    private static final String SERIAL_NUMBER = "A1B2";

    private static final String SOFTWARE_VERSION = "HF6021";

    private static final int PAGES = 256;

    private final ServerSocket server;

    private volatile Socket client;

    private String id;

    /** Parameter number (two hex digits) to value; a number never set reads "00". */
    private final Map<String, String> parameters = new HashMap<String, String>();

    private final Map<Character, List<String>> tags = new HashMap<Character, List<String>>();

    /** Memory of each antenna that has a tag: pages of 8 hex characters. */
    private final Map<Character, char[]> memory = new HashMap<Character, char[]>();

    private final Map<Character, String> outputs = new HashMap<Character, String>();

    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** While set, requests are received but not answered, as by a reader that has gone silent. */
    private volatile boolean silent;

    /**
     * Listens on 127.0.0.1:port (0 takes a free port) as the reader with the hex digit id, with
     * tags given as "antenna:data", and serves one client after another.
     */
    public HF60ReaderStandIn(int port, String id, String... antennaTags) throws IOException
    {
        this.id = id.toUpperCase();
        parameters.put("0B", "0" + this.id);
        parameters.put("0C", "00");
        parameters.put("20", "07");
        for (String antennaTag : antennaTags)
        {
            char antenna = antennaTag.charAt(0);
            if (!tags.containsKey(antenna))
            {
                tags.put(antenna, new ArrayList<String>());
                char[] pages = new char[PAGES * 8];
                Arrays.fill(pages, '0');
                memory.put(antenna, pages);
            }
            tags.get(antenna).add(antennaTag.substring(2).toUpperCase());
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::serve, "HF60ReaderStandIn").start();
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /** The lines received so far, without their CR, in order. */
    public List<String> getReceived()
    {
        synchronized (received)
        {
            return new ArrayList<String>(received);
        }
    }

    /** Frames the content as "S" + two hex length digits + content + CR and sends it. */
    public synchronized void send(String content) throws IOException
    {
        String line = "S" + String.format("%02X", content.length()) + content;
        Socket s = client;
        if (s == null)
        {
            System.out.println("no driver connected, not sent: " + line);
            return;
        }
        System.out.println("sent:     " + line);
        s.getOutputStream().write((line + '\r').getBytes(StandardCharsets.US_ASCII));
        s.getOutputStream().flush();
    }

    public void setSilent(boolean silent)
    {
        this.silent = silent;
    }

    public void close() throws IOException
    {
        server.close();
        Socket s = client;
        if (s != null)
            s.close();
    }

    private void serve()
    {
        while (!server.isClosed())
        {
            try (Socket s = server.accept())
            {
                client = s;
                InputStream in = s.getInputStream();
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = in.read()) != -1)
                {
                    if (c == '\r')
                    {
                        handle(line.toString());
                        line.setLength(0);
                    }
                    else if (c != '\n')
                        line.append((char) c);
                }
            }
            catch (IOException e)
            {
                // The client went away or the stand-in was closed; serve the next one.
            }
            client = null;
        }
    }

    private void handle(String line) throws IOException
    {
        System.out.println("received: " + line);
        received.add(line);
        String reply = answer(line);
        if (reply != null && !silent)
            send(reply);
    }

    /** The reply content for one received line, or null for a line that is never answered. */
    private String answer(String line)
    {
        // The sensor confirmation "b" + id + port and the error acknowledgment "S02e0" get no reply.
        if (!line.startsWith("S") || line.startsWith("b", 3) || line.equals("S02e0"))
            return null;
        try
        {
            String content = line.substring(3);
            if (Integer.parseInt(line.substring(1, 3), 16) != content.length())
                return "E" + id + "5";
            if (!content.substring(1, 2).equals(id))
                return "E" + id + "7";
            String rest = content.substring(2);
            switch (content.charAt(0))
            {
            case 'F':
            {
                String number = rest.substring(0, 2);
                String value = parameters.get(number);
                return "f" + id + number + (value == null ? "00" : value);
            }
            case 'P':
            {
                String number = rest.substring(0, 2);
                String value = rest.substring(2);
                parameters.put(number, value);
                String reply = "p" + id + number + value;
                if (number.equals("0B"))
                    id = value.substring(value.length() - 1);
                return reply;
            }
            case 'M':
            case 'T':
            {
                List<String> found = tags.get(rest.charAt(0));
                if (found == null)
                    return "E" + id + "4";
                StringBuilder reply = new StringBuilder();
                reply.append(Character.toLowerCase(content.charAt(0))).append(id).append(rest.charAt(0));
                reply.append(String.format("%02X", found.size()));
                for (String tag : found)
                {
                    if (content.charAt(0) == 'T')
                        reply.append(parameters.get("20"));
                    reply.append(tag);
                }
                return reply.toString();
            }
            case 'X':
            case 'W':
            {
                char antenna = rest.charAt(0);
                if (content.charAt(0) == 'W' && rest.length() == 3)
                {
                    outputs.put(antenna, rest.substring(1));
                    return "w" + id + rest;
                }
                char[] pages = memory.get(antenna);
                if (pages == null)
                    return "E" + id + "4";
                int start = Integer.parseInt(rest.substring(1, 3), 16) * 8;
                int length = Integer.parseInt(rest.substring(3, 5), 16);
                if (content.charAt(0) == 'X')
                    return "x" + id + rest.substring(0, 5) + new String(pages, start, length);
                String data = rest.substring(5);
                if (data.length() != length)
                    return "E" + id + "5";
                data.getChars(0, length, pages, start);
                return "w" + id + rest.substring(0, 5);
            }
            case 'Q':
            {
                String states = outputs.get(rest.charAt(0));
                return "q" + id + rest.charAt(0) + (states == null ? "00" : states);
            }
            case 'N':
                outputs.clear();
                return "n" + id;
            case 'H':
                return "h" + id + SERIAL_NUMBER;
            case 'V':
            {
                StringBuilder reply = new StringBuilder("v" + id);
                for (char c : SOFTWARE_VERSION.toCharArray())
                    reply.append(String.format("%02X", (int) c));
                return reply.toString();
            }
            default:
                return "E" + id + "5";
            }
        }
        catch (RuntimeException e)
        {
            // A malformed request (short, bad hex, outside the memory) is invalid content.
            return "E" + id + "5";
        }
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 2)
        {
            System.err.println("usage: HF60ReaderStandIn PORT ID [ANTENNA:TAG ...]");
            System.exit(2);
        }
        HF60ReaderStandIn standIn = new HF60ReaderStandIn(Integer.parseInt(args[0]), args[1],
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("HF60 reader stand-in, reader id " + standIn.id + ", listening on 127.0.0.1:" + standIn.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
        {
            if (!line.isEmpty())
                standIn.send(line);
        }
    }
}
