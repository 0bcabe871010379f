package valvadex.lang.pack;

/**
 * The text of a hash, such as a name, a URL or a SQL statement, sent once.
 */
public class TextPack extends Pack {
	public byte type;
	public int hash;
	public String text;

	public TextPack(byte type, int hash, String text) {
		this.type = type;
		this.hash = hash;
		this.text = text;
	}

	public byte getPackType() {
		return 3;
	}
}
