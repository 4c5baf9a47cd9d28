/*
 * Stand-in for the WMA API (JSR 120) that MicroEmulator 2.0.4 lacks and no
 * served package provides: only the members that SmsSender calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    public Message newMessage(String type);

    public void send(Message message) throws IOException;
}
