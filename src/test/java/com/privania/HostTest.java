package com.privania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The host's own answers before a job runs: a missing important parameter, an unknown session. */
class HostTest extends JobSupport {

	@Test
	void missingImportantParameterIsRefused() {
		assertEquals(4000, code(call("inquireProjectByIdAndNoSession")));
		assertEquals(4000, code(call("countAsset")));
	}

	@Test
	void signedInJobNeedsKnownSession() {
		assertEquals(4001, code(call("countUserAssetStatus", "session", "nobody")));
		assertEquals(0, code(call("inquireProjectList", "session", "nobody")));
	}
}
