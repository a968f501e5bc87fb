/*
 * Integration tests that run against the configured database and a local browser. setUp loads the
 * configuration and connection, clears earlier JUNIT rows and seeds common data and five RUNCHART
 * rows that differ in tag, EXECUTE flag, executor and sequence. The tests check batch selection, a
 * full driverTest run with its JSON, HTML and database output, and browser cleanup when a scenario
 * cannot start. They also check run data storage and API step lookup. The helpers insert rows with
 * prepared statements and flatten results into comma-joined strings, so one assertion can check a
 * whole result.
 */
package reusableLibrary;

import static org.junit.jupiter.api.Assertions.*;

import com.aventstack.extentreports.ExtentReports;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

class generic_libraryTest {
	static generic_library gen_lib = new generic_library();
	static final String WHO = "//input[@id='who']", OUT = "//p[@id='out']";

	static ResultSet sql(String statement, Object... values) throws Exception {
		return sql(dbRepository.conn, statement, values);
	}

	/**
	 * Binds the values to the placeholders in order, starting at index 1; execute returns true
	 * only for a query, so inserts and deletes yield null.
	 */
	static ResultSet sql(Connection conn, String statement, Object... values) throws Exception {
		PreparedStatement st = conn.prepareStatement(statement);
		for (int i = 0; i < values.length; i++)
			st.setObject(i + 1, values[i]);
		return st.execute() ? st.getResultSet() : null;
	}

	/** The given columns of every row: columns joined by spaces, rows by commas. */
	static String rows(ResultSet rs, String... columns) throws Exception {
		StringJoiner rows = new StringJoiner(",");
		while (rs.next()) {
			StringJoiner row = new StringJoiner(" ");
			for (String column : columns)
				row.add(rs.getString(column));
			rows.add(row.toString());
		}
		return rows.toString();
	}

	/**
	 * Every row gets data set DS1 and a description built from its id.
	 */
	static void batch(String sce_id, String tag, String execute, String executedBy, int sequence, int iterations) throws Exception {
		sql("INSERT INTO RUNCHART (SCN_ID, DATASET_ID, SCN_DESCRIPTION, TAG, ITERATION_COUNT, EXECUTE, EXECUTED_BY, EXECUTION_SEQUENCE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				sce_id, "DS1", "Scenario " + sce_id, tag, iterations, execute, executedBy, sequence);
	}

	/** flags: SKIP_STEP, SKIP_SS and HARD_ASSERT, one letter each. */
	static void step(String sce_id, int sequence, String keyword, String fieldType, String locator, String data, String flags) throws Exception {
		// The description is the keyword plus the sequence, such as "CLICK 4"; flags "NYN" give
		// SKIP_STEP N, SKIP_SS Y and HARD_ASSERT N.
		sql("INSERT INTO SCN_STEPS_AUTOMATION (SCN_ID, STEP_SEQUENCE, STEP_DESCRIPTION, KEYWORD, FIELD_TYPE, LOCATOR, DATA, SKIP_STEP, SKIP_SS, HARD_ASSERT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				sce_id, sequence, keyword + " " + sequence, keyword, fieldType, locator, data, flags.substring(0, 1), flags.substring(1, 2), flags.substring(2));
	}

	static String statuses(String sce_id) throws Exception {
		// Reads the first feature's first element, which saveJSONRport makes the only one, and
		// lists the status of each of its steps in order.
		JsonArray steps = JsonParser.parseString(Files.readString(Path.of("logs/Cucumber_Reports/" + sce_id + ".json"))).getAsJsonArray()
				.get(0).getAsJsonObject().getAsJsonArray("elements").get(0).getAsJsonObject().getAsJsonArray("steps");
		StringJoiner statuses = new StringJoiner(",");
		for (JsonElement step : steps)
			statuses.add(step.getAsJsonObject().getAsJsonObject("result").get("status").getAsString());
		return statuses.toString();
	}

	@BeforeAll
	static void setUp() throws Exception {
		// Runs first so that generic_library.prop and dbRepository.conn, used right below, are set
		// up.
		generic_library.init_execution("junit_none", "junit");
		// Deleting the JUNIT rows first lets the tests run again on the same database.
		for (String table : new String[] { "RUNCHART", "SCN_STEPS_AUTOMATION", "RUN_TIME_DATA", "API" })
			sql("DELETE FROM " + table + " WHERE SCN_ID LIKE ?", "JUNIT%");
		dbRepository.init_elcmDbConnection(generic_library.prop);
		sql(dbRepository.conn2, "DELETE FROM STZM_CORE_CUSTOMER WHERE CUSTOMER_NO LIKE ?", "JUNIT%");
		sql("DELETE FROM COMMON_DATA WHERE VARIABLE_NAME = ?", "junit_name");
		sql("INSERT INTO COMMON_DATA (VARIABLE_NAME, DATA) VALUES (?, ?)", "junit_name", "Bob");
		// By sequence the rows are A 1, E 2, B 3, and C 4 under another tag; D has EXECUTE N, E
		// belongs to another executor, and A also carries the smoke tag.
		batch("JUNIT_B", "junit_e2e", "Y", "junit", 3, 1);
		batch("JUNIT_A", "junit_e2e,smoke", "Y", "junit", 1, 2);
		batch("JUNIT_C", "junit_other", "Y", "junit", 4, 1);
		batch("JUNIT_D", "junit_e2e", "N", "junit", 0, 1);
		batch("JUNIT_E", "junit_e2e", "Y", "other", 2, 1);
	}

	@Test
	void batchSelectsExecutableRowsOfTheTagAndExecutorInSequence() throws Exception {
		// A blank executor selects every executor's rows in sequence order; naming junit drops E,
		// and C and D are never selected.
		assertEquals("JUNIT_A,JUNIT_E,JUNIT_B", rows(generic_library.prepare_testbatch("junit_e2e", " "), "SCN_ID"));
		assertEquals("JUNIT_A,JUNIT_B", rows(generic_library.prepare_testbatch("junit_e2e", "junit"), "SCN_ID"));
	}

	@Test
	void batchRunExecutesStepsInTheBrowserAndWritesReports() throws Exception {
		String page = new File("src/test/resources/page.html").toURI().toString();
		step("JUNIT_A", 1, "OPEN_URL", null, null, page, "NNN");
		step("JUNIT_A", 2, "ENTER", "TEXT", WHO, "Ann", "NNN");
		step("JUNIT_A", 3, "ENTER", "DROPDOWN", "//select", "INDIVIDUAL", "NNN");
		step("JUNIT_A", 4, "CLICK", null, "//button", null, "NNN");
		step("JUNIT_A", 5, "STORE_TEXT", null, OUT, "shown", "NNN");
		step("JUNIT_A", 6, "ENTER", "TEXT", WHO, "RUN:shown", "NNN");
		step("JUNIT_A", 7, "CLICK", null, "//button", null, "NNN");
		step("JUNIT_A", 8, "VERIFY_TEXT", null, OUT, "Ann INDIVIDUAL INDIVIDUAL", "NYN");
		step("JUNIT_A", 9, "ENTER", "TEXT", WHO, "COMMON:junit_name", "NNN");
		step("JUNIT_A", 10, "CLICK", null, "//button", null, "NNN");
		step("JUNIT_A", 11, "VERIFY_TEXT", null, OUT, "Bob INDIVIDUAL", "NNN");
		step("JUNIT_A", 12, "VERIFY_TEXT", null, OUT, "wrong", "NNN");
		step("JUNIT_A", 13, "DANCE", null, OUT, null, "NNN");
		step("JUNIT_A", 14, "ENTER", "TEXT", WHO, "RUN:no_such", "NNN");
		step("JUNIT_A", 15, "STORE_TEXT", null, "//p[@id='brdate']", "brdate", "NNN");
		step("JUNIT_A", 16, "INSERT_EXT_CUSTOMER", null, null, "JUNIT1,CORPORATE,Junit Corp,JC", "NNN");
		step("JUNIT_A", 17, "INSERT_EXT_CUSTOMER", null, null, "JUNIT2,INDIVIDUAL,Junit Ind,JI", "NNN");
		// SKIP_STEP Y keeps this step out of both iterations, so each iteration reports 17 steps.
		step("JUNIT_A", 18, "CLICK", null, "//button", null, "YNN");
		step("JUNIT_B", 1, "OPEN_URL", null, null, page, "NNN");
		// HARD_ASSERT Y on this failing check stops JUNIT_B, so step 3 is never reported.
		step("JUNIT_B", 2, "VERIFY_TEXT", null, OUT, "never", "NNY");
		step("JUNIT_B", 3, "CLICK", null, "//button", null, "NNN");
		new File("logs/Cucumber_Reports").mkdirs();
		// A stale report that has to be gone after the run.
		new File("logs/Cucumber_Reports/JUNIT_OLD.json").createNewFile();
		System.setProperty("tag", "junit_e2e");
		System.setProperty("executedBy", "junit");
		driverTest.main(new String[0]);

		// Steps 1 to 11 pass; 12 fails on the text, 13 on the unknown keyword and 14 on missing
		// run data, and 15 passes.
		String iteration = "passed,passed,passed,passed,passed,passed,passed,passed,passed,passed,passed,failed,failed,failed,passed,";
		// The second iteration finds both customers already there.
		assertEquals(iteration + "passed,passed," + iteration + "skipped,skipped", statuses("JUNIT_A"));
		assertEquals("passed,failed", statuses("JUNIT_B"));
		assertTrue(Files.readString(Path.of("logs/Cucumber_Reports/JUNIT_A.json")).contains("\"@smoke\""));
		// Only the JUNIT_A and JUNIT_B reports remain, so JUNIT_OLD.json was deleted during the
		// run.
		assertEquals(2, new File("logs/Cucumber_Reports").list().length);
		// STORE_TEXT saved one row for each iteration of the two-iteration scenario.
		assertEquals("1 Ann INDIVIDUAL,2 Ann INDIVIDUAL", rows(sql("SELECT * FROM RUN_TIME_DATA WHERE SCN_ID = ? AND VARIABLE_NAME = ? ORDER BY ITERATION", "JUNIT_A", "shown"), "ITERATION", "DATA"));
		assertTrue(rows(sql(dbRepository.conn2, "SELECT * FROM STZM_CORE_CUSTOMER WHERE CUSTOMER_NO LIKE ? ORDER BY CUSTOMER_NO", "JUNIT%"),
				"CUSTOMER_NO", "CUSTOMER_TYPE", "MAKER_DT_STAMP", "MAKER_ID", "PINCODE").matches("JUNIT1 C 2026-12-17 00:00:00 AUTOUSER \\d{6},JUNIT2 I 2026-12-17 00:00:00 AUTOUSER \\d{6}"));
		File[] html = new File("logs/Scenario_Wise_Reports").listFiles();
		String report = Files.readString(html[0].toPath());
		// Both scenarios share one ExtentReports, so a single HTML file holds them in batch order,
		// with screenshots embedded as base64.
		assertEquals(1, html.length);
		assertTrue(report.indexOf("Scenario JUNIT_A") < report.indexOf("Scenario JUNIT_B"));
		assertTrue(report.contains("base64"));

		// A tag that selects nothing runs nothing and leaves the last reports in place.
		System.setProperty("tag", "junit_nothing");
		driverTest.main(new String[0]);
		assertEquals(2, new File("logs/Cucumber_Reports").list().length);
	}

	@Test
	void scenarioHandsOnItsExecutionDayAndQuitsItsBrowserWhenStepsCannotRun() throws Exception {
		// No ITERATION_COUNT, so the steps can't start.
		sql("INSERT INTO RUNCHART (SCN_ID, TAG, EXECUTE, EXECUTED_BY, EXECUTION_DAY) VALUES (?, ?, ?, ?, ?)", "JUNIT_F", "junit_broken", "Y", "junit", "MONDAY");
		ResultSet rs = generic_library.prepare_testbatch("junit_broken", "junit");
		rs.next();
		// run has to throw while parsing the missing iteration count, and the execution day must
		// still be recorded.
		assertThrows(NumberFormatException.class, new scenarioExecutor(rs, new ExtentReports())::run);
		assertEquals("MONDAY", generic_library.exeDay);
		// No child process of this JVM may remain, which means the browser that run started was
		// quit despite the exception.
		assertEquals(0, ProcessHandle.current().descendants().count());
	}

	@Test
	void runDataIsUpdatedOrInsertedPerIterationAndRead() throws Exception {
		// The run settings are set directly on driverTest's static fields; with isExecution true
		// and isDelete yes, the rows are expected to hold IS_EXECUTION Y and DO_NOT_DELETE N.
		driverTest.executedBy = "junit";
		driverTest.runName = "junit";
		driverTest.isExecution = "true";
		driverTest.isDelete = "yes";
		gen_lib.get_scenario_steps("JUNIT_R", "DS1", null, null);
		gen_lib.insert_run_data("JUNIT_R", "v", "first", 1);
		// A second write for the same name and iteration replaces the first, and the stored value
		// is trimmed; iteration 2 gets its own row.
		gen_lib.insert_run_data("JUNIT_R", "v", " second ", 1);
		gen_lib.insert_run_data("JUNIT_R", "v", "third", 2);
		assertEquals("1 second Y N,2 third Y N", rows(sql("SELECT * FROM RUN_TIME_DATA WHERE SCN_ID = ? ORDER BY ITERATION", "JUNIT_R"), "ITERATION", "DATA", "IS_EXECUTION", "DO_NOT_DELETE"));
		assertTrue(gen_lib.get_run_data("JUNIT_R").containsKey("v"));
		assertEquals("second,third", rows(gen_lib.select_run_data("JUNIT_R", "v"), "DATA"));
		// An unknown name gives an empty result rather than an error.
		assertEquals("", rows(gen_lib.select_run_data("JUNIT_R", "w"), "DATA"));
		assertEquals("Bob", rows(gen_lib.select_common_data("junit_name"), "DATA"));
	}

	@Test
	void apiStepsAreSelectedByScenarioAndStep() throws Exception {
		sql("INSERT INTO API (SCN_ID, STEP_ID) VALUES (?, ?)", "JUNIT_R", "1");
		sql("INSERT INTO API (SCN_ID, STEP_ID) VALUES (?, ?)", "JUNIT_R", "2");
		// Only the row whose STEP_ID matches is returned.
		assertEquals("JUNIT_R 2", rows(gen_lib.get_api_steps("JUNIT_R", "2"), "SCN_ID", "STEP_ID"));
	}

	@Test
	void quitBrowserEndsTheSession() {
		WebDriver driver = gen_lib.launch_Browser();
		gen_lib.quitBrowser(driver);
		// quit clears the RemoteWebDriver session id, so a null id shows that the session ended.
		assertNull(((RemoteWebDriver) driver).getSessionId());
	}
}
