import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
{
    /**
     * Returns 0 when sent. A SecurityException returns 3 while opening or building the message and
     * 1 when sending. Any other failure returns 2. The finally block closes a connection left open
     * by a failure.
     */
    public static byte sendTextSms(String address, String text)
    {
        Connection messageconnection = null;
        int stage = 0;
        try
        {
            stage = 1;
            String url = "sms://" + address;
            MessageConnection connection = (MessageConnection)Connector.open(url);
            messageconnection = connection;
            TextMessage textmessage = (TextMessage)connection.newMessage("text");
            textmessage.setPayloadText(text);
            stage = 2;
            connection.send(textmessage);
            messageconnection.close();
            messageconnection = null;
            return 0;
        } catch(SecurityException securityexception) {
            return stage != 1 ? (byte)1 : 3;
        } catch(IOException ioexception) {
           ioexception.printStackTrace();
            return 2;
        } catch(Exception exception) {
        exception.printStackTrace();
            return 2;
        } finally {
            try
            {
                if(messageconnection != null)
                    messageconnection.close();
            } catch(Exception exception1) {
            exception1.printStackTrace();
            }
        }
        
    }
}
