package valvadex.lang.pack;

/**
 * Packs sent together: count frames, each an int length and the pack's bytes, deflated into packs.
 */
public class ZipPack extends Pack {
	public int count;
	public byte[] packs;

	public byte getPackType() {
		return 8;
	}
}
