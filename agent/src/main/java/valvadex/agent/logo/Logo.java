package valvadex.agent.logo;

import valvadex.Version;
import valvadex.agent.Logger;
import valvadex.util.AnsiPrint;

public class Logo {
	public static void print() {
		Logger.println(AnsiPrint.green("valvadex java agent " + Version.getFullVersion()));
	}
}
