package unnamed;

/**
 * Read-only application data: its version, the platform, options and system properties by key,
 * and the supported content types.
 */
public interface ProfileInfo {
	String getAppVersion();

	String getOption(String key);

	String getSystemProperty(String key);

	String getPlatform();

	String[] getContentTypes();
}
