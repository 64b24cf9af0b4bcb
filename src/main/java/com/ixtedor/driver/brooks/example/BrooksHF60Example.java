package com.ixtedor.driver.brooks.example;

import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.ixtedor.driver.brooks.BrooksException;
import com.ixtedor.driver.brooks.BrooksHF60Message;
import com.ixtedor.driver.brooks.BrooksHF60MessageListener;
import com.ixtedor.driver.brooks.BrooksHF60Reader;
import com.ixtedor.driver.brooks.BrooksHF60TagMessage;

/**
 * Connects to a reader (or the stand-in in stubs/), prints its identity and the tags on antenna 1,
 * then prints every sensor and tag message that arrives until Enter is pressed.
 */
public class BrooksHF60Example
{
    private static final Logger logger = Logger.getLogger(BrooksHF60Example.class.getName());

    public static void main(String[] args) throws IOException, BrooksException
    {
        // Log to the console, warnings and errors only (the poller logs its errors).
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        logger.trace("main :: enter");
        if (args.length != 2)
        {
            System.err.println("usage: BrooksHF60Example HOST PORT");
            System.exit(2);
        }

        BrooksHF60Reader reader = new BrooksHF60Reader(args[0], Integer.parseInt(args[1]));
        reader.addBrooksHF60TagMessageListener(new BrooksHF60MessageListener()
        {
            public void messageReceived(BrooksHF60Message message)
            {
                System.out.println("Received: " + message);
            }
        });

        System.out.println("Serial number: " + reader.getSerialNumber());
        System.out.println("Software version: " + reader.getSoftwareVersion());
        System.out.println("Transponder type: " + reader.getTransponderTypeParameter());
        for (BrooksHF60TagMessage tag : reader.scan(1))
        {
            System.out.println("Tag on antenna 1: " + tag);
        }

        System.out.println("Waiting for messages; press Enter to stop.");
        System.in.read();

        reader.disconnect();
        logger.trace("main :: exit");
    }
}
