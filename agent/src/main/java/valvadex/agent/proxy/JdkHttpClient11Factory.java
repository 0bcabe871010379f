package valvadex.agent.proxy;

import java.io.InputStream;
import java.util.Map;

import valvadex.agent.asm.weaving.AddNewClass;
import valvadex.util.FileUtil;

/**
 * Builds the IJdkHttpClient11 of a class loader. The agent's loader, the bootstrap one, does not
 * see java.net.http, so the implementation is defined in the client's own loader.
 */
public class JdkHttpClient11Factory {
	static final String IMPL = "valvadex.agent.proxy.JdkHttpClient11";

	public static IJdkHttpClient11 create(ClassLoader loader) {
		try (InputStream in = JdkHttpClient11Factory.class.getResourceAsStream("JdkHttpClient11.class")) {
			AddNewClass.addToClassLoader(loader, Map.of(IMPL, FileUtil.readAll(in)));
			return (IJdkHttpClient11) Class.forName(IMPL, true, loader).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
