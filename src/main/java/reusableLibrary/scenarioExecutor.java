/*
 * Runs one selected scenario as a Runnable. The constructor copies the scenario's columns from the
 * batch cursor's current row, so it must be built while the cursor sits on that row. run then
 * calls start_execution, which fetches the steps, opens a browser, registers an Extent test with
 * ExtentFactory, hands the steps to stepExecutor with the iteration count, saves the Cucumber JSON
 * and flushes the shared report.
 */
package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;
import com.aventstack.extentreports.ExtentTest;

import java.sql.ResultSet;

import org.openqa.selenium.WebDriver;

public class scenarioExecutor implements Runnable {
    private String sce_id, ds_id, module, sce_desc, tag, executionDay, iterationCount;
    private ExtentTest scenarioTest;
    private ResultSet rs;
    private WebDriver driver;
    private ExtentReports testReport;
    
    /**
     * A column read error is printed and leaves the fields not yet assigned as null.
     */
    public scenarioExecutor(ResultSet rs, ExtentReports testReport) {
		try {
			this.sce_id =rs.getString("SCN_ID");
			this.ds_id = rs.getString("DATASET_ID");
			this.sce_desc = rs.getString("SCN_DESCRIPTION");
			this.tag = rs.getString("TAG");
			this.iterationCount = rs.getString("ITERATION_COUNT");
			this.module = rs.getString("MODULE");
			this.executionDay = rs.getString("EXECUTION_DAY");
			this.rs = rs;
			this.scenarioTest = null;
			this.driver = null;
			this.testReport = testReport;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
    
    public void start_execution(String sce_id, String sce_desc, String ds_id, ResultSet rs) {
    	
    	ResultSet sce_rs = null;
    	boolean overallStatus = true;
    	generic_library gen_lib = new generic_library();
    	stepExecutor step_executor = new stepExecutor();
		
		CucumberJsonGeneration cucumberJSONGenerator = new CucumberJsonGeneration();

		sce_rs=gen_lib.get_scenario_steps(sce_id, ds_id, module, executionDay);
		
		try {
			driver = gen_lib.launch_Browser();
		} catch (Exception e1) {
			e1.printStackTrace();
			// Without a browser the scenario stops here, before any report test is created.
			return;
		}
		
		try {
			scenarioTest = testReport.createTest(this.sce_id, this.sce_desc);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			ExtentFactory.getInstance().setExtent(scenarioTest);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// With no steps, nothing is executed or flushed. A null or non-numeric ITERATION_COUNT
			// throws NumberFormatException, which skips the JSON save and the flush, while the
			// finally block still quits the browser.
			if (sce_rs!=null) {
				cucumberJSONGenerator.addScenarioAndTagDetails(this.sce_id,this.sce_desc,this.tag);
				//Executing the script steps through stepExecution() of stepExecutor class
				step_executor.stepExecution(driver, sce_rs, cucumberJSONGenerator, ds_id, Integer.parseInt(iterationCount));
				cucumberJSONGenerator.saveJSONRport();
				ExtentFactory.getInstance().removeExtentObject();
				// The report is flushed only when steps were returned.
				testReport.flush();
			}
		} finally {
			driver.quit();
		}
	}
    
	@Override
    public void run() {
    	start_execution(sce_id,sce_desc,ds_id,rs);
		System.out.println("end of thread");
    }
}
