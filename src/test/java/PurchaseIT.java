/*
 * Takes New game through the story to the purchase offer (screen 16) and checks what the game
 * sends through the carrier and what it records. An undelivered message changes nothing, four
 * delivered ones register the game and lead to the tutorial, and leaving part way stores no mark.
 * The helpers read the SMS object in the canvas field sc, its first offer record and its state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class PurchaseIT
{
    /**
     * The last five bytes expected in record 1 of the smsinfo7 store once every message is paid.
     */
    static final byte[] MARK = {4, 3, 3, 2, 4};

    @After
    public void unpaid()
    {
        Connection.setDelivering(false);
        // Both carrier fields are static; clearing the handed list lets each test count messages
        // from zero.
        Connection.getHanded().clear();
    }

    static Object sms() throws Exception
    {
        return Phone.get("sc");
    }

    static Object offer() throws Exception
    {
        return ((Object[]) Phone.get(sms(), "records"))[0];
    }

    static int smsState() throws Exception
    {
        return (Integer) Phone.get(sms(), "state");
    }

    /** New game and the story, to the offer. */
    static void toOffer() throws Exception
    {
        Phone.startToMenu();
        Phone.menu(0);
        Phone.story();
        assertEquals(16, Phone.screen());
    }

    /** Soft1 on the offer, and the wait until the send is over. */
    static void send() throws Exception
    {
        int handed = Connection.getHanded().size();
        Phone.key(Phone.SOFT1);
        // Waiting for both the new message and a state other than 1, not the count alone, keeps
        // the next check from reading the state too early.
        Phone.waitFor("the send", () -> Connection.getHanded().size() == handed + 1 && smsState() != 1);
    }

    static byte[] mark(byte[] record)
    {
        // Takes the last five bytes, for example bytes 3 to 7 of an 8-byte record; a null record,
        // meaning no store, stays null.
        return record == null ? null : Arrays.copyOfRange(record, record.length - 5, record.length);
    }

    @Test
    public void unpaidSendReturnsToTheOfferAndStoresNothing() throws Exception
    {
        toOffer();
        // dcn.bin: one yuan a message, four messages
        assertEquals(1, Phone.get(offer(), "price"));
        assertEquals(4, Phone.get(offer(), "shortCode"));
        send();
        assertArrayEquals(new String[] {"5550100", "PAY55704300000", "not delivered"}, Connection.getHanded().get(0));
        // The failed send leaves the offer on screen, state 0 and the message index 0, and creates
        // no smsinfo7 store.
        assertEquals(16, Phone.screen());
        assertEquals(0, smsState());
        assertEquals(0, Phone.get(offer(), "index"));
        assertNull(Phone.record("smsinfo7"));
        // back with nothing sent: the main menu
        Phone.key(Phone.SOFT2);
        assertEquals(2, Phone.screen());
    }

    @Test
    public void paidSendsRegisterAndGoOnToTheTutorial() throws Exception
    {
        toOffer();
        send();
        assertEquals(0, Phone.get(offer(), "index"));
        // the retry, once the carrier delivers
        Connection.setDelivering(true);
        for (int i = 1; i <= 4; i++)
        {
            send();
            // Each delivered message advances the offer's index by one, so four sends after the
            // failed one take it from 0 to 4.
            assertEquals(i, Phone.get(offer(), "index"));
        }
        Vector<String[]> handed = Connection.getHanded();
        assertEquals(5, handed.size());
        assertEquals("delivered", handed.get(4)[2]);
        assertEquals(2, smsState());
        // More than 100 pixels differing from white in the band from y 100 to 145 show that text
        // is drawn on the paid screen.
        assertTrue(StartIT.text(Phone.paint(), 0xffffff, 0, 100, 320, 145) > 100);
        assertArrayEquals(MARK, mark(Phone.record("smsinfo7")));
        Phone.key(Phone.FIRE);
        assertEquals(9, Phone.screen());
        Phone.waitScreen(13);
        // the next New game finds the mark and skips the offer
        Phone.restart();
        Phone.waitScreen(1);
        Phone.key(Phone.SOFT2);
        Phone.menu(0);
        Phone.story();
        // The restart keeps the record stores, so the mark sends New game from the story straight
        // to the boat (9), and the carrier's count stays at 5.
        assertEquals(9, Phone.screen());
        assertEquals(5, handed.size());
    }

    @Test
    public void backAfterOneOfSeveralMessagesPromptsForTheRest() throws Exception
    {
        toOffer();
        Connection.setDelivering(true);
        send();
        Phone.key(Phone.SOFT2);
        assertEquals(3, smsState());
        Phone.key(Phone.SOFT2);
        assertEquals(0, smsState());
        assertEquals(16, Phone.screen());
        Phone.key(Phone.SOFT2);
        assertEquals(3, smsState());
        Phone.key(Phone.SOFT1);
        assertEquals(2, Phone.screen());
        byte[] record = Phone.record("smsinfo7");
        // After one of four messages the store exists, but its record does not end with MARK.
        assertTrue(record != null && !Arrays.equals(MARK, mark(record)));
    }

    @Test
    public void paymentRulesRefuseBadIdsAndAmounts()
    {
        String[][] bad = {
            {null, "043", "00", "000", "4"}, {"55", "043", "00", "000", "4"}, {"557", "04x", "00", "000", "4"},
            {"557", "043", "0", "000", "4"}, {"557", "043", "0a", "000", "4"},
            {"557", "043", "00", "00", "4"}, {"557", "043", "00", "abc", "4"},
            {"557", "043", "00", "000", null}, {"557", "043", "00", "000", "100"}, {"557", "043", "00", "000", "x"},
            {"557", "043", "00", "000", "3"}};
        // Each row breaks one of the five arguments. Only IllegalArgumentException is caught, so
        // any other exception, or the AssertionError thrown by fail, fails the test.
        for (String[] ids : bad)
            try
            {
                BillingCodes.createPayment(ids[0], ids[1], ids[2], ids[3], ids[4]);
                fail("accepted " + Arrays.toString(ids));
            }
            catch (IllegalArgumentException expected)
            {
            }
    }
}
