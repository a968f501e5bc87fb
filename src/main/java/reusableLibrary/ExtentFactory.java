/*
 * Keeps one process-wide instance whose ThreadLocal gives every thread its own ExtentTest; a
 * thread sees null until setExtent runs on it, and again after removeExtentObject.
 */
package reusableLibrary;

import com.aventstack.extentreports.ExtentTest;

/**
 * Holds each scenario thread's own ExtentTest.
 */
public class ExtentFactory {
	private static final ExtentFactory instance = new ExtentFactory();
	private final ThreadLocal<ExtentTest> extent = new ThreadLocal<>();

	private ExtentFactory() {
	}

	public static ExtentFactory getInstance() {
		return instance;
	}

	public void setExtent(ExtentTest scenarioTest) {
		extent.set(scenarioTest);
	}

	public ExtentTest getExtent() {
		return extent.get();
	}

	public void removeExtentObject() {
		extent.remove();
	}
}
