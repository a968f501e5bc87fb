/*
 * Builds a one-scenario Cucumber JSON report in memory and writes it to disk.
 * addScenarioAndTagDetails fills the scenario map, and addStepResult appends to the steps list
 * that this map holds by reference. saveJSONRport wraps the scenario in a single feature that
 * takes its id and name, then writes it with Gson. The scenario details must be set before saving,
 * because the feature's id, name and file name come from them.
 */
package reusableLibrary;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects one scenario and its step results as a Cucumber JSON feature.
 */
public class CucumberJsonGeneration {
	/**
	 * Insertion-ordered so that the JSON keys come out in the order they are put.
	 */
	private final Map<String, Object> scenario = new LinkedHashMap<>();
	private final List<Map<String, Object>> steps = new ArrayList<>();

	public void addScenarioAndTagDetails(String sce_id, String sce_desc, String tag) {
		List<Map<String, String>> tags = new ArrayList<>();
		// Each comma-separated tag becomes a name entry with an @ prefix after trimming, so
		// "junit_e2e, smoke" gives "@junit_e2e" and "@smoke".
		for (String tagName : tag.split(","))
			tags.add(Map.of("name", "@" + tagName.trim()));
		scenario.put("id", sce_id);
		scenario.put("keyword", "Scenario");
		scenario.put("type", "scenario");
		scenario.put("name", sce_desc);
		scenario.put("tags", tags);
		scenario.put("steps", steps);
	}

	/**
	 * status is passed, failed or skipped; duration is in nanoseconds; errorMessage may be null.
	 */
	public void addStepResult(String stepDesc, String status, long duration, String errorMessage) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("status", status);
		result.put("duration", duration);
		// Gson leaves out null values by default, so a step without an error has no error_message
		// key in the file.
		result.put("error_message", errorMessage);
		Map<String, Object> step = new LinkedHashMap<>();
		step.put("keyword", "* ");
		step.put("name", stepDesc);
		step.put("result", result);
		steps.add(step);
	}

	/**
	 * Writes logs/Cucumber_Reports/SCN_ID.json under user.dir.
	 */
	public void saveJSONRport() {
		Map<String, Object> feature = new LinkedHashMap<>();
		feature.put("id", scenario.get("id"));
		feature.put("uri", scenario.get("id"));
		feature.put("keyword", "Feature");
		feature.put("name", scenario.get("name"));
		feature.put("elements", List.of(scenario));
		File file = new File(System.getProperty("user.dir") + "/logs/Cucumber_Reports/" + scenario.get("id") + ".json");
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			new GsonBuilder().setPrettyPrinting().create().toJson(List.of(feature), writer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
