/*
 * Stand-in for the card's security domain (org.globalplatform), which belongs to the card and is
 * served by no registry: hands the applet its secure channel.
 */
package org.globalplatform;

public final class GPSystem
{
    private GPSystem()
    {
    }

    /*
     * The applet fetches its channel on every SELECT; each one comes without a session, so a new
     * selection of the applet starts without one, as on the card.
     */
    public static SecureChannel getSecureChannel()
    {
        return new SecureChannel();
    }
}
