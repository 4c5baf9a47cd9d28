import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Builds SMS billing routes from the "/dcn.bin" resource. All the work is done by the static
 * helpers; the instance fields are only initialised.
 */
public class BillingCodes {
    public int type;
    public String code;
    public String destination;
    public String description;
    public int shortCode;
    public int price;
    public byte buffer[];
    public int index;

    /**
     * The context argument is not used; buffer is always five bytes long.
     */
    public BillingCodes(SmsCanvas context) {
        type = 0;
        code = new String();
        destination = new String();
        description = new String();
        shortCode = 0;
        price = 0;
        buffer = new byte[5];
        index = 0;
    }

    /**
     * Returns {destination, text}. Any failure here, including a missing key or a missing '|',
     * becomes IllegalArgumentException.
     */
    private static String[] buildFreeRoute(String cpId, String gameId, String actionId, String modelId, String amount) {
        String freeCode;
        String freeDest;
        String codes[];
        String dests[];
        int i;
        try {
            String config = readConfig();
            freeCode = decodeCode(findConfigValue(config, "DJFreeCode"));
            freeDest = decodeCode(findConfigValue(config, "DJFreeDest"));
            // 59 is ';'. When a list is given, one entry is chosen by the clock, and the
            // destination list must have at least as many entries as the code list.
            if(freeCode.indexOf(59) > 0) {
            codes = splitString(freeCode, ";");
            dests = splitString(freeDest, ";");
            i = (int)(System.currentTimeMillis() % (long)codes.length);
            freeCode = codes[i];
            freeDest = dests[i];
            }
            // 124 is '|'. With code "AB|CD", ids "001","002","03","004" and amount "10", the text
            // is "AB00100203004CD-10".
            i = freeCode.indexOf(124);
            String text = freeCode.substring(0, i) + cpId + gameId + actionId + modelId + freeCode.substring(i + 1) + "-" + amount;

            return (new String[]{
                freeDest, text
            });
        } catch(Exception exception) {
            throw new IllegalArgumentException("\u672a\u627e\u5230\u514d\u8d39\u4ee3\u7801\uff01");
        }
    }

    /**
     * Returns {destination, text, count "1" or "2", description, "true"/"false" for an X-prefixed
     * destination}.
     */
    private static String[] buildSmsRoute(String cpId, String gameId, String actionId, String modelId) {
        int i;
        boolean prefixed;
        boolean useShortCode1;
        String smsCode;
        String smsDest;
        String smsDesc;
        String shortCodes;
        String text;
        String codes[];
        String dests[];
        String descs[];
        int j;
        try {
            String config = readConfig();
            String code1 = findConfigValue(config, "DJSMSCode1");
            String code2 = findConfigValue(config, "DJSMSCode2");
            if((code1 == null || code1.length() == 0) && (code2 == null || code2.length() == 0))
                throw new IllegalArgumentException("\u5fc5\u987b\u63d0\u4f9b\u81f3\u5c11\u4e00\u4e2a\u6536\u8d39\u4ee3\u7801\uff01");
            // The second code is picked about 70% of the time, or always when the first is missing
            if((code2 != null && code2.length() > 0 && System.currentTimeMillis() % 10L < 7L) || code1 == null || code1.length() == 0) {
                smsCode = decodeCode(code2);
                smsDest = decodeCode(findConfigValue(config, "DJSMSDest2"));
                smsDesc = findConfigValue(config, "DJSMSDesc2");
                shortCodes = findConfigValue(config, "DJSMSShortCode2");
                boolean useShortCode2 = "1".equals(shortCodes);
                // Destination, description and short-code lists are indexed by the same choice, so
                // each must be at least as long as the code list.
                if(smsCode.indexOf(59) > 0) {
                codes = splitString(smsCode, ";");
                dests = splitString(smsDest, ";");
                descs = splitString(smsDesc, ";");
                int choice = (int)(System.currentTimeMillis() % (long)codes.length);
                // A per-entry short-code list overrides the single flag read above.
                if(shortCodes != null && shortCodes.length() > 0) {
                    String shortCodeList[] = splitString(shortCodes, ";");
                    useShortCode2 = "1".equals(shortCodeList[choice]);
                }
                smsCode = codes[choice];
                smsDest = dests[choice];
                smsDesc = descs[choice];
                }

                // The "X" prefix is stripped from the returned destination. It makes the text only
                // the part before '|', and it makes createPayment add the free route.
                prefixed = smsDest.toUpperCase().startsWith("X");
                i = smsCode.indexOf(124);
                if(prefixed) {
                    text = smsCode.substring(0, i); 
                }  else {
                // In short-code form, the part after '|' is a channel number that is joined to the
                // ids and sent as five base-62 characters.
                text  = ((useShortCode2) ? (smsCode.substring(0, i) + encodeId(cpId, gameId, smsCode.substring(i + 1))) : (smsCode.substring(0, i) + cpId + gameId + actionId + modelId + smsCode.substring(i + 1)));
                }
                return (new String[]{
                    prefixed ? smsDest.substring(1) : smsDest, text, "2", smsDesc,prefixed ? "true" :"false"
                });
            }

            // Reached only when the second code was not chosen.
            smsCode = decodeCode(code1);
            smsDest = decodeCode(findConfigValue(config, "DJSMSDest1"));
            smsDesc = findConfigValue(config, "DJSMSDesc1");
            shortCodes = findConfigValue(config, "DJSMSShortCode1");
            useShortCode1 = "1".equals(shortCodes);
            if(smsCode.indexOf(59) > 0) {
            	codes = splitString(smsCode, ";");
            	dests = splitString(smsDest, ";");
            	descs = splitString(smsDesc, ";");
                int choice = (int)(System.currentTimeMillis() % (long)codes.length);
                if(shortCodes != null && shortCodes.length() > 0) {
                    String shortCodeList[] = splitString(shortCodes, ";");
                    useShortCode1 = "1".equals(shortCodeList[choice]);
                }
                smsCode = codes[choice];
                smsDest = dests[choice];
                smsDesc = descs[choice];
            }

            prefixed = smsDest.toUpperCase().startsWith("X");
            j = smsCode.indexOf(124);
            if(prefixed) {
                text = 	smsCode.substring(0, j);
            } else {
            text = ((useShortCode1) ? (smsCode.substring(0, j) + encodeId(cpId, gameId, smsCode.substring(j + 1))) : (smsCode.substring(0, j) + cpId + gameId + actionId + modelId + smsCode.substring(j + 1)));
            }
            return (new String[]{
                prefixed ? smsDest.substring(1) : smsDest, text, "1", smsDesc, prefixed ? "true" :"false"
            });
           
        } catch(IOException ioexception) {
             ioexception.printStackTrace();
            throw new IllegalArgumentException("\u672a\u627e\u5230\u6536\u8d39\u4ee3\u7801\uff01");
        }
    }

    /**
     * cpId and gameId must be exactly three digits. A given actionId must be two digits and a
     * given modelId three. Amount is one or two digits.
     */
    public static SmsProduct createPayment(String cpId, String gameId, String actionId, String modelId, String amount) {
        if(cpId == null || gameId == null || cpId.length() != 3 || gameId.length() != 3 || !isNumeric(cpId) || !isNumeric(gameId))
            throw new IllegalArgumentException("\u65e0\u6548\u5382\u5546\u3001\u6e38\u620fID\uff01");
        if(actionId != null && (actionId.length() != 2 || !isNumeric(actionId))) 
            throw new IllegalArgumentException("\u65e0\u6548\u52a8\u4f5cID\uff01");
        if(modelId != null && (modelId.length() != 3 || !isNumeric(modelId))) 
            throw new IllegalArgumentException("\u65e0\u6548\u673a\u578bID\uff01");
        if(amount == null || amount.length() > 2 || !isNumeric(amount)) 
            throw new IllegalArgumentException("\u65e0\u6548\u8ba1\u8d39\u91d1\u989d\uff01");
        int amountValue = Integer.parseInt(amount);
        // The amount is divided by the message count, which can be 2. An amount of 10 with count 2
        // gives a price of 5 per message.
        if(amountValue % 2 != 0) 
            throw new IllegalArgumentException("\u65e0\u6548\u8ba1\u8d39\u91d1\u989d\uff01");
        SmsProduct payItem = new SmsProduct();
        // The defaults keep the ids at fixed widths inside the message text.
        if(modelId == null) modelId = "000";
        if(actionId == null) actionId = "00";
        int total = Integer.parseInt(amount);
        String route[] = buildSmsRoute(cpId, gameId, actionId, modelId);
        int count = Integer.parseInt(route[2]);
        payItem.setSendNumber(route[0]);
        payItem.setDescription(route[1]);
        payItem.setCount(count);
        payItem.setTitle(route[3]);
        payItem.setPrice( total / count);
        boolean hasFreeRoute = route[4].equals("true");
        if(hasFreeRoute) { 
	        String freeRoute[] = buildFreeRoute(cpId, gameId, actionId, modelId, amount);
	        payItem.setFreeNumber(freeRoute[0]);
	        payItem.setFreeCode(freeRoute[1]);
        }
        return payItem;
    }

    /**
     * Accepts anything Integer.parseInt accepts, so a leading sign also passes.
     */
    private static boolean isNumeric(String value) {
        try {
            Integer.parseInt(value);
        } catch(Exception exception) {
            return false;
        }
        return true;
    }

    private static String readConfig() throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        InputStream stream = null;
        try {
        	stream = new Object().getClass().getResourceAsStream("/dcn.bin");
            byte[] data = new byte[512];
            int len = 0;
            // read returns -1 at end of stream, so the loop stops there.
            while((len = stream.read(data)) > 0) {
                content.write(data, 0, len);
            }
        }
        finally {
            if(stream != null) stream.close();
        }
        // Carriage returns become spaces so that trim in findConfigValue removes them.
        return new String(content.toByteArray(), "UTF-8").replace('\r',' ');
    }

    /**
     * Returns the text after the first ':' on the first line that starts with key, or null. Only
     * lines ending in '\n' are searched, and a key matches as a prefix.
     */
    private static String findConfigValue(String config, String key) {
        int end = config.indexOf("\n");
        for(int start = 0; end > 0; end = config.indexOf("\n", start)) {
            String line = config.substring(start, end).trim();
            if(line.startsWith(key))
                return line.substring(line.indexOf(':') + 1);
            start = end + 1;
        }
        return null;
    }

    /**
     * Keeps empty fields: "a;;b;" gives {"a","","b",""}, and "" gives {""}.
     */
    private static String[] splitString(String text, String separator)  {
    	 Vector<String> sub = new Vector<String>();
        int len = separator.length();
        int start = 0;
        int end;
        for(; text.indexOf(separator, start) >= start; start = end + len) {
            end = text.indexOf(separator, start);
            if(end == start)
                sub.addElement("");
            else
                sub.addElement(text.substring(start, end));
        }
        if(start < text.length())
            sub.addElement(text.substring(start));
        else
            sub.addElement("");
        String result[] = new String[sub.size()];
        sub.copyInto(result);
        return result;
    }

    // Drops the trailing character and shifts digits and upper-case letters back to their plain values
    private static String decodeCode(String code) {
        // Drops the last character; empty input throws.
        code = code.substring(0, code.length() - 1);
        byte[] data = code.getBytes();
        byte[] out = new byte[data.length];
        for(int i = 0; i < data.length; i++) {
            byte c = data[i];
            // Digits '0'-'2' become '7'-'9' and '3'-'9' become '0'-'6'. 'A'-'C' become 'X'-'Z' and
            // 'D'-'Z' become 'A'-'W'. Other bytes are unchanged.
            if(c >= 48 && c <= 57)
                c += c <= 50 ? 7 : -3;
            else
            if(c >= 65 && c <= 90)
                c += c <= 67 ? 23 : -3;
            out[i] = c;
        }
        return new String(out);
    }



    // Encodes the joined ids in base 62 and left-pads the result with zeros to five characters
    private static String encodeId(String cpId, String gameId, String channelId) {
        String allIdStr =cpId+ gameId+channelId;
        // The joined ids must fit in an int, otherwise NumberFormatException is thrown.
        int allId = Integer.parseInt(allIdStr);
        // 916132831 is 62^5 - 1, the largest value that fits in five base-62 characters.
        if(allId > 916132831){
        	throw new IllegalArgumentException(new StringBuffer("cpId:").append(cpId).append("gameId:").append(gameId).append("channelId:").append(channelId).append(", too large! unsupports!@_@").toString());
        }
        byte[] bb =  new byte[200];
        int index = 0;
        // Digits come out least significant first: 0-9 map to '0'-'9', 10-35 to 'A'-'Z' and 36-61
        // to 'a'-'z'. For example, 62 gives '0' then '1', which reads "10".
        while (true) {
            int left = allId % 62;
            if (left >= 10 && left < 36) {
                bb[index++] = (byte)(left - 10 + 65);
            } else if (left >= 36 && left < 62) {
            	bb[index++] = (byte)(left - 36 + 97);
            } else {
            	bb[index++] = (byte)(left + 48);
            }
            if (allId < 62) {
                break;
            }
            allId = (allId - left) / 62;
        }
        String encoded = new String(trimPositive(bb));
        int padding = 5 - encoded.length();
        if (padding == 0) {
            return encoded;
        }
        StringBuffer padded = new StringBuffer();
        for (int i = 0; i < padding; i++) {
            padded.append('0');
        }
        padded.append(encoded);
        return padded.toString();
    }

    /**
     * Returns the filled leading run of bb in reverse order, for example {'a','b',0,0} gives "ba".
     * This relies on every written byte being positive.
     */
    private static byte[] trimPositive(byte[] bb) {
        byte[] temp = new byte[bb.length];
        int count = 0;
        for (int i = 0; i < bb.length; i++) {
            byte b = bb[i];
            if (b > 0)
                count++;
            temp[(bb.length - i - 1)] = b;
        }
        byte[] tgt = new byte[count];
        for (int i = 0; i < count; i++) {
            tgt[i] = temp[(temp.length - count + i)];
        }
        return tgt;
    }

	/**
	 * Leaves every field at its default, so the strings and buffer stay null.
	 */
	public BillingCodes() {
		super();
	}
    
}
