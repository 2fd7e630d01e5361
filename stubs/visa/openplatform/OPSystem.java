/*
 * Stand-in for the card's Open Platform services (visa.openplatform), which belong to the card and
 * are served by no registry: the applet's card content state and the card's CPLC data.
 */
package visa.openplatform;

import java.security.SecureRandom;

import javacard.framework.APDU;
import javacard.framework.Util;

public final class OPSystem
{
    private static final short CPLC_DATA_LENGTH = 42;

    private static final short IC_SERIAL_NUMBER_OFFSET = 12;

    // CPLC data of this card; the IC serial number is set once, when the card is made
    private static final byte[] cplcData = new byte[CPLC_DATA_LENGTH];

    // Life cycle state of the applet's card content
    private static byte cardContentState;

    static
    {
        byte[] serialNumber = new byte[4];
        new SecureRandom().nextBytes(serialNumber);
        System.arraycopy(serialNumber, 0, cplcData, IC_SERIAL_NUMBER_OFFSET, serialNumber.length);
    }

    private OPSystem()
    {
    }

    public static void setCardContentState(byte state)
    {
        cardContentState = state;
    }

    public static void getCPLCData(APDU apdu, short destOffset, short cplcOffset, short length)
    {
        Util.arrayCopyNonAtomic(cplcData, cplcOffset, apdu.getBuffer(), destOffset, length);
    }
}
