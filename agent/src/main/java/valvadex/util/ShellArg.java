package valvadex.util;

public class ShellArg {
	private final String[] args;

	public ShellArg(String[] args) {
		this.args = args;
	}

	/** The argument that follows the flag, or null. */
	public String get(String flag) {
		for (int i = 0; i + 1 < args.length; i++) {
			if (flag.equals(args[i]))
				return args[i + 1];
		}
		return null;
	}
}
