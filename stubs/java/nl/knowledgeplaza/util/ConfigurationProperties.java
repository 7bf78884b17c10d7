package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the knowledgeplaza library's ConfigurationProperties: the one
 * settings object, read from configuration.properties on the class path.
 */
public class ConfigurationProperties {
	private static ConfigurationProperties iInstance;
	private final Properties iProperties = new Properties();

	public static synchronized ConfigurationProperties get() {
		if (iInstance == null) {
			iInstance = new ConfigurationProperties();
		}
		return iInstance;
	}

	private ConfigurationProperties() {
		try (InputStream lIn = ConfigurationProperties.class.getResourceAsStream("/configuration.properties")) {
			if (lIn != null) {
				iProperties.load(lIn);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read configuration.properties", e);
		}
	}

	/** @return the setting, or null when it is not set */
	public String get(String pKey) {
		return iProperties.getProperty(pKey);
	}
}
