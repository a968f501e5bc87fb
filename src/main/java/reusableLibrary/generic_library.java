/*
 * Drives the database side of a keyword-driven test run, along with browser and report setup.
 * init_execution loads the properties, initializes the dbRepository connection and picks the
 * scenarios flagged for execution from RUNCHART. For each scenario, get_scenario_steps returns its
 * active steps and stores the dataset and execution day in static fields. insert_run_data,
 * get_run_data and select_run_data then write and read per-scenario variables in RUN_TIME_DATA,
 * keyed by the executor name copied from driverTest and that stored dataset, so get_scenario_steps
 * must run first for the right dataset. insert_extCustomer builds a customer row from those
 * variables and fake address data and writes it over the second connection, conn2.
 */
package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;
import com.aventstack.extentreports.ExtentTest;
import com.aventstack.extentreports.reporter.ExtentSparkReporter;
import com.github.javafaker.Faker;
import com.github.javafaker.service.FakeValuesService;
import com.github.javafaker.service.RandomService;

import java.io.IOException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.openqa.selenium.WebDriver;

public class generic_library {
	
	public static String  scenario_name, scenario_desc;
	/**
	 * dataSetID is written by get_scenario_steps and read by all three RUN_TIME_DATA methods, and
	 * being static it is shared by every instance; executedBy is refreshed from
	 * driverTest.executedBy before each of those queries.
	 */
	private static String dataSetID, executedBy;
	public static String exeDay;
	public static int stepCnt;
	public static String stepDesc;
	util utilLib = new util();
	public static ExtentTest scenarioTest;
	private static String runName;
	
	/**
	 * Replaced on each init_execution and insert_extCustomer call; launchBrowser reads the browser
	 * name through it, so one of those must have run first.
	 */
	private static configReader configReader;
	public static Properties prop;
	private driverFactory driverFactory;
	public WebDriver driver;
	public ExtentSparkReporter sparkReport;
	public ExtentReports testReport;
	
	/**
	 * Returns the batch cursor already moved to its first row, so callers read the first
	 * scenario's columns without calling next(); on an empty batch first() leaves no current row.
	 * SQL errors while counting are printed and the cursor is still returned.
	 */
	public static ResultSet init_execution(String tag, String executedBy) throws IOException {
		configReader=new configReader();
		prop=configReader.init_prop();
		ResultSet exe_bat_rs=null;
		
		dbRepository dbConnect=new dbRepository();	
		System.out.println("startup - creating DB connection");
		dbConnect.init_dbConnection(prop);
		
		exe_bat_rs=generic_library.prepare_testbatch(tag, executedBy);
		
		/*Print no.of selected scenario from test batch*/
		try {
			// Moving to the last row and reading its number counts the rows, which works because
			// prepare_testbatch asks for a scroll-insensitive cursor; for example, a batch of 4
			// scenarios leaves getRow() at 4.
			exe_bat_rs.last();
			int rCnt = exe_bat_rs.getRow();
			// The report folder is cleared only when at least one scenario was selected, so an
			// empty batch leaves earlier reports in place.
			if(rCnt > 0) {
				driverTest.reportFolderCleanup();
				System.out.println("TOTAL NO.OF SCENARIOS SELECTED FOR EXECUTION : "+rCnt);
			}
			exe_bat_rs.first();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return exe_bat_rs;
	}
	
	/**
	 * Builds the batch query from an optional executor filter and a substring match on TAG,
	 * ordered by EXECUTION_SEQUENCE. For example, tag "smoke" with a blank executedBy gives "1=1"
	 * and binds only "%smoke%" to parameter 1; with executedBy "qa1", "qa1" goes to parameter 1
	 * and "%smoke%" to parameter 2. A null tag is concatenated as the text "null". SQL errors are
	 * printed and null may be returned.
	 */
	public static ResultSet prepare_testbatch(String tag, String executedBy){
		PreparedStatement st=null;
		// A whitespace-only executor name counts as no filter.
		boolean filterByExecutor = executedBy != null && !executedBy.trim().isEmpty();
		String executedByCondition;
		if (filterByExecutor) {
		    executedByCondition = "EXECUTED_BY = ?";
		} else {
		    // If executedBy is null or empty, apply the condition that always holds true
		    executedByCondition = "1=1";
		}
		String sce_exe_lst = "SELECT * FROM RUNCHART WHERE EXECUTE = 'Y' AND " + executedByCondition + " AND TAG LIKE ? ORDER BY EXECUTION_SEQUENCE" ;
		try {
			st = dbRepository.conn.prepareStatement(sce_exe_lst, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_READ_ONLY);
			// paramIndex moves the TAG parameter to position 2 only when the executor placeholder
			// is in the query, keeping the bindings aligned with the placeholders.
			int paramIndex = 1;
			if (filterByExecutor) {
				st.setString(paramIndex++, executedBy);
			}
			st.setString(paramIndex, "%" + tag + "%");
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		ResultSet rs = null;
		try {
			rs=st.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;
	}
	
	/**
	 * Stores ds_id and executionDay in the shared static fields before querying, which the later
	 * run-data calls depend on. Returns the scenario's steps with SKIP_STEP='N', ordered by
	 * function, iteration, iteration sequence and step sequence, as a scrollable cursor positioned
	 * before its first row.
	 */
	public ResultSet get_scenario_steps(String sce_id, String ds_id, String module, String executionDay) {
		PreparedStatement st=null;
		generic_library.dataSetID = ds_id;
		generic_library.exeDay = executionDay;
		String sce_exe_lst ="SELECT SCN_ID, FUNC_NAME, STEP_SEQUENCE, STEP_DESCRIPTION, SCREEN_NAME, FIELD_NAME, KEYWORD, FIELD_TYPE, LOCATOR, SKIP_STEP, SKIP_SS, HARD_ASSERT, DATA FROM SCN_STEPS_AUTOMATION WHERE SCN_ID = ? AND SKIP_STEP='N' ORDER BY SCN_ID ASC, FUNC_SEQUENCE ASC, ITERATION ASC, ITERATION_SEQUENCE ASC, STEP_SEQUENCE ASC";
		try {
			st = dbRepository.conn.prepareStatement(sce_exe_lst, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_READ_ONLY);
			st.setString(1, sce_id);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		ResultSet rs = null;
		try {
			rs=st.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;
	}

	/**
	 * Fetches every column of the API rows for one step of one scenario; the cursor starts before
	 * the first row.
	 */
	public ResultSet get_api_steps(String sce_id, String step_id) {
		PreparedStatement st=null;
		String sce_exe_lst ="select * from API where SCN_ID = ? and STEP_ID = ?";
		try {
			st = dbRepository.conn.prepareStatement(sce_exe_lst, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_READ_ONLY);
			st.setString(1, sce_id);
			st.setString(2, step_id);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		ResultSet rs = null;
		try {
			rs=st.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;
	}
	
	/**
	 * Upserts one runtime variable: a count over the six key columns (scenario, variable,
	 * executor, dataset, run name, iteration) decides between update and insert. For example,
	 * storing "accNo" twice for iteration 1 of the same run inserts a row the first time and
	 * updates its DATA the second time.
	 */
	public void insert_run_data(String scn_id, String variable_name, String data, int iteration) {
	    String selectQuery = "SELECT COUNT(*) FROM RUN_TIME_DATA WHERE SCN_ID = ? AND VARIABLE_NAME = ? AND EXECUTED_BY = ? AND DATASET_ID = ? AND RUN_NAME = ? AND ITERATION = ?";
	    // EXECUTED_DATE is filled by the database's SYSTIMESTAMP on both paths, so the time comes
	    // from the database clock rather than the JVM.
	    String insertQuery = "INSERT INTO RUN_TIME_DATA (SCN_ID, VARIABLE_NAME, DATA, EXECUTED_BY, DATASET_ID, RUN_NAME, ITERATION, IS_EXECUTION, DO_NOT_DELETE, EXECUTED_DATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, SYSTIMESTAMP)";
	    String updateQuery = "UPDATE RUN_TIME_DATA SET DATA = ?, IS_EXECUTION = ?, DO_NOT_DELETE = ?, EXECUTED_DATE = SYSTIMESTAMP WHERE SCN_ID = ? AND VARIABLE_NAME = ? AND EXECUTED_BY = ? AND DATASET_ID = ? AND RUN_NAME = ? AND ITERATION = ?";

	    executedBy = driverTest.executedBy;
	    // The driverTest flags become the Y/N values stored in IS_EXECUTION and DO_NOT_DELETE;
	    // only the exact string "true" gives Y.
	    String isExecution = driverTest.isExecution.equals("true") ? "Y" : "N";
	    String doNotDelete = driverTest.isDelete.equals("true") ? "Y" : "N";
	    
	    try (PreparedStatement selectStatement = dbRepository.conn.prepareStatement(selectQuery);
	         PreparedStatement insertStatement = dbRepository.conn.prepareStatement(insertQuery);
	         PreparedStatement updateStatement = dbRepository.conn.prepareStatement(updateQuery)) {

	        selectStatement.setString(1, scn_id);
	        selectStatement.setString(2, variable_name);
	        selectStatement.setString(3, executedBy);
	        selectStatement.setString(4, dataSetID);
	        selectStatement.setString(5, driverTest.runName);
	        selectStatement.setInt(6, iteration);

	        ResultSet resultSet = selectStatement.executeQuery();

	        if (resultSet.next() && resultSet.getInt(1) > 0) {
	        	
	            // DATA is stored trimmed on both paths; a null data value throws
	            // NullPointerException, which this method does not catch.
	            updateStatement.setString(1, data.trim());
	            updateStatement.setString(2, isExecution);
	            updateStatement.setString(3, doNotDelete);
	            updateStatement.setString(4, scn_id);
	            updateStatement.setString(5, variable_name);
	            updateStatement.setString(6, executedBy);
	            updateStatement.setString(7, dataSetID);
	            updateStatement.setString(8, driverTest.runName);
	            updateStatement.setInt(9, iteration);

	            updateStatement.executeUpdate();
	        } else {
	            insertStatement.setString(1, scn_id);
	            insertStatement.setString(2, variable_name);
	            insertStatement.setString(3, data.trim());
	            insertStatement.setString(4, executedBy);
	            insertStatement.setString(5, dataSetID);
	            insertStatement.setString(6, driverTest.runName);
	            insertStatement.setInt(7, iteration);
	            insertStatement.setString(8, isExecution);
	            insertStatement.setString(9, doNotDelete);

	            insertStatement.executeUpdate();
	        }
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Returns "Warning" when the customer number already exists, "Success" when the insert adds a
	 * row, and "Fail" otherwise, including when the insert raises an SQLException, which is
	 * printed. variableValues must hold at least four entries in order: customer number, type,
	 * name and short name. The scenario's run data must contain brdate, or parsing throws.
	 */
	public String insert_extCustomer(String sce_id, List<String> variableValues) throws SQLException {
		// Reloads the shared properties, which the user id lookup and the conn2 initialization
		// below read.
		generic_library.configReader = new configReader();
		generic_library.prop = generic_library.configReader.init_prop();
		String successQuery= "Fail";
		Map<String, String> runData = get_run_data(sce_id);
		// Define a DateTimeFormatter with the format
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("MMMM d, yyyy");
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        String dCustNo = variableValues.get(0);
		String dCustType = variableValues.get(1);
		String dCustName = variableValues.get(2);
		String dCustShortName = variableValues.get(3);
		String brDate = runData.get("brdate");

		if(dCustType.toUpperCase().equals("CORPORATE"))
			dCustType="C";
		else if(dCustType.toUpperCase().equals("INDIVIDUAL"))
			dCustType="I";
		else if(dCustType.toUpperCase().equals("BANKS"))
			dCustType="B";
		
		LocalDate localDate = LocalDate.parse(brDate, inputFormatter);
        String formattedDate = localDate.format(outputFormatter);
        
		String userId = configReader.prop.getProperty("elcm_userId").toString();
		
		Locale indiaLocale = new Locale("en-IND");
		Faker faker = new Faker(indiaLocale);
		FakeValuesService fakeValuesService = new FakeValuesService(indiaLocale, new RandomService());
		
		String streetAddress = faker.address().streetAddress();
		String secondaryAddress = faker.address().secondaryAddress();
		String city = faker.address().city();
		String state = faker.address().state();
		// The PIN code is six random digits generated from the regex, with the same locale as the
		// Faker address fields.
		String postalCode = fakeValuesService.regexify("[0-9]{6}");
		
		// conn2 is opened only when it is missing or closed, so later calls reuse the open
		// connection.
		if  (dbRepository.conn2 == null || dbRepository.conn2.isClosed()) { 
			dbRepository.init_elcmDbConnection(prop);
		}

		// Check if customer already exists
        if (customerExistsInTable(dCustNo)) {
            // The duplicate check runs before the insert, so an existing customer number returns
            // "Warning" without writing anything.
            System.out.println("Warning: Customer already exists. Insertion skipped.");
            return "Warning";
        }

		// Define the SQL INSERT query
		String query = "INSERT INTO STZM_CORE_CUSTOMER (SOURCE_SYSTEM, SOURCE_SYSTEM_CUST_NO, CUSTOMER_NO, HOST_CODE, CUSTOMER_TYPE,"
									+ " CUSTOMER_NAME1, SHORT_NAME, ADDRESS_LINE1, ADDRESS_LINE2, ADDRESS_LINE3, ADDRESS_LINE4, PINCODE,"
									+ " COUNTRY, LANGUAGE, NATIONALITY, DECEASED, FROZEN, WHEREABOUTS_UNKNOWN, RM_ID, SANCTIONS_CHECKS_REQUIRED,"
									+ " RECORD_STAT, AUTH_STAT, MOD_NO, MAKER_ID, MAKER_DT_STAMP, CHECKER_ID, CHECKER_DT_STAMP,"
									+ " ONCE_AUTH, ACCESS_GROUP, IS_FORGOTTEN, STAFF)"
									+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement statement = dbRepository.conn2.prepareStatement(query)) {
			// The customer number fills both SOURCE_SYSTEM_CUST_NO and CUSTOMER_NO; the configured
			// user is both maker and checker, and both stamps use the branch date rather than the
			// current time.
			statement.setString(1, "ELCM");
			statement.setString(2, dCustNo);
			statement.setString(3, dCustNo);
			statement.setString(4, "HOST1"); //HOST_CODE
			statement.setString(5, dCustType);
			statement.setString(6, dCustName);
			statement.setString(7, dCustShortName);
			statement.setString(8, streetAddress);//ADDRESS_LINE1
			statement.setString(9, secondaryAddress);//ADDRESS_LINE2
			statement.setNull(10, Types.NULL);//ADDRESS_LINE3
			statement.setString(11, city);//ADDRESS_LINE4
			statement.setString(12, postalCode);//PINCODE
			statement.setString(13, "IN");//COUNTRY
			statement.setString(14, "ENG");//LANGUAGE
			statement.setString(15, "IN");   //NATIONALITY
			statement.setString(16, "N");    //DECEASED
			statement.setString(17, "N");    //FROZEN
			statement.setString(18, "N");    //WHEREABOUTS_UNKNOWN
			statement.setNull(19, Types.NULL);    //RM_ID
			statement.setString(20, "N");    //SANCTIONS_CHECKS_REQUIRED
			statement.setString(21, "O");    //RECORD_STAT
			statement.setString(22, "A");    //AUTH_STAT
			statement.setInt(23, 1);    //MOD_NO
			statement.setString(24, userId); // MAKER_ID  
			statement.setDate(25, Date.valueOf(formattedDate)); // MAKER_DT_STAMP
			statement.setString(26, userId);  // CHECKER_ID
			statement.setDate(27, Date.valueOf(formattedDate)); // CHECKER_DT_STAMP ; 
			statement.setString(28, "Y");    //ONCE_AUTH
			statement.setNull(29, Types.NULL);    //ACCESS_GROUP
			statement.setString(30, "N");    //IS_FORGOTTEN
			statement.setString(31, "N");    //STAFF
			
			System.out.println("SQL: " + statement);
			int rowsInserted = statement.executeUpdate();
			if (rowsInserted > 0) {
				successQuery = "Success";
				System.out.println("External customer - "+dCustNo+" is inserted successfully.");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return successQuery;
	}

	/**
	 * Counts rows with this CUSTOMER_NO on conn2. Returns false when no row comes back or when the
	 * query fails, so a failed check lets insert_extCustomer go on to the insert.
	 */
	private boolean customerExistsInTable(String dCustNo) throws SQLException {
        String query = "SELECT COUNT(*) FROM STZM_CORE_CUSTOMER WHERE CUSTOMER_NO = ?";

        try {
        	try (PreparedStatement statement = dbRepository.conn2.prepareStatement(query)) {
        		statement.setString(1, dCustNo);
        		ResultSet resultSet = statement.executeQuery();
        		if (resultSet.next()) {
        			int count = resultSet.getInt(1);
        			return count > 0; // If count > 0, customer exists
        		}
        	}
		} catch (SQLException e) {
			e.printStackTrace();
		}
        return false;}

	/**
	 * Loads every RUN_TIME_DATA row for the scenario, the current executor and the stored dataset
	 * into a map from VARIABLE_NAME to DATA. Run name and iteration are not filtered, so when
	 * several rows share a variable name, the one read last wins through HashMap.put. Returns an
	 * empty map when nothing matches or the query fails.
	 */
	public Map<String, String> get_run_data(String sce_id) {
		
		Map<String, String> variableValues = new HashMap<>();
		PreparedStatement st=null;
		executedBy = driverTest.executedBy;
		
		System.out.println("Inside get_run_data :" + executedBy +" - "+dataSetID);
		String sce_exe_lst ="select * from RUN_TIME_DATA where SCN_ID = ? AND EXECUTED_BY = ? AND DATASET_ID = ?";
		try {
			st = dbRepository.conn.prepareStatement(sce_exe_lst, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_READ_ONLY);
			st.setString(1, sce_id);
			st.setString(2, executedBy);
			st.setString(3, dataSetID);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		ResultSet rs = null;
		
		try {
	        rs = st.executeQuery();
	        while (rs.next()) {
	        	String variableName = rs.getString("VARIABLE_NAME");
	        	String variableValue = rs.getString("DATA");
	        	variableValues.put(variableName, variableValue);
	        }
	        st.close();
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }
		return variableValues;
	}

	/**
	 * Returns the DATA column for one variable, filtered like get_run_data; the cursor starts
	 * before its first row, so the caller must call next() and handle a missing match itself.
	 */
	public ResultSet select_run_data(String sce_id, String var_name) {
		PreparedStatement st=null;
		executedBy = driverTest.executedBy;
		System.out.println("Inside get_run_data :" + executedBy +" - "+dataSetID);
		String exec ="SELECT DATA FROM RUN_TIME_DATA WHERE SCN_ID = ? AND VARIABLE_NAME = ? AND EXECUTED_BY = ? AND DATASET_ID = ?";
		try {
			st = dbRepository.conn.prepareStatement(exec, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_READ_ONLY);
			st.setString(1, sce_id);
			st.setString(2, var_name);
			st.setString(3, executedBy);
			st.setString(4, dataSetID);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		ResultSet rs = null;
		try {
	        rs = st.executeQuery();
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }
		return rs;
	}
	
	/**
	 * Looks up a value in COMMON_DATA by variable name only, independent of scenario, executor or
	 * dataset.
	 */
	public ResultSet select_common_data(String var_name) {
		PreparedStatement st=null;
		String exec ="SELECT DATA FROM COMMON_DATA WHERE VARIABLE_NAME = ?";
		try {
			st = dbRepository.conn.prepareStatement(exec, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_READ_ONLY);
			st.setString(1, var_name);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		ResultSet rs = null;
		try {
	        rs = st.executeQuery();
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }
		return rs;
	}

	
	/**
	 * This method is used to initialize the web driver and browser properties
	 * 
	 */
	
	public WebDriver launch_Browser() {
		// Delegates to launchBrowser; both names return the same new driver.
		return launchBrowser();
	}	
	
	/**
	 * The browser name comes from the shared properties, so init_execution or insert_extCustomer
	 * must have loaded them first; each call creates a new driverFactory.
	 */
	public WebDriver launchBrowser() {
		//Getting the browser name from the configuration
		String browserName =configReader.prop.getProperty("browser");
		
		driverFactory=new driverFactory();
		
		return driverFactory.init_driver(browserName);
	}

	public void quitBrowser(WebDriver driver) {
		// Quits the driver passed in, not the driver field.
		driver.quit();
	}

	/**
	 * Each call starts a new ExtentReports that writes a Spark HTML file under the working
	 * directory's logs/Scenario_Wise_Reports, named by epoch seconds, so two calls within the same
	 * second produce the same file name.
	 */
	public ExtentReports create_new_report() {
		testReport = new ExtentReports();
		String basePath = System.getProperty("user.dir");
		long timeStmp = Instant.now().getEpochSecond();
		sparkReport = new ExtentSparkReporter(basePath + "/logs/Scenario_Wise_Reports/testReport_"+timeStmp+".html");
		testReport.attachReporter(sparkReport);
		return testReport;
	}
}
