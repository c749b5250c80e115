package unnamed;

/**
 * Read-only profile data: name, id, and option values and lists looked up by key.
 */
public interface ProfileInfo {
	String getName();

	String getOption(String paramString);

	String getOptionList(String paramString);

	String getId();

	String[] getNames();
}
