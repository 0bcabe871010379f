package valvadex.agent.trace.httpc.urlnorm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class HttpcUrlNormTest {
	@Test
	void onlySegmentsOfDigitsBecomeAPlaceholder() {
		assertEquals("/v2/users/{}/items/7a/{}", HttpcUrlNorm.normalize("/v2/users/12/items/7a/3"));
	}
}
