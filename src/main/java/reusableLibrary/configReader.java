package reusableLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class configReader {
	public Properties prop;

	/**
	 * Loads config.properties from the classpath. A read error is printed and leaves prop empty.
	 */
	public Properties init_prop() {
		prop = new Properties();
		try (InputStream input = configReader.class.getResourceAsStream("/config.properties")) {
			prop.load(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return prop;
	}
}
