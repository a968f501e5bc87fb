package reusableLibrary;

import java.util.Properties;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;

public class driverFactory {
	public WebDriver driver;

	/**
	 * Chrome takes its driver path and arguments from the loaded configuration, so Selenium
	 * Manager never runs for it.
	 */
	public WebDriver init_driver(String browserName) {
		Properties prop = generic_library.prop;
		if (browserName.equals("chrome")) {
			System.setProperty("webdriver.chrome.driver", prop.getProperty("chrome_driver"));
			driver = new ChromeDriver(new ChromeOptions().addArguments(prop.getProperty("chrome_args").split(",")));
		} else if (browserName.equals("firefox")) {
			driver = new FirefoxDriver();
		} else if (browserName.equals("edge")) {
			driver = new EdgeDriver();
		}
		return driver;
	}
}
