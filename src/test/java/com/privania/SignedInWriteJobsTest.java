/*
 * Drives the signed-in write jobs and checks both what they answer and what they leave in the
 * database. Each test sends a job with a session token and parameter pairs through call, reads the
 * answer's code or message, then uses SQL through query or update to check the rows written,
 * ignored or left untouched. The expected numbers rest on a starting state the tests assert:
 * project 1 at 300000 with svn 0, user 1 with 100000 balance and 5000 award, three investment
 * rows, and claim 1 of 50000 listed from investment 1. The helpers at the end fix the parameters
 * that most tests share.
 */
package com.privania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The signed-in jobs that write, then their rules. */
class SignedInWriteJobsTest extends JobSupport {
	/**
	 * Session tokens. The assertions show ALICE acting as user 1 and BOB as user 2, as in
	 * subscribeUserId 2 and claimsUserId 1.
	 */
	private static final String ALICE = "tokenA";
	private static final String BOB = "tokenB";

	@Test
	void insertProjectComment() throws Exception {
		// userId, userName and proccessStatus are sent here only to show that the job ignores
		// them.
		JsonObject answer = call("insertProjectComment", "session", ALICE, "projectId", "1", "projectCommentContent", "Nice",
				"projectCommentType", "1", "userId", "2", "userName", "mallory", "proccessStatus", "0");
		assertEquals(0, code(answer));
		// The row takes user 1 and the session's user name instead of the sent values. A type 1
		// comment gets superId -1, and the status becomes 1 instead of the sent 0.
		assertEquals("1 alice -1 1", query("SELECT CONCAT_WS(' ', userId, userName, superId, proccessStatus) FROM projectComment WHERE projectCommentContent = 'Nice'"));
	}

	@Test
	void insertProjectUserRelation() throws Exception {
		// The sent projectUserRelationId 77 and claimsAmount -100000 must not reach the new row.
		assertEquals(0, code(call("insertProjectUserRelation", "session", ALICE, "projectId", "1", "preInverstmentAmount", "20000",
				"payType", "1", "projectUserRelationId", "77", "claimsAmount", "-100000")));
		// With a total of 1000000: 300000 + 20000 = 320000 raised, 1000000 - 320000 = 680000 still
		// needed, and 320000 / 1000000 = 0.32. svn goes from 0 to 1.
		assertEquals("320000 680000 0.32 2 1", query("SELECT CONCAT_WS(' ', currentLoadMoneyAmount, needLoadMoneyAmount, loadMoneyProgress, projectStatus, svn) FROM project WHERE projectId = 1"));
		// The new row gets id 4, after the three existing rows, not the sent 77. Its claimsAmount
		// is 0 instead of the sent -100000.
		assertEquals("20000 1 0", query("SELECT CONCAT_WS(' ', investmentAmount, investmentStatus, claimsAmount) FROM projectUserRelation WHERE projectUserRelationId = 4"));
		LocalDate end = alphaLendDate();
		// One expected-interest row per period that periodDays yields, with the last month equal
		// to the lend date written as yyyyMMdd.
		assertEquals(periodDays(end).size() + " " + end.toString().replace("-", ""),
				query("SELECT CONCAT_WS(' ', COUNT(*), MAX(expectedInterestMonth)) FROM expectedInterest WHERE projectUserRelationId = 4"));
		long firstDays = periodDays(end).get(0);
		// The first period pays 12% a year for firstDays, cut down to cents. For 30 days that is
		// 20000 × 0.12 × 30 / 365 = 197.26.
		assertEquals(BigDecimal.valueOf(20000 * 0.12 * firstDays / 365).setScale(2, RoundingMode.DOWN).doubleValue(),
				Double.parseDouble(query("SELECT expectedInterestAmount FROM expectedInterest WHERE projectUserRelationId = 4 ORDER BY expectedInterestMonth LIMIT 1")));
		// payType 1 takes all 20000 from the balance account (100000 to 80000) and leaves the
		// award untouched.
		assertEquals("80000 5000", balances(1));
	}

	@Test
	void insertClaims() throws Exception {
		// claimsId 77 and claimsProgress 0.9 are sent only to check that the job overrides them.
		assertEquals(0, code(call("insertClaims", "session", ALICE, "projectId", "1", "projectUserRelationId", "1", "claimsAmount", "10000",
				"allowance", "10", "claimsId", "77", "claimsProgress", "0.9")));
		// A new transfer starts with progress 0 and gets id 3, after the two existing claims.
		assertEquals("0", query("SELECT claimsProgress FROM claims WHERE claimsId = 3"));
		long restDays = Long.parseLong(query("SELECT DATEDIFF(lendMoneyDate, CURDATE()) FROM project WHERE projectId = 1"));
		// The expected rate is (4000 + allowance) / (200000 - allowance), scaled by 365 / restDays
		// and cut down to two decimals. With restDays 100: 4010 / 199990 × 3.65 ≈ 0.0732, so 0.07.
		String rate = BigDecimal.valueOf((4000 + 10) / (200000.0 - 10) * (365.0 / restDays)).setScale(2, RoundingMode.DOWN).toPlainString();
		// setScale(2) without a rounding mode throws if the stored rate has more than two nonzero
		// decimals. So this also checks that the job stores the rate already cut to cents. The end
		// date is three days ahead at 23:59:59.
		assertEquals(List.of("1 10000 10", rate, LocalDate.now().plusDays(3) + " 23:59:59"),
				List.of(query("SELECT CONCAT_WS(' ', userId, claimsAmount, allowance) FROM claims WHERE claimsId = 3"),
						new BigDecimal(query("SELECT annualizedReturnRate FROM claims WHERE claimsId = 3")).setScale(2).toPlainString(),
						query("SELECT claimsEndDate FROM claims WHERE claimsId = 3")));
		// Investment 1 already listed 50000, and the new 10000 brings it to 60000.
		assertEquals("60000", query("SELECT claimsAmount FROM projectUserRelation WHERE projectUserRelationId = 1"));
	}

	@Test
	void deleteClaims() throws Exception {
		assertEquals(0, code(call("deleteClaims", "session", ALICE, "claimsId", "1")));
		assertEquals("0", query("SELECT COUNT(*) FROM claims WHERE claimsId = 1"));
		// Deleting claim 1 hands its 50000 back, so the investment's listed amount drops to 0.
		assertEquals("0", query("SELECT claimsAmount FROM projectUserRelation WHERE projectUserRelationId = 1"));
	}

	@Test
	void insertClaimsUserRelation() throws Exception {
		// BOB buys 10000 of claim 1. The sent claimsUserRelationId 77 is ignored.
		assertEquals(0, code(call("insertClaimsUserRelation", "session", BOB, "projectId", "1", "claimsId", "1", "projectUserRelationId",
				"1", "claimsAmount", "10000", "claimsUserRelationId", "77")));
		// Buyer 2, seller 1, and id 2 after the one existing subscription.
		assertEquals("2 1 10000", query("SELECT CONCAT_WS(' ', subscribeUserId, claimsUserId, claimsAmount) FROM claimsUserRelation WHERE claimsUserRelationId = 2"));
		// Progress is 10000 / 50000 = 0.2 of claim 1.
		assertEquals("10000 0.2", query("SELECT CONCAT_WS(' ', currentClaimAmount, claimsProgress) FROM claims WHERE claimsId = 1"));
		assertEquals("10000", query("SELECT currentClaimAmount FROM projectUserRelation WHERE projectUserRelationId = 1"));
		LocalDate end = alphaLendDate();
		assertEquals(periodDays(end).size() + " " + end.toString().replace("-", ""),
				query("SELECT CONCAT_WS(' ', COUNT(*), MAX(expectedInterestMonth)) FROM expectedInterest WHERE userId = 2 AND claimsUserRelationId = 2 AND expectedInterestType = 2"));
		// The seller's interest on investment 1 shrinks from 4000 to 3800, which is 4000 × (1 -
		// 10000 / 200000).
		assertEquals("3800", query("SELECT SUM(expectedInterestAmount) FROM expectedInterest WHERE userId = 1 AND projectId = 1 AND expectedInterestType = 1"));
	}

	@Test
	void subscriptionsRescaleOnlyTheSoldInvestmentByWhatIsLeft() throws Exception {
		// Adds a second investment by the same user, so the test can show it is left alone.
		secondAliceInvestmentInAlpha();
		assertEquals(0, code(subscribe(BOB, "10000")));
		assertEquals(0, code(subscribe(BOB, "10000")));
		// Each sale rescales by what is left: 4000 × 190000 / 200000 = 3800, then 3800 × 180000 /
		// 190000 = 3600.
		assertEquals("3600", query("SELECT SUM(expectedInterestAmount) FROM expectedInterest WHERE projectUserRelationId = 1 AND expectedInterestType = 1"));
		// The unsold investment 5 keeps its 1000.
		assertEquals("1000", query("SELECT expectedInterestAmount FROM expectedInterest WHERE projectUserRelationId = 5"));
	}

	@Test
	void insertAutoInvestment() throws Exception {
		assertEquals(0, code(call("insertAutoInvestment", "session", ALICE, "autoInvestmentAmountType", "3", "autoInvestAmountByType", "50",
				"autoMinLendingDays", "30", "autoMaxLendingDays", "90", "autoInvestmentId", "77")));
		// The row gets id 2 after BOB's existing setting 1, not the sent 77.
		assertEquals("2 3 30", query("SELECT CONCAT_WS(' ', autoInvestmentId, autoInvestmentAmountType, autoMinLendingDays) FROM autoInvestment WHERE userId = 1"));
	}

	@Test
	void updateAutoInvestment() throws Exception {
		// BOB owns setting 1, so only the field that was sent changes.
		assertEquals(0, code(call("updateAutoInvestment", "session", BOB, "autoInvestmentId", "1", "autoMinLendingDays", "60")));
		assertEquals("60", query("SELECT autoMinLendingDays FROM autoInvestment WHERE autoInvestmentId = 1"));
	}

	@Test
	void deleteAutoInvestment() throws Exception {
		assertEquals(0, code(call("deleteAutoInvestment", "session", BOB, "autoInvestmentId", "1")));
		// Setting 1 was the only row, so none remain.
		assertEquals("0", query("SELECT COUNT(*) FROM autoInvestment"));
	}

	@Test
	void investingRefusesWhatTheProjectOrAccountsCannotTake() throws Exception {
		// Project 3 refuses with this message before any amount check.
		assertEquals("项目还未开始", invest(ALICE, "3", "10000", "1").get("message").getAsString());
		// 5000 and 15000 both give 5004, while 10000 and 20000 succeed elsewhere.
		assertEquals(5004, code(invest(ALICE, "1", "5000", "1")));
		assertEquals(5004, code(invest(ALICE, "1", "15000", "1")));
		// Project 2 refuses with 5002.
		assertEquals(5002, code(invest(ALICE, "2", "10000", "1")));
		// 110000 exceeds the 100000 balance for payType 1.
		assertEquals("操作非法", invest(ALICE, "1", "110000", "1").get("message").getAsString());
		// 10000 exceeds the 5000 award for payType 2.
		assertEquals("操作非法", invest(ALICE, "1", "10000", "2").get("message").getAsString());
		// 110000 exceeds balance plus award (105000) for payType 3.
		assertEquals("操作非法", invest(ALICE, "1", "110000", "3").get("message").getAsString());
		// None of the refusals wrote a row or moved money.
		assertEquals("3", query("SELECT COUNT(*) FROM projectUserRelation"));
		assertEquals("100000 5000", balances(1));
	}

	@Test
	void investingWithBalanceAndAwardUsesTheAwardFirst() throws Exception {
		assertEquals(0, code(invest(ALICE, "1", "100000", "3")));
		// The award pays 5000 first and the balance the other 95000, leaving 5000 and 0.
		assertEquals("5000 0", balances(1));
	}

	@Test
	void investingBeyondWhatTheProjectNeedsIsCapped() throws Exception {
		// Leaves exactly 30000 unfunded so that a 50000 investment overshoots.
		update("UPDATE project SET currentLoadMoneyAmount = 970000, needLoadMoneyAmount = 30000 WHERE projectId = 1");
		assertEquals(0, code(invest(BOB, "1", "50000", "1")));
		// The stored amount is cut to what the project still needs.
		assertEquals("30000", query("SELECT investmentAmount FROM projectUserRelation WHERE projectUserRelationId = 4"));
		assertEquals("470000 0", balances(2));
		// Interest is computed on the capped 30000, not on the 50000 that was asked.
		assertEquals(BigDecimal.valueOf(30000 * 0.12 * periodDays(alphaLendDate()).get(0) / 365).setScale(2, RoundingMode.DOWN).doubleValue(),
				Double.parseDouble(query("SELECT expectedInterestAmount FROM expectedInterest WHERE projectUserRelationId = 4 ORDER BY expectedInterestMonth LIMIT 1")));
		// Fully funded: need 0, progress 1 and status 4.
		assertEquals("1000000 0 1 4", query("SELECT CONCAT_WS(' ', currentLoadMoneyAmount, needLoadMoneyAmount, loadMoneyProgress, projectStatus) FROM project WHERE projectId = 1"));
	}

	@Test
	void aFailedInvestmentLeavesNothingBehind() throws Exception {
		// Makes the interest write fail partway through the job.
		update("DROP TABLE expectedInterest");
		assertEquals("操作失败", invest(ALICE, "1", "20000", "1").get("message").getAsString());
		// The project update made before the failure is undone too, so the raised amount and svn
		// stay at their starting values.
		assertEquals("300000 0", query("SELECT CONCAT_WS(' ', currentLoadMoneyAmount, svn) FROM project WHERE projectId = 1"));
		assertEquals("3", query("SELECT COUNT(*) FROM projectUserRelation"));
		assertEquals("100000 5000", balances(1));
	}

	@Test
	void transferStaysWithinFreeAmountAndAllowanceLimits() throws Exception {
		// Investment 1 has 150000 free beyond the 50000 already listed, so one more is refused
		// with 6003.
		assertEquals(6003, code(transfer("150001", "0")));
		assertEquals(0, code(transfer("150000", "0")));
		// The 150000 transfer listed the whole investment. Resetting to 50000 frees 150000 again
		// for the allowance checks.
		update("UPDATE projectUserRelation SET claimsAmount = 50000 WHERE projectUserRelationId = 1");
		// The allowance may go up to at least 10 but not to 1001, and down to -4000 but not to
		// -4001.
		assertEquals("操作失败", transfer("10000", "1001").get("message").getAsString());
		assertEquals("操作失败", transfer("10000", "-4001").get("message").getAsString());
		assertEquals(0, code(transfer("10000", "-4000")));
	}

	@Test
	void aTransferIsOfTheUsersOwnInvestmentAndItsOwnInterest() throws Exception {
		// Investment 2 belongs to another user, so ALICE cannot list it, and its listed 20000
		// stays.
		assertEquals("操作失败", call("insertClaims", "session", ALICE, "projectId", "1", "projectUserRelationId", "2", "claimsAmount", "10000",
				"allowance", "0").get("message").getAsString());
		assertEquals("20000", query("SELECT claimsAmount FROM projectUserRelation WHERE projectUserRelationId = 2"));
		secondAliceInvestmentInAlpha();
		// The -4000 floor still holds with investment 5's extra 1000 of interest, so only the
		// listed investment's own interest counts.
		assertEquals("操作失败", transfer("10000", "-4001").get("message").getAsString());
		assertEquals("2", query("SELECT COUNT(*) FROM claims"));
	}

	@Test
	void deletingATransferNeedsItsUntakenOwner() throws Exception {
		// Each code is a distinct refusal: 6000 for claim 1, which is not BOB's, and 6001 for
		// claim 2. Neither deletes anything.
		assertEquals(6000, code(call("deleteClaims", "session", BOB, "claimsId", "1")));
		assertEquals(6001, code(call("deleteClaims", "session", BOB, "claimsId", "2")));
		assertEquals("2", query("SELECT COUNT(*) FROM claims"));
		assertEquals("50000", query("SELECT claimsAmount FROM projectUserRelation WHERE projectUserRelationId = 1"));
	}

	@Test
	void subscribingRefusesOwnTransferAndMoreThanIsLeft() throws Exception {
		// The seller cannot buy its own transfer, and 50001 is more than claim 1's 50000. Both
		// give 6000.
		assertEquals(6000, code(subscribe(ALICE, "10000")));
		assertEquals(6000, code(subscribe(BOB, "50001")));
		// A projectUserRelationId that is not claim 1's investment (99, then 3) gives 6002.
		assertEquals(6002, code(call("insertClaimsUserRelation", "session", BOB, "projectId", "1", "claimsId", "1",
				"projectUserRelationId", "99", "claimsAmount", "10000")));
		assertEquals(6002, code(call("insertClaimsUserRelation", "session", BOB, "projectId", "1", "claimsId", "1",
				"projectUserRelationId", "3", "claimsAmount", "10000")));
		assertEquals("0", query("SELECT currentClaimAmount FROM projectUserRelation WHERE projectUserRelationId = 3"));
		assertEquals("1", query("SELECT COUNT(*) FROM claimsUserRelation"));
		assertEquals("0", query("SELECT currentClaimAmount FROM claims WHERE claimsId = 1"));
	}

	@Test
	void aFullySoldInvestmentLosesItsExpectedInterest() throws Exception {
		// Makes claim 1's 50000 the whole investment, so one sale sells all of it.
		update("UPDATE projectUserRelation SET investmentAmount = 50000 WHERE projectUserRelationId = 1");
		assertEquals(0, code(subscribe(BOB, "50000")));
		assertEquals("1", query("SELECT claimsProgress FROM claims WHERE claimsId = 1"));
		// A fully sold investment keeps no seller interest rows.
		assertEquals("0", query("SELECT COUNT(*) FROM expectedInterest WHERE userId = 1 AND expectedInterestType = 1 AND projectId = 1"));
	}

	@Test
	void autoInvestmentRatioAndOneSettingPerUser() throws Exception {
		String message = "autoInvestmentAmountType比例值必须大于0，小于或等于100";
		// The type 3 ratio must be above 0 and at most 100. A non-number gets its own conversion
		// message.
		assertEquals(message, autoInvest(ALICE, "3", "0").get("message").getAsString());
		assertEquals(message, autoInvest(ALICE, "3", "100.5").get("message").getAsString());
		assertEquals("autoInvestmentAmountType类型转换异常", autoInvest(ALICE, "3", "x").get("message").getAsString());
		assertEquals(0, code(autoInvest(ALICE, "3", "100")));
		// A second setting for the same user is refused with 5003.
		assertEquals(5003, code(autoInvest(ALICE, "2", "1")));
		// The same ratio rule applies on update, where it is read from autoInvestmentAmount.
		assertEquals(message, call("updateAutoInvestment", "session", BOB, "autoInvestmentId", "1", "autoInvestmentAmountType", "3",
				"autoInvestmentAmount", "101").get("message").getAsString());
		assertEquals(0, code(call("updateAutoInvestment", "session", BOB, "autoInvestmentId", "1", "autoInvestmentAmountType", "3",
				"autoInvestmentAmount", "50")));
		assertEquals("3 50", query("SELECT CONCAT_WS(' ', autoInvestmentAmountType, autoInvestmentAmount) FROM autoInvestment WHERE autoInvestmentId = 1"));
	}

	@Test
	void anotherUsersAutoInvestmentIsRefused() throws Exception {
		// Setting 1 is BOB's, so ALICE can neither change nor delete it, and its 30 days stay.
		assertEquals("操作失败", call("updateAutoInvestment", "session", ALICE, "autoInvestmentId", "1", "autoMinLendingDays", "1").get("message").getAsString());
		assertEquals("操作失败", call("deleteAutoInvestment", "session", ALICE, "autoInvestmentId", "1").get("message").getAsString());
		assertEquals("30", query("SELECT autoMinLendingDays FROM autoInvestment WHERE autoInvestmentId = 1"));
	}

	@Test
	void anAnswerIsNotARootComment() throws Exception {
		call("insertProjectComment", "session", BOB, "projectId", "1", "projectCommentContent", "Sure", "projectCommentType", "2", "superId", "3");
		// A type 2 comment keeps the sent superId 3, and its name comes from the session.
		assertEquals("3 bobbyjoe", query("SELECT CONCAT_WS(' ', superId, userName) FROM projectComment WHERE projectCommentContent = 'Sure'"));
	}

	/**
	 * Sends the amount under the job's own spelling, preInverstmentAmount. payType 1 is the
	 * balance, 2 the award and 3 both.
	 */
	private static JsonObject invest(String session, String projectId, String amount, String payType) {
		return call("insertProjectUserRelation", "session", session, "projectId", projectId, "preInverstmentAmount", amount,
				"payType", payType);
	}

	/**
	 * Always lists part of ALICE's investment 1 in project 1.
	 */
	private static JsonObject transfer(String amount, String allowance) {
		return call("insertClaims", "session", ALICE, "projectId", "1", "projectUserRelationId", "1", "claimsAmount", amount,
				"allowance", allowance);
	}

	/**
	 * Always buys from claim 1, which is backed by investment 1.
	 */
	private static JsonObject subscribe(String session, String amount) {
		return call("insertClaimsUserRelation", "session", session, "projectId", "1", "claimsId", "1", "projectUserRelationId",
				"1", "claimsAmount", amount);
	}

	/**
	 * Fixes the lending window at 30 to 90 days, so only the type and ratio vary.
	 */
	private static JsonObject autoInvest(String session, String type, String ratio) {
		return call("insertAutoInvestment", "session", session, "autoInvestmentAmountType", type, "autoInvestAmountByType", ratio,
				"autoMinLendingDays", "30", "autoMaxLendingDays", "90");
	}

	/** Alice's investment 5 in Alpha, with 1000 of expected interest next month. */
	private static void secondAliceInvestmentInAlpha() throws Exception {
		update("INSERT INTO projectUserRelation (projectUserRelationId, projectId, userId, investmentAmount) VALUES (5, 1, 1, 100000)");
		// The month is written as yyyyMMdd, the same day next month, to match the format the jobs
		// store.
		update("INSERT INTO expectedInterest (projectId, projectUserRelationId, userId, expectedInterestAmount, expectedInterestMonth, expectedInterestType) VALUES (1, 5, 1, 1000, "
				+ LocalDate.now().plusMonths(1).toString().replace("-", "") + ", 1)");
	}

	/** The balance and award accounts of a user. */
	private static String balances(int userId) throws Exception {
		// Only active accounts are joined, ordered by accountType, so the balance comes before the
		// award.
		return query("SELECT GROUP_CONCAT(accountBalance ORDER BY accountType SEPARATOR ' ') FROM userAccount WHERE accountStatus = 1 AND userId = " + userId);
	}
}
