package valvadex.lang.value;

/**
 * A text holder; also filled in by callees that hand a text back to their caller.
 */
public class TextValue {
	public String value;

	public TextValue() {
	}

	public TextValue(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
