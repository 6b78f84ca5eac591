package renvonix;

/**
 * Logs each received token as a message on the RenvoNix given to init.
 */
public class ShowTokenListener implements TokenListener {

	private RenvoNix _kuttt;

	public void init(RenvoNix kuttt){
		_kuttt = kuttt;
	}

	public void tokenReceived(CutElement command, byte[] token) {
		String total = "";
		// Each byte is cast straight to a char, with no charset decoding.
		for (int i=0; i<token.length; i++){
			total += (char)token[i];
		}
		_kuttt.addMessage(total);
	}
}
