package renvonix;

/**
 * Receives tokens for a command; init is called with the owning RenvoNix.
 */
public interface TokenListener {

	public void init(RenvoNix kuttt);

    /**
     * @param command the command for which the token was received
     * @param token the received token
     */
    public void tokenReceived(CutElement command, byte[] token);
}
