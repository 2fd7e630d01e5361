/*
 * Plays the terminal's side of SCP02 with the same DES helpers the card's channel uses, then
 * checks that wrapped commands reach the applet and that STORE DATA takes secrets under the
 * session DEK. open() keeps the three session keys and the last C-MAC in fields, and wrap() chains
 * each C-MAC from that last one, so wrapped commands must follow open() in order. Each test
 * selects first.
 */
package galtatra.etp.rkl.kis.applet;

import static galtatra.etp.rkl.kis.applet.Terminal.hex;
import static org.globalplatform.SecureChannel.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.globalplatform.SecureChannel;
import org.junit.Test;

/*
 * The terminal's side of an SCP02 session with the applet's security domain, level 03 (C-MAC and
 * C-DEC), and STORE DATA of secrets under the session DEK.
 */
public class SecureChannelTest
{
    /**
     * The host challenge is fixed; the card's answer still changes with its counter and random
     * card challenge.
     */
    private static final String HOST_CHALLENGE = "0102030405060708";

    private final Terminal terminal = new Terminal();
    private byte[] sessionEnc;
    private byte[] sessionMac;
    private byte[] sessionDek;
    private byte[] lastMac;

    // INITIALIZE UPDATE, then EXTERNAL AUTHENTICATE at level 03; answers the latter's SW
    private int open(boolean rightCryptogram)
    {
        ResponseAPDU initialize = terminal.send("80500000 " + HOST_CHALLENGE);
        assertEquals(0x9000, initialize.getSW());
        byte[] answer = initialize.getData();
        // 10 bytes of diversification data, key version and SCP, 2-byte counter at 12, 6-byte card
        // challenge at 14, 8-byte card cryptogram at 20: 28 bytes.
        assertEquals(28, answer.length);
        byte[] counter = Arrays.copyOfRange(answer, 12, 14);
        byte[] cardChallenge = Arrays.copyOfRange(answer, 14, 20);
        sessionEnc = SecureChannel.sessionKey(SecureChannel.STATIC_KEY, (short) 0x0182, counter);
        sessionMac = SecureChannel.sessionKey(SecureChannel.STATIC_KEY, (short) 0x0101, counter);
        sessionDek = SecureChannel.sessionKey(SecureChannel.STATIC_KEY, (short) 0x0181, counter);
        assertArrayEquals(SecureChannel.fullMac(sessionEnc, concat(hex(HOST_CHALLENGE), counter, cardChallenge)),
                Arrays.copyOfRange(answer, 20, 28));

        // The host cryptogram takes counter, card challenge, host challenge in that order, the
        // card cryptogram the reverse.
        byte[] cryptogram = SecureChannel.fullMac(sessionEnc, concat(counter, cardChallenge, hex(HOST_CHALLENGE)));
        if (!rightCryptogram)
            cryptogram[0] ^= 1;
        // With no last C-MAC, the MAC of EXTERNAL AUTHENTICATE starts from a zero ICV.
        lastMac = null;
        // P1 03 asks for C-MAC with C-DEC.
        return wrap(0x82, 0x03, 0x00, cryptogram, false).getSW();
    }

    // A command with CLA 84 and its C-MAC; with encrypt, its data under S-ENC
    private ResponseAPDU wrap(int ins, int p1, int p2, byte[] data, boolean encrypt)
    {
        // Each later ICV is the previous C-MAC under single DES with the first half of S-MAC.
        byte[] icv = lastMac == null ? new byte[8]
                : SecureChannel.cipher("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(sessionMac, 8), lastMac);
        // Lc counts the plain data plus the 8-byte MAC, so a 2-byte PIN gives 0A.
        byte[] header = { (byte) 0x84, (byte) ins, (byte) p1, (byte) p2, (byte) (data.length + 8) };
        // The MAC covers the plain data, so it is computed before encryption.
        lastMac = SecureChannel.retailMac(sessionMac, icv, concat(header, data));
        // Empty data stays unencrypted; otherwise padding always adds bytes: 2 bytes become 8, 8
        // become 16.
        if (encrypt && data.length > 0)
            data = SecureChannel.cipher("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, sessionEnc, SecureChannel.pad(data));
        return terminal.simulator.transmitCommand(new CommandAPDU(0x84, ins, p1, p2, concat(data, lastMac)));
    }

    private byte[] underDek(String secret)
    {
        // ECB with no padding needs whole 8-byte blocks: a PIN block is 8, the MAC key 16.
        return SecureChannel.cipher("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, sessionDek, hex(secret));
    }

    @Test
    public void sessionCarriesWrappedCommands()
    {
        terminal.select();
        assertEquals(0x6982, open(false));
        assertEquals(0x9000, open(true));
        assertEquals(0x9000, wrap(0xDA, 0x01, 0x02, hex("1234"), true).getSW());
        ResponseAPDU status = wrap(0xF2, 0x00, 0x00, new byte[0], true);
        assertEquals(0x9000, status.getSW());
        assertArrayEquals(new byte[1], status.getData());

        // A wrong chained ICV makes the card answer 6982 and drop the session.
        lastMac[0] ^= 1;
        assertEquals(0x6982, wrap(0xDA, 0x01, 0x02, hex("5678"), true).getSW());
        // The session has ended: plain commands again; the wrapped PIN went in, the refused one not
        assertEquals(0x6A80, terminal.sw("80DA0102 1234"));
        assertEquals(0x9000, terminal.sw("80DA0102 5678"));
    }

    @Test
    public void storeDataTakesSecretsUnderDek()
    {
        terminal.select();
        assertEquals(0x9000, open(true));
        String pan = "400000123456";
        // PIN 2468 in format 0: 042468FFFFFFFFFF XOR 0000 || PAN; PIN 13579 in format 1
        String format0 = "042428FFFFEDCBA9";
        byte[] data = concat(hex("010106" + pan), hex("9010020200 801008"), underDek(format0),
                hex("9010020200 801008"), underDek("1513579ABCDEF012"),
                hex("800010"), underDek(Terminal.MAC_KEY));
        assertEquals(0x9000, wrap(0xE2, 0x00, 0x00, data, true).getSW());

        // Two more STORE DATA commands, refused with 6A80.
        assertEquals(0x6A80, wrap(0xE2, 0x00, 0x00,
                concat(hex("9010020200 801008"), underDek("14123A7FFFFFFFFF")), true).getSW());
        assertEquals(0x6A80, wrap(0xE2, 0x00, 0x00, hex("7F010100"), true).getSW());

        terminal.select();
        assertEquals(0x6985, terminal.sw("80E20000 800010" + Terminal.MAC_KEY));   // no session, no DEK
        // SET STATUS 03 succeeds, so the MAC key arrived; the VERIFY calls that follow show both
        // PINs went into group 02.
        assertEquals(0x9000, terminal.sw("80F04003"));
        assertEquals(0x9000, terminal.sw("80200002 2468"));
        // A 5-digit PIN ends with F to fill its last byte.
        assertEquals(0x9000, terminal.sw("80200002 13579F"));
        // A MAC under the plain MAC_KEY shows the card decrypted the DEK-wrapped copy.
        terminal.assertCertRequestMacedWith(Terminal.MAC_KEY);
    }
}
