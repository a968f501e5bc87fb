/*
 * Entry point of a batch run. It reads the run settings from system properties into static fields
 * and selects the scenarios for the tag. It then queues one scenarioExecutor per selected row on a
 * fixed thread pool that shares one ExtentReports, and waits for all of them.
 */
package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;

import java.io.File;
import java.sql.ResultSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs the scenarios of -Dtag (required), -DexecutedBy (blank: every executor), -DrunName
 * (default: the tag), -DisExecution (default true) and -DisDelete (default false) on config
 * thread_count threads.
 */
public class driverTest {
	public static String executedBy, isExecution, isDelete, runName;

	public static void main(String[] args) throws Exception {
		String tag = System.getProperty("tag");
		if (tag == null || tag.isBlank()) {
			System.out.println("Give the tag to run: -Dtag=...");
			return;
		}
		executedBy = System.getProperty("executedBy", "");
		runName = System.getProperty("runName", tag);
		isExecution = System.getProperty("isExecution", "true");
		isDelete = System.getProperty("isDelete", "false");

		ResultSet exe_bat_rs = generic_library.init_execution(tag, executedBy);
		// getRow is 0 when the result set has no current row, so nothing was selected and no
		// report is created.
		if (exe_bat_rs.getRow() == 0) {
			System.out.println("NO SCENARIO SELECTED FOR TAG " + tag + "; nothing to run.");
			return;
		}
		ExtentReports testReport = new generic_library().create_new_report();
		ExecutorService pool = Executors.newFixedThreadPool(Integer.parseInt(generic_library.prop.getProperty("thread_count", "1")));
		// The do/while queues the current row before moving on; the same ResultSet is handed to
		// every executor and advanced right after each one is queued.
		do {
			pool.execute(new scenarioExecutor(exe_bat_rs, testReport));
		} while (exe_bat_rs.next());
		pool.shutdown();
		// Blocks until every queued scenario has finished.
		pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
	}

	/**
	 * Deletes the previous HTML and Cucumber JSON reports under user.dir/logs.
	 */
	public static void reportFolderCleanup() {
		for (String folder : new String[] { "Scenario_Wise_Reports", "Cucumber_Reports" }) {
			File[] reports = new File(System.getProperty("user.dir") + "/logs/" + folder).listFiles();
			// listFiles returns null for a missing folder.
			if (reports != null)
				for (File report : reports)
					report.delete();
		}
	}
}
