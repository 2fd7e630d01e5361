/*
 * Drives the applet through a simulated card and checks its answers and status words: the FCI on
 * selection, PINs stored in groups 01 and 02 with PUT DATA (DA), status moves by SET STATUS (F0)
 * read back with F2, VERIFY (20) with its miss count and block, RSA pair generation (AA) and reads
 * (AC), and the MACed certificate request (AE). Each test builds its own Terminal; personalized()
 * yields status 03 after a fresh selection, the start for the tests that need PINs and the MAC
 * key.
 */
package galtatra.etp.rkl.kis.applet;

import static galtatra.etp.rkl.kis.applet.Terminal.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.smartcardio.ResponseAPDU;

import org.globalplatform.SecureChannel;
import org.junit.Test;

public class KeyInjectionAppletTest
{
    @Test
    public void selectAnswersFciAndGetStatusZero()
    {
        Terminal terminal = new Terminal();
        ResponseAPDU fci = terminal.select();
        assertEquals(0x9000, fci.getSW());
        // Tag 6F of length 0C holds 84 08 with the 8-byte AID, then an empty A5: 2 + 8 + 2 = 12
        // bytes.
        assertArrayEquals(hex("6F0C 8408" + Terminal.AID_HEX + "A500"), fci.getData());
        assertEquals(0x00, terminal.status());
    }

    @Test
    public void putDataAndSetStatusFollowTheState()
    {
        Terminal terminal = new Terminal();
        terminal.select();
        terminal.send("80DA0101 1111");
        terminal.send("80DA0101 2222");
        // Group 01 now holds two PINs and group 02 one; SET STATUS 01 is expected to wait for two
        // in each group.
        terminal.send("80DA0102 1234");
        assertEquals(0x6985, terminal.sw("80F04001"));   // a single generation PIN
        // A PIN already in the group is refused with 6A80; a different one is taken.
        assertEquals(0x6A80, terminal.sw("80DA0102 1234"));
        assertEquals(0x9000, terminal.sw("80DA0102 5678"));
        assertEquals(0x6985, terminal.sw("80F04003"));   // no MAC key yet
        // A 2-byte value under tag 10 gives 6700, where the MAC key at 82 has 16 bytes.
        assertEquals(0x6700, terminal.sw("80DA0110 0123"));
        // P1 other than 40 gives 6A86, while status 02 under P1 40 gives 6B00.
        assertEquals(0x6A86, terminal.sw("80F04101"));
        assertEquals(0x6B00, terminal.sw("80F04002"));

        assertEquals(0x9000, terminal.sw("80F04001"));
        assertEquals(0x01, terminal.status());
        // From status 01 on, PUT DATA of PINs answers 6500, and setting 01 again answers 6985.
        assertEquals(0x6500, terminal.sw("80DA0102 9999"));
        assertEquals(0x6985, terminal.sw("80F04001"));

        // After SET STATUS 01 the MAC key needs both initialization PINs verified in this selection
        terminal.select();
        assertEquals(0x6982, terminal.sw("80DA0110 " + Terminal.MAC_KEY));
        terminal.send("80200001 1111");
        // The trailing FF is taken as filler: 2222FF matches the stored 2222.
        terminal.send("80200001 2222FF");
        assertEquals(0x9000, terminal.sw("80DA0110 " + Terminal.MAC_KEY));
        assertEquals(0x9000, terminal.sw("80F04003"));
        assertEquals(0x03, terminal.status());
        assertEquals(0x6500, terminal.sw("80DA0110 " + Terminal.MAC_KEY));
    }

    @Test
    public void eleventhPinIsRefused()
    {
        Terminal terminal = new Terminal();
        terminal.select();
        for (int pin = 0; pin < 10; pin++)
            assertEquals(0x9000, terminal.sw("80DA0101 " + (1000 + pin)));
        // Ten PINs, 1000 to 1009, fill group 01, so the eleventh gets 6A84.
        assertEquals(0x6A84, terminal.sw("80DA0101 2000"));
    }

    @Test
    public void verifyPinCountsMissesAndBlocks()
    {
        Terminal terminal = new Terminal();
        terminal.select();
        assertEquals(0x6500, terminal.sw("80200002 1234"));   // PINs not provided yet

        terminal.personalized();
        assertEquals(0x9000, terminal.sw("80200002 1234FF00"));
        // A PIN already verified in this selection is refused with 6A84, not counted as a miss.
        assertEquals(0x6A84, terminal.sw("80200002 1234"));
        assertEquals(0x6982, terminal.sw("80200002 9999"));
        assertEquals(0x9000, terminal.sw("80200002 5678"));   // a match starts the count again

        assertEquals(0x6982, terminal.sw("80200002 9999"));
        assertEquals(0x6982, terminal.sw("80200002 9998"));
        // Misses at 114, 115 and 116 make three in a row after the reset at 112; the third answers
        // 6283 and sets bit 80 over status 03, giving 83.
        assertEquals(0x6283, terminal.sw("80200002 9997"));
        assertEquals(0x83, terminal.status() & 0xFF);
        // Once blocked, pair generation, PUT DATA and even SELECT all answer 6283.
        assertEquals(0x6283, terminal.sw("80AA0100"));
        assertEquals(0x6283, terminal.sw("80DA0110 " + Terminal.MAC_KEY));
        assertEquals(0x6283, terminal.select().getSW());
    }

    @Test
    public void verifyPinNeedsContactInterface()
    {
        Terminal terminal = new Terminal().personalized();
        // On a contactless type A interface VERIFY answers 6985, although the card holds the PINs.
        terminal.simulator.changeProtocol("T=CL,TYPE_A,T1");
        assertEquals(0x6985, terminal.sw("80200002 1234"));
    }

    @Test
    public void generatesSessionAndPosKeyPairs() throws Exception
    {
        Terminal terminal = new Terminal().personalized();
        assertEquals(0x6982, terminal.sw("80AA0100"));   // PINs not verified in this selection
        terminal.send("80200002 1234");
        terminal.send("80200002 5678");
        assertEquals(0x6A82, terminal.sw("80AA0201"));   // no session pair

        // The first four bytes give the lengths of the session pair: a 256-byte modulus (0100) and
        // a 3-byte exponent (0003).
        assertArrayEquals(hex("0100 0003"), Arrays.copyOf(terminal.send("80AA0100").getData(), 4));
        BigInteger modulus = new BigInteger(1, read(terminal, "0100", 256));
        BigInteger exponent = new BigInteger(1, read(terminal, "0101", 3));
        // Offset F0 plus length 20 ends at 0x110 = 272, past the 256-byte modulus, so 6A80.
        assertEquals(0x6A80, terminal.sw("80AC0100 00F0 0020"));

        byte[] desKey = hex("00112233445566778899AABBCCDDEEFF");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent)));
        // A PKCS#1 block under the 2048-bit session key is 256 bytes, 512 hex digits, sent in two
        // halves below.
        String sessionKey = HexFormat.of().formatHex(rsa.doFinal(desKey));
        assertEquals(0x9000, terminal.sw("80AA0200" + sessionKey.substring(0, 256)));
        // P2 01 carries the second half; its answer gives the lengths of the new POS pair.
        byte[] lengths = terminal.send("80AA0201" + sessionKey.substring(256)).getData();
        assertArrayEquals(hex("0100 0003"), Arrays.copyOf(lengths, 4));
        terminal.assertCertRequestMacedWith(Terminal.MAC_KEY);   // leaves the encrypted exponent as it was

        BigInteger posModulus = new BigInteger(1, read(terminal, "0200", 256));
        BigInteger posExponent = new BigInteger(1, read(terminal, "0201", 3));
        // The private exponent (part 0202) comes back under the 3DES key in ECB.
        byte[] privateExponent = SecureChannel.cipher("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, desKey,
                read(terminal, "0202", 256));
        // Bytes 4 and 5 of the answer give the true length of the private exponent, so the
        // decrypted 256 bytes are cut to it.
        BigInteger d = new BigInteger(1, Arrays.copyOf(privateExponent, ((lengths[4] & 0xFF) << 8) | (lengths[5] & 0xFF)));
        BigInteger value = BigInteger.valueOf(0x12345678);
        // Raising to e then d modulo n gives the value back only if the two exponents belong to
        // the same pair.
        assertEquals(value, value.modPow(posExponent, posModulus).modPow(d, posModulus));

        // a second POS pair under the same session pair
        assertEquals(0x9000, terminal.sw("80AA0200" + sessionKey.substring(0, 256)));
        assertEquals(0x9000, terminal.sw("80AA0201" + sessionKey.substring(256)));
    }

    // GET RSA KEY in parts of at most 128 bytes
    private static byte[] read(Terminal terminal, String part, int length)
    {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        for (int offset = 0; offset < length; offset += 128)
        {
            // P1 and P2 pick the part; the data is a 2-byte offset and 2-byte length, so 256 bytes
            // take 0000 0080 then 0080 0080, and 3 bytes one command, 0000 0003.
            ResponseAPDU response = terminal.send(String.format("80AC%s %04X%04X", part, offset, Math.min(128, length - offset)));
            assertEquals(0x9000, response.getSW());
            key.writeBytes(response.getData());
        }
        return key.toByteArray();
    }

    @Test
    public void certRequestIsMacedWithSerialNumber()
    {
        Terminal terminal = new Terminal().personalized();
        terminal.assertCertRequestMacedWith(Terminal.MAC_KEY);
        terminal.assertCertRequestMacedWith(Terminal.MAC_KEY);   // a second request in the same selection
    }

    @Test
    public void unknownInsAndClaAreRefused()
    {
        Terminal terminal = new Terminal();
        terminal.select();
        // INS CA and B0 under CLA 80 and 00 both answer 6D00.
        assertEquals(0x6D00, terminal.sw("80CA0000"));
        assertEquals(0x6D00, terminal.sw("00B00000"));
        // CLA A0 answers 6E00 even with INS F2, which under CLA 80 reads the status.
        assertEquals(0x6E00, terminal.sw("A0F20000"));
    }
}
