/*
 * Stand-in for the card's security domain (org.globalplatform), which belongs to the card and is
 * served by no registry: the card's side of an SCP02 secure channel (GlobalPlatform 2.1.1, i = 15)
 * under the GlobalPlatform test keys, key version 01. No R-MAC: wrap leaves responses as they are.
 * The DES helpers are public so that a terminal (a test) can play the other side with them.
 */
package org.globalplatform;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.security.CryptoException;

public class SecureChannel
{
    // Static ENC, MAC and DEK keys: the GlobalPlatform test key
    public static final byte[] STATIC_KEY = {
        0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F
    };

    private static final byte KEY_VERSION = 0x01;
    private static final byte SCP_02 = 0x02;

    // Derivation constants of the session keys
    private static final short CONSTANT_S_MAC = 0x0101;
    private static final short CONSTANT_S_ENC = 0x0182;
    private static final short CONSTANT_DEK = 0x0181;

    private static final byte AUTHENTICATED = (byte) 0x80;
    private static final byte C_DECRYPTION = 0x02;

    private static final int BLOCK = 8;

    private static final SecureRandom random = new SecureRandom();

    // Sequence counter of the card; it moves on with each session
    private static short sequenceCounter;

    private byte[] counter;
    private byte[] hostChallenge;
    private byte[] cardChallenge;
    private byte[] sessionEnc;
    private byte[] sessionMac;
    private byte[] sessionDek;
    private byte[] lastMac;
    private byte securityLevel;

    SecureChannel()
    {
    }

    /*
     * INITIALIZE UPDATE and EXTERNAL AUTHENTICATE; answers the length of the response data left at
     * ISO7816.OFFSET_CDATA.
     */
    public short processSecurity(APDU apdu)
    {
        byte[] buffer = apdu.getBuffer();
        short length = apdu.setIncomingAndReceive();
        switch (buffer[ISO7816.OFFSET_INS])
        {
            case (byte) 0x50:
                return initializeUpdate(buffer, length);
            case (byte) 0x82:
                externalAuthenticate(buffer, length);
                return 0;
            default:
                ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
                return 0;
        }
    }

    private short initializeUpdate(byte[] buffer, short length)
    {
        if (length != BLOCK)
            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
        resetSecurity();

        sequenceCounter++;
        counter = new byte[] { (byte) (sequenceCounter >> 8), (byte) sequenceCounter };
        hostChallenge = Arrays.copyOfRange(buffer, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + BLOCK);
        cardChallenge = new byte[6];
        random.nextBytes(cardChallenge);
        sessionEnc = sessionKey(STATIC_KEY, CONSTANT_S_ENC, counter);
        sessionMac = sessionKey(STATIC_KEY, CONSTANT_S_MAC, counter);
        sessionDek = sessionKey(STATIC_KEY, CONSTANT_DEK, counter);

        // Key diversification data (10 bytes, zero on this card), key version, SCP, counter,
        // card challenge, card cryptogram
        byte[] response = concat(new byte[10], new byte[] { KEY_VERSION, SCP_02 }, counter, cardChallenge,
                fullMac(sessionEnc, concat(hostChallenge, counter, cardChallenge)));
        System.arraycopy(response, 0, buffer, ISO7816.OFFSET_CDATA, response.length);
        return (short) response.length;
    }

    private void externalAuthenticate(byte[] buffer, short length)
    {
        if (cardChallenge == null)
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

        byte[] cryptogram = Arrays.copyOfRange(buffer, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + BLOCK);
        byte[] mac = Arrays.copyOfRange(buffer, ISO7816.OFFSET_CDATA + BLOCK, ISO7816.OFFSET_CDATA + 2 * BLOCK);
        boolean authentic = length == 2 * BLOCK
                && Arrays.equals(cryptogram, fullMac(sessionEnc, concat(counter, cardChallenge, hostChallenge)))
                && Arrays.equals(mac, commandMac(buffer, (short) 0, new byte[BLOCK], cryptogram));
        cardChallenge = null;
        if (!authentic)
        {
            resetSecurity();
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        lastMac = mac;
        securityLevel = (byte) (AUTHENTICATED | buffer[ISO7816.OFFSET_P1]);
    }

    public byte getSecurityLevel()
    {
        return securityLevel;
    }

    /*
     * Checks the C-MAC (and under C-DEC first decrypts the data); leaves the plain data at
     * ISO7816.OFFSET_CDATA with Lc set to its length, and answers header plus data length.
     */
    public short unwrap(byte[] baBuffer, short sOffset, short sLength)
    {
        int dataOffset = sOffset + ISO7816.OFFSET_CDATA;
        int macOffset = sOffset + sLength - BLOCK;
        if (lastMac == null || macOffset < dataOffset)
            refuse();

        byte[] data = Arrays.copyOfRange(baBuffer, dataOffset, macOffset);
        if ((securityLevel & C_DECRYPTION) != 0 && data.length > 0)
            data = unpad(cipher("DESede/CBC/NoPadding", Cipher.DECRYPT_MODE, sessionEnc, data));

        byte[] mac = Arrays.copyOfRange(baBuffer, macOffset, macOffset + BLOCK);
        byte[] icv = cipher("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(sessionMac, BLOCK), lastMac);
        if (data == null || !Arrays.equals(mac, commandMac(baBuffer, sOffset, icv, data)))
            refuse();
        lastMac = mac;

        System.arraycopy(data, 0, baBuffer, dataOffset, data.length);
        baBuffer[sOffset + ISO7816.OFFSET_LC] = (byte) data.length;
        return (short) (ISO7816.OFFSET_CDATA + data.length);
    }

    public short wrap(byte[] baBuffer, short sOffset, short sLength)
    {
        return sLength;
    }

    // 3DES-ECB decryption in place under the session DEK
    public short decryptData(byte[] baBuffer, short sOffset, short sLength)
    {
        if (sessionDek == null)
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        byte[] plain = cipher("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, sessionDek,
                Arrays.copyOfRange(baBuffer, sOffset, sOffset + sLength));
        System.arraycopy(plain, 0, baBuffer, sOffset, sLength);
        return sLength;
    }

    public void resetSecurity()
    {
        cardChallenge = null;
        sessionEnc = null;
        sessionMac = null;
        sessionDek = null;
        lastMac = null;
        securityLevel = 0;
    }

    // A wrong C-MAC ends the session
    private void refuse()
    {
        resetSecurity();
        ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
    }

    // C-MAC over the header (CLA bit 04 set, Lc counting the MAC) and the plain data
    private byte[] commandMac(byte[] buffer, short offset, byte[] icv, byte[] data)
    {
        byte[] header = Arrays.copyOfRange(buffer, offset, offset + ISO7816.OFFSET_LC + 1);
        header[ISO7816.OFFSET_CLA] |= 0x04;
        header[ISO7816.OFFSET_LC] = (byte) (data.length + BLOCK);
        return retailMac(sessionMac, icv, concat(header, data));
    }

    // Strips 80 00 ... padding; null when there is none
    private static byte[] unpad(byte[] data)
    {
        int end = data.length - 1;
        while (end > 0 && data[end] == 0)
            end--;
        return data[end] == (byte) 0x80 ? Arrays.copyOf(data, end) : null;
    }

    public static byte[] pad(byte[] data)
    {
        byte[] padded = Arrays.copyOf(data, (data.length / BLOCK + 1) * BLOCK);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    public static byte[] sessionKey(byte[] staticKey, short constant, byte[] counter)
    {
        byte[] derivation = new byte[16];
        derivation[0] = (byte) (constant >> 8);
        derivation[1] = (byte) constant;
        System.arraycopy(counter, 0, derivation, 2, 2);
        return cipher("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, staticKey, derivation);
    }

    // Full 3DES MAC (ISO 9797-1 algorithm 1, zero IV) over the data padded with 80 00 ...
    public static byte[] fullMac(byte[] key, byte[] data)
    {
        byte[] chain = cipher("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, pad(data));
        return Arrays.copyOfRange(chain, chain.length - BLOCK, chain.length);
    }

    // Retail MAC (ISO 9797-1 algorithm 3): single DES CBC under the first half of the key, 3DES on
    // the last block; the data is padded with 80 00 ...
    public static byte[] retailMac(byte[] key, byte[] icv, byte[] data)
    {
        byte[] padded = pad(data);
        int last = padded.length - BLOCK;
        byte[] chain = icv;
        if (last > 0)
        {
            byte[] cbc = cipher("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(key, BLOCK), icv,
                    Arrays.copyOf(padded, last));
            chain = Arrays.copyOfRange(cbc, last - BLOCK, last);
        }
        byte[] block = Arrays.copyOfRange(padded, last, padded.length);
        for (int i = 0; i < BLOCK; i++)
            block[i] ^= chain[i];
        return cipher("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, block);
    }

    public static byte[] cipher(String transformation, int mode, byte[] key, byte[] data)
    {
        return cipher(transformation, mode, key, new byte[BLOCK], data);
    }

    // DES or 3DES (a 16-byte key, K1 K2 K1) with no padding; CBC runs from the given IV
    private static byte[] cipher(String transformation, int mode, byte[] key, byte[] iv, byte[] data)
    {
        try
        {
            boolean triple = key.length == 16;
            byte[] keyBytes = triple ? concat(key, Arrays.copyOf(key, BLOCK)) : key;
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, triple ? "DESede" : "DES");
            if (transformation.contains("/CBC/"))
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
            else
                cipher.init(mode, keySpec);
            return cipher.doFinal(data);
        }
        catch (GeneralSecurityException e)
        {
            CryptoException.throwIt(CryptoException.ILLEGAL_USE);
            return null;
        }
    }

    public static byte[] concat(byte[]... parts)
    {
        byte[] all = new byte[0];
        for (byte[] part : parts)
        {
            int length = all.length;
            all = Arrays.copyOf(all, length + part.length);
            System.arraycopy(part, 0, all, length, part.length);
        }
        return all;
    }
}
