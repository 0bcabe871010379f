package valvadex.agent;

/**
 * The header of a class being loaded: its internal name, super class, interfaces and access.
 */
public class ClassDesc {
	public String name;
	public String superName;
	public String[] interfaces;
	public int access;

	public ClassDesc(String name, String superName, String[] interfaces, int access) {
		this.name = name;
		this.superName = superName;
		this.interfaces = interfaces;
		this.access = access;
	}
}
