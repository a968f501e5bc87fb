/*
 * Drives a browser through a scenario's keyword steps, read from a ResultSet. stepExecution times
 * each step and has executeStep carry it out by keyword; a thrown exception becomes a FAIL with
 * its message. Each result is logged to the thread's ExtentTest, with a screenshot unless SKIP_SS
 * is Y, and added to the Cucumber JSON. Before a step runs, executeStep resolves RUN: and COMMON:
 * data through generic_library queries.
 */
package reusableLibrary;

import com.aventstack.extentreports.ExtentTest;
import com.aventstack.extentreports.MediaEntityBuilder;
import com.aventstack.extentreports.Status;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

public class stepExecutor {
	generic_library gen_lib = new generic_library();

	/**
	 * Runs the steps iterations times and logs each to the thread's ExtentTest and the Cucumber
	 * JSON. A failed step with HARD_ASSERT = 'Y' ends the scenario; other failures do not.
	 */
	public void stepExecution(WebDriver driver, ResultSet steps, CucumberJsonGeneration cucumberJSONGenerator, String dataSetId, int iterations) {
		// Taken from the thread-local holder, so setExtent must already have run on this thread.
		ExtentTest scenarioTest = ExtentFactory.getInstance().getExtent();
		try {
			for (int iteration = 1; iteration <= iterations; iteration++) {
				scenarioTest.info("Iteration " + iteration + " of data set " + dataSetId);
				// Rewinds the cursor so that every iteration replays all steps from the first; a
				// forward-only ResultSet would throw here.
				steps.beforeFirst();
				while (steps.next()) {
					long start = System.nanoTime();
					String stepDesc = steps.getString("STEP_DESCRIPTION");
					Status status;
					String error = null;
					try {
						status = executeStep(driver, steps, iteration);
					} catch (Exception e) {
						status = Status.FAIL;
						error = e.getMessage();
					}
					// Measured in nanoseconds, the unit that addStepResult writes as the Cucumber
					// duration.
					long duration = System.nanoTime() - start;
					String details = error == null ? stepDesc : stepDesc + " - " + error;
					if ("Y".equals(steps.getString("SKIP_SS")))
						scenarioTest.log(status, details);
					else
						scenarioTest.log(status, details, MediaEntityBuilder.createScreenCaptureFromBase64String(((TakesScreenshot) driver).getScreenshotAs(OutputType.BASE64)).build());
					// A warning is a step that did nothing, which Cucumber calls skipped.
					cucumberJSONGenerator.addStepResult(stepDesc, status == Status.PASS ? "passed" : status == Status.FAIL ? "failed" : "skipped", duration, error);
					// Returning here also skips every later iteration, not only the rest of this
					// one.
					if (status == Status.FAIL && "Y".equals(steps.getString("HARD_ASSERT")))
						return;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns PASS or WARNING; a failed step throws.
	 */
	private Status executeStep(WebDriver driver, ResultSet steps, int iteration) throws Exception {
		String sce_id = steps.getString("SCN_ID");
		String keyword = steps.getString("KEYWORD");
		// Data is resolved before the keyword is checked, so a missing RUN: or COMMON: value fails
		// even a step whose keyword ignores data.
		String data = resolveData(sce_id, steps.getString("DATA"));
		switch (keyword) {
		case "OPEN_URL":
			driver.get(data);
			break;
		case "ENTER":
			WebElement field = element(driver, steps);
			// A DROPDOWN field is set by visible option text; any other field type is cleared and
			// then typed into.
			if ("DROPDOWN".equals(steps.getString("FIELD_TYPE"))) {
				new Select(field).selectByVisibleText(data);
			} else {
				field.clear();
				field.sendKeys(data);
			}
			break;
		case "CLICK":
			element(driver, steps).click();
			break;
		case "VERIFY_TEXT":
			String text = element(driver, steps).getText();
			if (!text.equals(data))
				throw new Exception("Expected '" + data + "' but found '" + text + "'");
			break;
		case "STORE_TEXT":
			// Saves the element's text as run data under the name given in DATA, keyed by the
			// current iteration.
			gen_lib.insert_run_data(sce_id, data, element(driver, steps).getText(), iteration);
			break;
		case "INSERT_EXT_CUSTOMER":
			// DATA is split on commas and passed as a list; a "Fail" reply throws so that the step
			// is logged as failed, and "Warning" returns WARNING, which the JSON reports as
			// skipped.
			String inserted = gen_lib.insert_extCustomer(sce_id, Arrays.asList(data.split(",")));
			if (inserted.equals("Fail"))
				throw new Exception("External customer not inserted: " + data);
			if (inserted.equals("Warning"))
				return Status.WARNING;
			break;
		default:
			throw new Exception("Unknown keyword: " + keyword);
		}
		return Status.PASS;
	}

	private WebElement element(WebDriver driver, ResultSet steps) throws SQLException {
		return driver.findElement(By.xpath(steps.getString("LOCATOR")));
	}

	/**
	 * Replaces RUN:name with the scenario's run data and COMMON:name with common data.
	 */
	private String resolveData(String sce_id, String data) throws Exception {
		ResultSet rs;
		if (data != null && data.startsWith("RUN:"))
			rs = gen_lib.select_run_data(sce_id, data.substring(4));
		else if (data != null && data.startsWith("COMMON:"))
			rs = gen_lib.select_common_data(data.substring(7));
		else
			return data;
		try {
			// Only the first matching row is used; no row at all fails the step, with the
			// unresolved reference in the message.
			if (!rs.next())
				throw new Exception("No data found for " + data);
			return rs.getString("DATA");
		} finally {
			// Closing the statement also closes its result set, and the finally block runs after
			// both the return and the throw.
			rs.getStatement().close();
		}
	}
}
