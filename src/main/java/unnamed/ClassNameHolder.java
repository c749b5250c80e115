/*
 * Exposes this interface's fully qualified class name as a constant.
 */
package unnamed;

public interface ClassNameHolder {
	public static final String className = ClassNameHolder.class.getName();
}
