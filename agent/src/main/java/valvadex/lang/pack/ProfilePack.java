package valvadex.lang.pack;

import java.util.List;

import valvadex.lang.step.StepX;

/**
 * The steps of one ended transaction.
 */
public class ProfilePack extends Pack {
	public long time = System.currentTimeMillis();
	public long txid;
	public List<StepX> steps;

	public byte getPackType() {
		return 7;
	}
}
