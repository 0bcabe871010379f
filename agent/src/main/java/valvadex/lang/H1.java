package valvadex.lang;

public interface H1<T> {
	public void process(T t) throws Exception;
}
