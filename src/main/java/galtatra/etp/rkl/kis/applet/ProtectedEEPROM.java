package galtatra.etp.rkl.kis.applet;

/*
 * Persistent state bytes of the applet: 0 at install, kept across power-down and new selections.
 */
public final class ProtectedEEPROM
{
    private byte[] data;

    ProtectedEEPROM()
    {
        data = new byte[1];
    }

    byte GetByte(short offset)
    {
        return data[offset];
    }

    void SetByte(short offset, byte value)
    {
        // Writing one element of a persistent array is atomic on the card
        data[offset] = value;
    }
}
