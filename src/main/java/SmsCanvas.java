/*
 * Runs the SMS payment screen: it restores or builds billing records, draws the text for the
 * current state, handles keys and stores progress in a record store. loadAndCheck reads the
 * records back and returns true when the first record carries the completion marker; otherwise it
 * fills an unsent record from BillingCodes.createPayment. paint and handleKey both switch on
 * state, and key 0 or 6 in state 0 starts a SendThread, which sets the next state and calls
 * saveRecords. drawMessages sets lineCount, and paint and handleKey use it to bound scrolling.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Works on one BillingCodes slot (records.length is 1) chosen by index, which loadAndCheck resets
 * to 0. The array is shared with SendThread through getRecords.
 */
public final class SmsCanvas 
{
    private SokobanCanvas game;
    /**
     * State 0 is the payment prompt, 1 is sending, 2 is finished, and 3 is the overlay shown when
     * leaving with messages unsent. States 4 and 5 are notices that go back to 0 on key 0 or 6.
     */
    private int state;
    /**
     * Set by loadAndCheck when the current record has nothing sent; SendThread reads its free
     * number and code for the first message of a type-1 record.
     */
    SmsProduct product;
    private static SmsSender sender = new SmsSender();
    private BillingCodes[] records = new BillingCodes[1];
    private int index = 0;
    /**
     * Whole text rows scrolled off the top. handleKey never lowers it below 0 and stops raising it
     * once the last line is visible.
     */
    private int scrollOffset = 0;
    /**
     * Wrapped line count from the latest drawMessages call; it stays 0 until state 0 or 3 is first
     * painted.
     */
    private int lineCount = 0;
    /**
     * Draws a downward triangle of seven rows from y down, where row k spans columns 157+k*3/6 to
     * 163-k*3/6. Integer division gives widths 7, 7, 5, 5, 3, 3, 1 (k=2 gives 158..162). The x and
     * w arguments do not change the drawing.
     */
    private static void drawArrowDown(Graphics g, int x, int y, int w)
    {
    	for(int k=0;k<=6;k++)
    	{
        	g.drawLine(157+k*3/6, y, 163-k*3/6, y);
        	y++;
    	}
    }
    /**
     * Same row widths as drawArrowDown but stepping y upward, so the tip ends 6 pixels above y.
     * paint draws this at 227 and the down arrow at 230, stacking the two.
     */
    private static void drawArrowUp(Graphics g, int x, int y, int w)
    {
    	for(int k=0;k<=6;k++)
    	{
	        g.drawLine(157+k*3/6, y, 163-k*3/6, y);
	        y--;
    	}
    }
    /**
     * Gives every slot a BillingCodes so loadAndCheck and saveRecords can read and write each
     * slot's fields.
     */
    public SmsCanvas(SokobanCanvas gameObj)
    {
        game = gameObj;
        for (int i = 0; i < records.length; i++)
            records[i] = new BillingCodes(this);
    }
    /**
     * Restores billing progress and reports whether payment is already complete. It returns true
     * only when the first record holds the marker SendThread writes. It returns false otherwise,
     * including when createPayment fails, in which case product keeps its old value.
     */
    public final boolean loadAndCheck(int index1)
    {
        try
	    {
	        String sCpPasid = "smsinfo";
	        byte[] tmp=null;
	        // The stored record is a count followed, per slot, by type, code, destination,
	        // description, shortCode, price, index and five marker bytes, in the order saveRecords
	        // writes them. A null result skips loading and keeps the constructor's defaults.
	        if ((tmp = readRecord(sCpPasid + "7")) != null)
    	    {
                ByteArrayInputStream bis = new ByteArrayInputStream(tmp);
                DataInputStream dis = new DataInputStream(bis);
                int length = dis.readInt();
                // A stored count above records.length raises an index exception, which the
                // Throwable catch prints, leaving the remaining reads undone.
                for (int i = 0; i < length; i++)
                {
					records[i].type = dis.readInt();     
			        records[i].code = dis.readUTF();
			        records[i].destination = dis.readUTF();
			        records[i].description = dis.readUTF();
			        records[i].shortCode = dis.readInt();
			        records[i].price = dis.readInt();
			        records[i].index = dis.readInt();
			        for(int j=0;j<5;j++)
			        records[i].buffer[j] = dis.readByte();
                }
                bis.close();
                dis.close();
   		    }
	    }
	    catch(Throwable ex)
	    {
	        System.out.println(ex.getMessage());
	    }
        // Reset whether or not loading worked, so each call starts at the first record, the prompt
        // state and the top of the text.
        index = 0;
        state = 0;
        scrollOffset = 0;
        //the registration mark is stored once all messages were sent
        BillingCodes rec = records[index];
        // Tests the five bytes SendThread writes after the final successful message.
        boolean registered = rec.buffer[0] == 4 &&
                rec.buffer[1] == 3 &&
                rec.buffer[2] == 3 &&
                rec.buffer[3] == 2 &&
                rec.buffer[4] == 4;
        if (registered)
            return true;
        // Rebuilding only when index is 0 keeps a partly paid record's stored fields, so the
        // remaining count stays as saved.
        if (records[index].index == 0)//nothing sent yet: load the billing data
        {
            try
            {
                product = BillingCodes.createPayment("557", "043", "00", "000", "4");
            }
            catch (Exception ex1)
            {
                ex1.printStackTrace();
                return false;
            }
	        // Field mapping as written: code comes from getSendNumber, destination from
	        // getDescription, description from getTitle, shortCode (messages to send) from
	        // getPrice and price (per message) from getCount. For example, getPrice 3 and getCount
	        // 2 give shortCode 3 and price 2.
	        records[index].code = product.getSendNumber();
	        records[index].destination = product.getDescription();
	        records[index].description = product.getTitle();
	        records[index].shortCode = product.getPrice();
	        records[index].price = product.getCount();
	        records[index].type = 0;
	        // Both free values must be non-null for type 1. The extra message is the free one sent
	        // first, so the example above becomes shortCode 4 with a paid total of (4-1)*2 = 6.
	        if (product.getFreeNumber() != null && product.getFreeCode() != null)
	        {
	            records[index].type = 1;
	            records[index].shortCode++;//one extra free message
	        }
        }
        return false;
    }
  	/**
  	 * Redraws the whole 320x240 screen for the current state. States 0 and 3 draw scrollable text
  	 * through drawMessages, which also refreshes lineCount for the arrows and for key scrolling.
  	 */
  	public final void paint(Graphics g)
  	{
  	    int fontHeight = SokobanCanvas.fontHeight, fontWidth = SokobanCanvas.fontWidth;
		g.setColor(0xffffff);
    	g.fillRect(0, 0, 320, 240);
    	g.setColor(0x000000);
		switch (state)
		{
		    case 0: case 3:
			    // With nothing sent, three messages are drawn: a cost summary built from price,
			    // shortCode and the total, then the record's description, then a progress line.
			    if (records[index].index == 0)//nothing sent yet
				{
	                StringBuffer sb = new StringBuffer();
	                String[] messages = new String[3];
				    // Only index 0 gets an opening sentence; any other index starts the summary
				    // directly with the price.
				    switch (index)
				    {
				        case 0:
	                        sb.append("\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5c06\u83b7\u53d6\u5168\u65b0\u7684\u8425\u6551\u4e4b\u65c5\u4f53\u9a8c\uff0c\u4fe1\u606f\u8d39");
				        break;
				    }
	                sb.append(records[index].price);
	                sb.append("\u5143/\u6761\uff0c\u5171");
	                sb.append(records[index].shortCode);
	                sb.append("\u6761\uff0c\u5408\u8ba1");
	                // Type-1 totals leave out the free message, so shortCode 4 at price 2 shows 6,
	                // the same total as a type-0 record with shortCode 3 at price 2.
	                if (records[index].type == 1)//the free message costs nothing
                        sb.append((records[index].shortCode - 1) * records[index].price);
	                else
        	            sb.append(records[index].shortCode * records[index].price);
	                sb.append("\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a02000000000");
				    messages[0] = sb.toString();
	        	    messages[1] = records[index].description;
				    // Both branches build the progress line from index and shortCode - index; the
				    // type-1 branch appends one extra fixed sentence.
				    if (records[index].type == 1)
        			{
                        sb.delete(0, sb.length());
	        		    sb.append("\u60a8\u5df2\u7ecf\u53d1\u9001");
	                    sb.append(records[index].index);
	                    sb.append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001");
                        sb.append(records[index].shortCode - records[index].index);
        		        sb.append("\u6761\u77ed\u4fe1\uff0c");
                        sb.append("\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u53d7\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002");
	    	        }
    			    else
    			    {
                        sb.delete(0, sb.length());
	        		    sb.append("\u60a8\u5df2\u7ecf\u53d1\u9001");
	                    sb.append(records[index].index);
	                    sb.append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001");
                        sb.append(records[index].shortCode - records[index].index);
        		        sb.append("\u6761\u77ed\u4fe1\u3002");
			        }
                    messages[2] = sb.toString();
                    drawMessages(g, messages, 0);
  				}
  				else//some messages already sent
                {
                    StringBuffer sb = new StringBuffer();
   	       	    	String[] messages = new String[4];
                    sb.append("\u5171\u9700\u53d1\u9001");
                    sb.append(records[index].shortCode);
                    sb.append("\u6761\u77ed\u4fe1\u3002");
                    messages[0] = sb.toString();
        	    	sb.delete(0, sb.length());
                    sb.append("\u5df2\u6210\u529f\u53d1\u9001");
                    sb.append(records[index].index);
                    sb.append("\u6761\u3002");
                    messages[1] = sb.toString();
        	    	sb.delete(0, sb.length());
                    sb.append("\u5c06\u8981\u53d1\u9001\u7b2c");
                    sb.append(records[index].index + 1);
                    sb.append("\u6761\uff0c\u70b9\u51fb\u201c\u53d1\u9001\u77ed\u4fe1\u201d\u7ee7\u7eed\u3002");
                    if (records[index].type == 1)
                    {
    	        	    sb.delete(0, sb.length());
                        sb.append("\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u53d7\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002");
                    }
                    messages[2] = sb.toString();
        	    	messages[3] = records[index].description;
                    drawMessages(g, messages, 0);
	            }
    			//soft key bar
                int x = 0, y = (240 / fontHeight - 1) * fontHeight;
                g.setColor(0xffffff);
                g.fillRect(0, y, 320, 240);
                g.setColor(0x000000);
                g.drawString("\u70b9\u64ad", 2, 240 - fontHeight - 2, 0);
                g.drawString("\u8fd4\u56de", 320 - (fontWidth << 1) - 2, 240 - fontHeight - 2, 0);
                // Both arrows appear only while lines remain below the visible rows; handleKey
                // uses the same test to stop scrolling.
                if(lineCount>scrollOffset+240/fontHeight-1)
                {
                    drawArrowUp(g, 157, 227, 6);
                	drawArrowDown(g, 163, 230, 6);
                }
            	// State 3 paints a black band over the lower third with white text and relabels
            	// both soft keys, then returns.
            	if (state == 3)
    			{
					g.setColor(0x000000);
                    g.fillRect(0, 160, 320, 80);
					g.setColor(0xffffff);
					drawWrappedText(g, "\u60a8\u8fd8\u672a\u5b8c\u6210\u4ed8\u8d39\uff0c\u5efa\u8bae\u60a8\u7ee7\u7eed\u4ed8\u8d39\u3002", 2, 170, 318, 0);
                    g.drawString("\u9000\u51fa", 2, 240 - fontHeight - 2, 0);
                    g.drawString("\u4ed8\u8d39", 320 - (fontWidth << 1) - 2, 240 - fontHeight - 2, 0);
    				return;
    			}
            	break;
            case 1:
				// Centred horizontally by assuming the text is six fontWidth cells wide.
				g.drawString("\u4fe1\u606f\u53d1\u9001\u4e2d....", (320 - fontWidth * 6) >> 1, (240 - fontHeight) >> 1, 0);
			break;
            case 2:
				// Shown after SendThread records the last success; any key then leaves this screen
				// through handleKey.
				g.drawString("\u6ce8\u518c\u6210\u529f\u611f\u8c22\u60a8\u7684\u652f\u6301", (320 - (fontWidth * 10)) >> 1, (240 - fontHeight) >> 1, 0);
				g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f", (320 - (fontWidth << 3)) >> 1, ((240 - fontHeight) >> 1) + fontHeight + 5, 0);				
			break;
            case 4:
                g.drawString("\u4fe1\u606f\u53d1\u9001\u5931\u8d25", (320 - (fontWidth << 2)) >> 1, (240 - fontHeight) >> 1, 0);
	            g.drawString("\u786e\u5b9a", 10, 240 - fontHeight - 10, 0);
        	break;
            case 5:
                g.drawString("\u65e0\u7f51\u7edc\u8fde\u63a5", (320 - (fontWidth << 2)) >> 1, (240 - fontHeight) >> 1, 0);
	            g.drawString("\u786e\u5b9a", 10, 240 - fontHeight - 10, 0);
        	break;
		}
    }
    /**
     * Handles a key code according to the state. Keys 0 and 6 confirm, key 1 leaves or cancels,
     * and keys 4 and 5 scroll.
     */
    public final void handleKey(int code)
    {
        int keyCode = code;
		switch (state)
		{
            case 0:
                switch (keyCode)
				{
	                case 0:
	                case 6:
                	    // Setting state 1 before starting the thread means keys are ignored until
                	    // SendThread sets a new state, so a second press cannot start another
                	    // send.
                	    state = 1;
        	            (new SendThread(this)).start();
				    break;
                    case 1:
                        // With messages already sent, leaving opens the state 3 overlay. With none
                        // sent, it returns to screen 2 and restarts music if sound is on.
                        if (records[index].index != 0)
                            state = 3;
			            else
            			{
    					    SokobanCanvas.screen = 2;
    				        if (game.soundEnabled)
						        game.playMusic(0, 0);
                        }
                    break;
					case 4:
         		        if (scrollOffset > 0)
                            scrollOffset--;
					break;
					case 5:
					    // Scrolls down only while lines remain below. For example, with 20 lines
					    // and fontHeight 16 the limit is 14 rows, so offset 6 stops it because 20
					    // > 6+14 fails.
					    if(lineCount>scrollOffset+240/SokobanCanvas.fontHeight-1)
					        scrollOffset++;
					break;
				}
            break;
            case 1:
            break;
			case 2:
   				// Any key after completion switches the game to screen 9 with challengeMode set
   				// and boatX reset to 0.
   				SokobanCanvas.screen = 9;
 				game.challengeMode = true;
				game.boatX = 0;
            break;
            case 3:
                switch (keyCode)
				{
	                case 0:
                        // Saving before leaving keeps the sent count for the next loadAndCheck;
                        // keys 1 and 6 return to the prompt instead.
                        saveRecords();
					    SokobanCanvas.screen = 2;
				        if (game.soundEnabled)
						    game.playMusic(0, 0);
					break;
	                case 1:
                    case 6:
                        state = 0;
					break;
					case 4:
         		        if (scrollOffset > 0)
                            scrollOffset--;
					break;
					case 5:
					    if(lineCount>scrollOffset+240/SokobanCanvas.fontHeight-1)
					        scrollOffset++;
					break;
				}
            break;
            case 4:
            case 5:
                switch (keyCode)
				{
	                case 0:
	                case 6:
    	                state = 0;
				    break;
                }
                break;
		}
    }
    /**
     * Returns record 1 of the named store. It returns null when no stores exist, the store is
     * missing or a record-store error occurs, and it never creates the store.
     */
    private static byte[] readRecord(String fileName)
    {
        byte[] tmp=null;
        try
        {
            String[] stores = RecordStore.listRecordStores();
            if (stores == null)
            {
                System.out.println("the stores is null");
                return null;
            }
            RecordStore rs = RecordStore.openRecordStore(fileName, false);
            tmp = rs.getRecord(1);
            rs.closeRecordStore();
        }
        catch(RecordStoreException rse)
        {
            System.out.println(rse);
            rse.printStackTrace();
        }
	    return tmp;
    }
    /**
     * Writes every record in the field order loadAndCheck reads and stores the bytes as record 1,
     * creating the store if needed. Errors are printed and swallowed; a null string field makes
     * writeUTF throw before the store is opened, so nothing is saved.
     */
    public final void saveRecords()
    {
	    try
	    {
	        String sCpPasid = "smsinfo";
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(buffer);
            os.writeInt(records.length);
            for (int i=0;i<records.length;i++)
	        {
	            os.writeInt(records[i].type);
	            os.writeUTF(records[i].code);
	            os.writeUTF(records[i].destination);
	            os.writeUTF(records[i].description);
	            os.writeInt(records[i].shortCode);
	            os.writeInt(records[i].price);
	            os.writeInt(records[i].index);
	            for(int j=0;j<5;j++)
	                os.writeByte(records[i].buffer[j]);
            }
	        byte[] tmp = buffer.toByteArray(), buf = tmp;
	        String fileName = sCpPasid + "7";
            try
            {
                RecordStore rs = RecordStore.openRecordStore(fileName, true);
                // In an empty store addRecord creates record ID 1, so both paths leave the data
                // where readRecord looks for it.
                if (rs.getNumRecords() == 0)
                    rs.addRecord(buf, 0, buf.length);
                else
                    rs.setRecord(1, buf, 0, buf.length);
                rs.closeRecordStore();
            }
            catch(RecordStoreNotOpenException rsnoe)
            {
                System.out.println(rsnoe);
                rsnoe.printStackTrace();
            }
            catch(InvalidRecordIDException irie)
            {
                System.out.println(irie);
                irie.printStackTrace();
            }
            catch(RecordStoreFullException rsfe)
            {
                System.out.println(rsfe);
                rsfe.printStackTrace();
            }
            catch(RecordStoreNotFoundException rsnfe)
            {
                System.out.println(rsnfe);
                rsnfe.printStackTrace();
            }
            catch(RecordStoreException rse)
            {
                System.out.println(rse);
                rse.printStackTrace();
            }
            os.close();
	        buffer.close();
	    }
	    catch(Throwable ex)
	    {
	        System.out.println(ex.getMessage());
	    }
    }
    /**
     * Greedy wrap: grows the substring from lastStart until it is wider than width, draws it
     * without the character that overflowed, and starts the next row at that character. Anchor 20
     * is TOP|LEFT. Returns the y just below the last row; for example, 3 rows with a 16-pixel font
     * and spacing 0 from y 170 return 218.
     */
    public static int drawWrappedText(Graphics g, String text, int x, int y, int width, int rowSpacing)
    {
		int row = 0, lastStart = 0;
		g.setFont(SokobanCanvas.font);
		int lineheight = SokobanCanvas.font.getHeight() + rowSpacing;
        for (int i = 1; i < text.length(); i++)
			if (SokobanCanvas.font.substringWidth(text, lastStart, i - lastStart) > width)
			{
				g.drawString(text.substring(lastStart, i - 1), x, (y + row * lineheight), 20);
				lastStart = i - 1;
				row++;
			}
        g.drawString(text.substring(lastStart, text.length()), x, (y + row * lineheight), 20);
		return y + (++row) * lineheight;
	}
	/**
	 * Counts wrapped lines with the same overflow rule into lineCount, then draws the messages one
	 * below another. Drawing starts scrollOffset rows above the top, so scrolled lines fall off
	 * screen. Every message must be non-null.
	 */
	private void drawMessages(Graphics g, String[] messages, int recScroll)
	{
		int iX = 0, iY = 0 - (scrollOffset);
		iY *= SokobanCanvas.fontHeight;
		//count the wrapped lines for scrolling
		int iLineCount=0;
        for (int j = 0; j < messages.length; j++)
			{
                int  lastStart = 0;
                int i;
				for (i = 1; i < messages[j].length(); i++)
				{
					if (game.font.substringWidth(messages[j], lastStart, i - lastStart) > 320)
					{
						lastStart = i - 1;
						iLineCount++;
 					}
				}
				// Adds one more line for the text after the last break when that remainder has
				// nonzero width.
				if (game.font.substringWidth(messages[j], lastStart, i - lastStart) > 0)
					iLineCount++;
         }
		lineCount=iLineCount;
        for (int j = 0; j < messages.length; j++)
			iY = drawWrappedText(g, messages[j], iX, iY, 320, 0);
	}
    /**
     * Returns the live array, so SendThread's changes to the current record are what paint and
     * saveRecords see.
     */
    BillingCodes[] getRecords()
    {
        return records;
    }
    int getIndex()
    {
        return index;
    }
    /**
     * SendThread calls this to report a send result; paint and handleKey act on the new state on
     * their next call.
     */
    void setState(int newState)
    {
        state = newState;
    }
    /**
     * Sets scrollOffset; SendThread passes 0 so the next prompt starts at the top.
     */
    void resetScroll(int newState)
    {
        scrollOffset = newState;
    }
}
