/*
 * Stand-in for the phone network's SMS carrier, which bills the messages it
 * delivers. MicroEmulator opens it for Connector.open("sms://number").
 * It answers unpaid: send throws an IOException (not delivered) unless a
 * test's own call to setDelivering(true) has set it to deliver. It prints
 * each message it is handed and keeps them for a test to read.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    private static boolean delivering = false;
    private static final Vector<String[]> handed = new Vector<String[]>();
    private String number;

    public static void setDelivering(boolean deliver)
    {
        delivering = deliver;
    }

    /** Each message handed over so far: number, text, "delivered" or "not delivered". */
    public static Vector<String[]> getHanded()
    {
        return handed;
    }

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        Connection connection = new Connection();
        connection.number = name.substring(name.indexOf("://") + 3);
        return connection;
    }

    public Message newMessage(String type)
    {
        return new Text();
    }

    public void send(Message message) throws IOException
    {
        String[] record = {number, ((Text)message).text, delivering ? "delivered" : "not delivered"};
        handed.addElement(record);
        System.out.println("SMS carrier: to " + record[0] + ": " + record[1] + " (" + record[2] + ")");
        if (!delivering)
            throw new IOException("SMS not delivered: unpaid");
    }

    public void close()
    {
    }

    private static final class Text implements TextMessage
    {
        private String text;

        public void setPayloadText(String text)
        {
            this.text = text;
        }
    }
}
