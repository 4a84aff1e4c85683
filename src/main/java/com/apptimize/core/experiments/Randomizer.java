/*
 * Draws a roll from 0 to 99 and walks the variants' cumulative percents, e.g. 50 and 50 give rolls
 * 0–49 and 50–99.
 */
package com.apptimize.core.experiments;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/*
	Picks a variant of an experiment by the variants' percents
*/
public class Randomizer {

	private final SecureRandom secureRandom;

	public Randomizer(SecureRandom secureRandom) {
		this.secureRandom = secureRandom;
	}

	public JSONObject pick(JSONArray variants) {
		int roll = secureRandom.nextInt(100);
		int bound = 0;
		for (int i = 0; i < variants.length(); i++) {
			JSONObject variant = variants.optJSONObject(i);
			bound += variant.optInt("percent");
			if (roll < bound) {
				return variant;
			}
		}
		// Reached when the percents add up to no more than the roll, e.g. a total of 90 with a
		// roll of 95.
		return null;
	}
}
