package valvadex.lang.pack;

public class EventPack extends Pack {
	public long time = System.currentTimeMillis();
	public String title;
	public String message;
	public int level;
	public int status;

	public byte getPackType() {
		return 4;
	}
}
