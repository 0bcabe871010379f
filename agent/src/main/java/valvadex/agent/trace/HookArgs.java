package valvadex.agent.trace;

/**
 * A hooked call: its class (internal name), method, descriptor, receiver and arguments, and once
 * it returned, its value.
 */
public class HookArgs {
	public String class1;
	public String method;
	public String desc;
	public Object this1;
	public Object[] args;
	public Object returnValue;

	public HookArgs(String class1, String method, String desc, Object this1, Object[] args) {
		this.class1 = class1;
		this.method = method;
		this.desc = desc;
		this.this1 = this1;
		this.args = args;
	}
}
