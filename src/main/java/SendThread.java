/**
 * Sends one billing text message off the UI thread and moves the SmsCanvas on from the result. It
 * works on the record at the canvas's current index. For the first message of a type-1 record it
 * sends the product's free number and code; otherwise it sends the record's code and destination.
 * Result 0 counts the message and saves the records, while results 1 to 3 return the canvas to
 * state 0.
 */
final class SendThread extends Thread
{
    private SmsCanvas screen;
    SendThread(SmsCanvas scr)
    {
        screen = scr;
    }
    public final void run()
    {
        byte bRet;
        if (screen.getRecords()[screen.getIndex()].type == 1)//free sms
        {
            if (screen.getRecords()[screen.getIndex()].index == 0)//first message goes to the free number
            {
                bRet = SmsSender.sendTextSms(screen.product.getFreeNumber(), screen.product.getFreeCode());
            }
            else
                bRet = SmsSender.sendTextSms(screen.getRecords()[screen.getIndex()].code, screen.getRecords()[screen.getIndex()].destination);
        }
        else
            bRet = SmsSender.sendTextSms(screen.getRecords()[screen.getIndex()].code, screen.getRecords()[screen.getIndex()].destination);
        switch (bRet)
        {
            case 0://success
                screen.getRecords()[screen.getIndex()].index++;
                // Once index reaches shortCode, the canvas goes to state 2 and the marker bytes
                // that loadAndCheck tests are written. For example, shortCode 4 ends on the fourth
                // success, and each earlier success reopens the prompt scrolled to the top.
                if (screen.getRecords()[screen.getIndex()].index >= screen.getRecords()[screen.getIndex()].shortCode)//all succeed
                {
                    screen.setState(2);
                    //store the registration mark
                    BillingCodes rec = screen.getRecords()[screen.getIndex()];
                    rec.buffer[0] = 4;
                    rec.buffer[1] = 3;
                    rec.buffer[2] = 3;
                    rec.buffer[3] = 2;
                    rec.buffer[4] = 4;
                }
                else
                {
                    screen.resetScroll(0);
                    screen.setState(0);//send the next message
                }
                screen.saveRecords();
            break;
            case 1:
                screen.setState(0);
            break;
            case 2:
                screen.setState(0);
            return;
            case 3:
            	screen.setState(0);
            return;
        }
    }
}
