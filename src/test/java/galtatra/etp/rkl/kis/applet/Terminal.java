package galtatra.etp.rkl.kis.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import com.licel.jcardsim.smartcardio.CardSimulator;
import com.licel.jcardsim.utils.AIDUtil;

import javacard.framework.AID;

import org.globalplatform.SecureChannel;

/*
 * The terminal side of the tests: jCardSim with the applet installed as a card installer does it,
 * and APDUs written in hex.
 */
final class Terminal
{
    static final String AID_HEX = "F00000004B495301";
    static final String MAC_KEY = "0123456789ABCDEFFEDCBA9876543210";
    static final String GENERATION_PIN_1 = "1234";
    static final String GENERATION_PIN_2 = "5678";

    final CardSimulator simulator = new CardSimulator();
    final AID aid = AIDUtil.create(AID_HEX);

    Terminal()
    {
        // Install parameters [AID length][AID][00]
        byte[] parameters = hex("08" + AID_HEX + "00");
        simulator.installApplet(aid, KeyInjectionApplet.class, parameters, (short) 0, (byte) parameters.length);
    }

    static byte[] hex(String hex)
    {
        return HexFormat.of().parseHex(hex.replace(" ", ""));
    }

    ResponseAPDU select()
    {
        return send("00A40400 " + AID_HEX);
    }

    // Header (4 bytes) then the data; Lc is added
    ResponseAPDU send(String command)
    {
        byte[] apdu = hex(command);
        byte[] data = Arrays.copyOfRange(apdu, 4, apdu.length);
        return simulator.transmitCommand(new CommandAPDU(apdu[0] & 0xFF, apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, data));
    }

    int sw(String command)
    {
        return send(command).getSW();
    }

    int status()
    {
        return send("80F20000").getData()[0] & 0xFF;
    }

    // Selected, two PINs in each group and the MAC key, SET STATUS 01 and 03, then a new selection
    Terminal personalized()
    {
        select();
        for (String command : new String[] { "80DA0101 1111", "80DA0101 2222", "80DA0102 " + GENERATION_PIN_1,
                "80DA0102 " + GENERATION_PIN_2, "80DA0110 " + MAC_KEY, "80F04001", "80F04003" })
            if (sw(command) != 0x9000)
                throw new AssertionError(command);
        select();
        return this;
    }

    // GENERATE CERT REQUEST in two parts: MAC(8) || serial number(4), the MAC a 3DES CBC MAC with
    // zero IV over serial number || data, zero-padded to 8 bytes
    void assertCertRequestMacedWith(String macKey)
    {
        assertEquals(0x9000, sw("80AE0000 0102030405"));
        byte[] answer = send("80AE0001 060708").getData();
        assertEquals(12, answer.length);

        byte[] request = Arrays.copyOf(Arrays.copyOfRange(answer, 8, 12), 16);
        System.arraycopy(hex("0102030405060708"), 0, request, 4, 8);
        byte[] cbc = SecureChannel.cipher("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, hex(macKey), request);
        assertArrayEquals(Arrays.copyOfRange(cbc, 8, 16), Arrays.copyOf(answer, 8));
    }
}
