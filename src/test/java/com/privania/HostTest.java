package com.privania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** The host's own rules: important parameters, sign-in, and one public and one signed-in job through it. */
class HostTest extends JobSupport {

	@Test
	void publicJobAnswersWithoutSession() {
		assertEquals(4000, code(call("inquireProjectByIdAndNoSession")));
		JsonArray projects = list(data(call("inquireProjectList")), "projectList");
		assertEquals("Gamma", text(projects.get(0), "projectName"));
		assertEquals(3, projects.size());
	}

	@Test
	void signedInJobNeedsKnownSession() {
		assertEquals(4001, code(call("countUserAssetStatus", "session", "nobody")));
		JsonObject data = data(call("countUserAssetStatus", "session", "tokenA"));
		assertEquals("100000.0", data.get("balance").getAsString());
		assertEquals("300.0", data.get("curMothInterest").getAsString());
	}
}
