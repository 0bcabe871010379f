package valvadex.agent.it;

/**
 * A plain program for the tests: it prints a line and stays for the given ms.
 */
public class SmallMain {
	public static void main(String[] args) throws InterruptedException {
		System.out.println("small main ran");
		Thread.sleep(Long.parseLong(args[0]));
	}
}
