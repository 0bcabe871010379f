package valvadex.lang.value;

public class BooleanValue {
	public boolean value;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
