/*
 * Calls each public job through JobSupport.call on a freshly seeded database and checks the
 * answer's code, data lists and paging figures. The seed holds projects Alpha, Beta and Gamma,
 * their claims and comments. The first tests cover one job each. Later ones change rows with
 * update to pin down filters, ordering, name masking, comment answers and the rule that amounts
 * come in steps of 10000. Schedules depend on today's date, so they are checked against periods
 * rebuilt with periodDays rather than fixed numbers.
 */
package com.privania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The jobs that need no sign-in, then the rules they rest on. */
class PublicJobsTest extends JobSupport {

	@Test
	void insertFinanceApplication() throws Exception {
		// The job writes both a company row and an application row from one request.
		JsonObject answer = call("insertFinanceApplication", "companyName", "Acme", "companyCode", "C9", "companyCorporate",
				"Li", "corporateIDNo", "110", "companyTel", "123", "companyAddress", "Road 1", "loadMoneyAmount", "300000",
				"loadMoneyPeriod", "6", "loadMoneyUsage", "build", "lendMoneySource", "sales");
		assertEquals(0, code(answer));
		// The join holds only if the new application's companyId points at the new company.
		assertEquals("Acme 300000",
				query("SELECT CONCAT(c.companyName, ' ', f.loadMoneyAmount) FROM financeApplication f JOIN company c ON c.companyId = f.companyId"));
	}

	@Test
	void inquireNewRecordList() {
		// total caps the list at two records, newest first. Names are masked, keeping only their
		// first and last letters.
		JsonArray records = list(data(call("inquireNewRecordList", "total", "2")), "newInvestmentList");
		assertEquals(2, records.size());
		assertEquals("20000", text(records.get(0), "investmentAmount"));
		assertEquals("50000", text(records.get(1), "investmentAmount"));
		assertEquals("a***e", text(records.get(0), "userName"));
	}

	@Test
	void inquireProjectList() {
		// apr_up orders Beta, Alpha, Gamma. personNum counts Alpha's two investors, and projectURL
		// comes back as a full upload URL.
		JsonArray projects = list(data(call("inquireProjectList", "orderby", "apr_up")), "projectList");
		assertEquals(List.of("Beta", "Alpha", "Gamma"), names(projects, "projectName"));
		assertEquals("2", text(projects.get(1), "personNum"));
		assertEquals("http://127.0.0.1:8080/upload/alpha.png", text(projects.get(1), "projectURL"));
	}

	@Test
	void inquirePageProjectList() {
		// With three projects, page 2 of size 2 holds only the third, Beta. count is every match,
		// and totalPage is ceil(3 / 2) = 2.
		JsonObject answer = call("inquirePageProjectList", "pageNo", "2", "pageCount", "2");
		assertEquals(List.of("Beta"), names(list(data(answer), "projectList"), "projectName"));
		assertEquals(3, answer.get("count").getAsInt());
		assertEquals(2, answer.get("totalPage").getAsInt());
	}

	@Test
	void inquireProjectByIdAndNoSession() throws Exception {
		JsonObject project = data(call("inquireProjectByIdAndNoSession", "projectId", "1"));
		// Both deadline figures are measured by the database from the seeded dates, so the
		// expected values do not depend on when the test runs.
		long days = Long.parseLong(query("SELECT DATEDIFF(lendMoneyDate, lendStartDate) FROM project WHERE projectId = 1"));
		assertEquals(String.valueOf(days), text(project, "lendDeadlineByDayNum"));
		assertEquals(query("SELECT TIMESTAMPDIFF(MONTH, DATE(lendStartDate), DATE(lendMoneyDate)) FROM project WHERE projectId = 1"),
				text(project, "lendDeadlineByMonthNum"));
		assertEquals(List.of("Sure Guarantee"), names(list(project, "guarantorList"), "guarantorName"));
		assertEquals(List.of("pledge"), names(list(project, "riskControlMeasureList"), "riskControlMeasureContent"));
	}

	@Test
	void inquirePageProjectRecordList() {
		// personTotalNum counts the two investors in Alpha, and totalAmount adds up their
		// investments to 300000.
		JsonObject answer = call("inquirePageProjectRecordList", "projectId", "1", "pageNo", "1", "pageCount", "10");
		assertEquals(List.of("b******e", "a***e"), names(list(data(answer), "recordList"), "userName"));
		assertEquals("2", text(data(answer), "personTotalNum"));
		assertEquals("300000", text(data(answer), "totalAmount"));
	}

	@Test
	void inquireProjectExpectedInterestList() throws Exception {
		JsonObject data = data(call("inquireProjectExpectedInterestList", "projectId", "1", "amount", "10000"));
		JsonArray schedule = list(data, "interestList");
		LocalDate end = alphaLendDate();
		// There is one period for each month chained from today, with a last, shorter period
		// ending on Alpha's lend date.
		List<Long> days = periodDays(end);
		assertEquals(days.size(), schedule.size());
		assertEquals(LocalDate.now().plusMonths(1).toString(), text(schedule.get(0), "date"));
		assertEquals(end.toString(), text(schedule.get(schedule.size() - 1), "date"));
		double total = 0;
		for (int i = 0; i < days.size(); i++) {
			// Each period's interest is cut, not rounded, to cents. For a 31-day period: 10000 ×
			// 0.12 × 31 / 365 = 101.917…, shown as 101.91.
			String interest = down(10000 * 0.12 * days.get(i) / 365);
			assertEquals(interest, text(schedule.get(i), "interest"));
			total += Double.parseDouble(interest);
		}
		// The tolerance allows about a cent between the job's total and the sum of the truncated
		// period values.
		assertEquals(total, data.get("totalInterest").getAsDouble(), 0.011);
	}

	@Test
	void inquireProjectCommentList() {
		JsonArray comments = list(data(call("inquireProjectCommentList", "projectId", "1")), "projectCommentList");
		assertEquals(List.of("Is it safe?", "When?"), names(comments, "projectCommentContent"));
		// Answers are nested under the comment they reply to. Only the first question has one.
		assertEquals(List.of("Yes."), names(list(comments.get(0).getAsJsonObject(), "answers"), "projectCommentContent"));
		assertEquals(0, list(comments.get(1).getAsJsonObject(), "answers").size());
	}

	@Test
	void inquirePageProjectCommentList() {
		// Page 2 of size 1 over two top-level comments holds the second, "When?". Both count and
		// totalPage are 2.
		JsonObject answer = call("inquirePageProjectCommentList", "projectId", "1", "pageNo", "2", "pageCount", "1");
		assertEquals(List.of("When?"), names(list(data(answer), "projectCommentList"), "projectCommentContent"));
		assertEquals(2, answer.get("count").getAsInt());
		assertEquals(2, answer.get("totalPage").getAsInt());
	}

	@Test
	void inquireProjectCommentById() {
		JsonObject comment = data(call("inquireProjectCommentById", "projectCommentId", "1"));
		assertEquals("Is it safe?", text(comment, "projectCommentContent"));
		assertEquals(List.of("Yes."), names(list(comment, "answers"), "projectCommentContent"));
	}

	@Test
	void inquireClaimsListNoSession() throws Exception {
		// needClaimAmount is what is left to buy: 50000 for claim 1 and 0 for claim 2.
		JsonArray claims = list(data(call("inquireClaimsListNoSession")), "claimsList");
		assertEquals(List.of("1", "2"), names(claims, "claimsId"));
		assertEquals(List.of("50000", "0"), names(claims, "needClaimAmount"));
		assertEquals(query("SELECT TIMESTAMPDIFF(MONTH, DATE(lendStartDate), DATE(lendMoneyDate)) FROM project WHERE projectId = 1"),
				text(claims.get(0), "lendDeadlineByMonthNum"));
		assertEquals("Alpha", text(claims.get(0), "projectName"));
	}

	@Test
	void inquirePageClaimsListNoSession() {
		// apr_up puts claim 2 before claim 1, so page 1 of size 1 holds claim 2 and totalPage is
		// 2.
		JsonObject answer = call("inquirePageClaimsListNoSession", "pageNo", "1", "pageCount", "1", "orderby", "apr_up");
		assertEquals(List.of("2"), names(list(data(answer), "claimsList"), "claimsId"));
		assertEquals(2, answer.get("count").getAsInt());
		assertEquals(2, answer.get("totalPage").getAsInt());
	}

	@Test
	void inquireClaimsExpectedInterestList() throws Exception {
		JsonObject data = data(call("inquireClaimsExpectedInterestList", "claimsId", "1", "amount", "10000"));
		LocalDate end = alphaLendDate();
		double total = 0;
		for (long days : periodDays(end)) {
			// Claim interest here uses 0.13 a year over the same periods as Alpha's schedule.
			total += 10000 * 0.13 * days / 365;
		}
		assertEquals(periodDays(end).size(), list(data, "interestList").size());
		// realInterest is the period interest plus the 100 allowance. realAmount is the 10000 paid
		// less that allowance, 9900.
		assertEquals(total + 100, data.get("realInterest").getAsDouble(), 0.011);
		assertEquals("100.0", text(data, "allowance"));
		assertEquals("9900.0", text(data, "realAmount"));
	}

	@Test
	void projectFiltersAndOrder() throws Exception {
		// Filters take band codes, not literal figures. Apr 1, lendDeadline 2, progress 3, account
		// 1 and status 3 together leave only Beta.
		assertEquals(List.of("Beta"), projects("apr", "1", "lendDeadline", "2", "progress", "3", "account", "1", "status", "3"));
		assertEquals(List.of("Beta"), projects("lendDeadline", "2"));
		assertEquals(List.of("Gamma"), projects("lendDeadline", "4"));
		// The full and the paged list jobs must filter alike.
		for (String act : new String[] { "inquireProjectList", "inquirePageProjectList" }) {
			assertEquals(List.of("Alpha"), rows(act, "projectList", "projectName", "pageNo", "1", "pageCount", "9", "apr", "2"));
			assertEquals(List.of("Beta"), rows(act, "projectList", "projectName", "pageNo", "1", "pageCount", "9", "progress", "3"));
			assertEquals(List.of("Gamma"), rows(act, "projectList", "projectName", "pageNo", "1", "pageCount", "9", "account", "2"));
		}
		// An unknown orderby gives the same order as lendCycle_down: Gamma, Alpha, Beta.
		assertEquals(List.of("Gamma", "Alpha", "Beta"), projects("orderby", "unknown"));
		assertEquals(List.of("Gamma", "Alpha", "Beta"), projects("orderby", "lendCycle_down"));
		// This sets Beta's rate to Alpha's 0.12, so the tie comes out Alpha before Beta.
		update("UPDATE project SET annualizedReturnRate = 0.12 WHERE projectId = 2");
		assertEquals(List.of("Alpha", "Beta", "Gamma"), projects("orderby", "apr_up"));
	}

	@Test
	void deadlineMonthsAndDistinctInvestors() throws Exception {
		// This adds a second investment by user 1 in Alpha. personNum stays 2, so each investor is
		// counted once.
		update("INSERT INTO projectUserRelation (projectId, userId, investmentAmount, createTime) VALUES (1, 1, 10000, NOW())");
		// With no orderby the list is Gamma, Alpha, Beta: index 1 is Alpha and index 2 is Beta,
		// projectId 2.
		JsonArray projects = list(data(call("inquireProjectList")), "projectList");
		assertEquals("2", text(projects.get(1), "personNum"));
		assertEquals("0", text(projects.get(0), "personNum"));
		assertEquals(query("SELECT TIMESTAMPDIFF(MONTH, DATE(lendStartDate), DATE(lendMoneyDate)) FROM project WHERE projectId = 2"),
				text(projects.get(2), "lendDeadlineByMonthNum"));
		// A span of exactly one calendar year must show 12 months in every job that reports the
		// deadline.
		update("UPDATE project SET lendStartDate = '2026-01-01', lendMoneyDate = '2027-01-01' WHERE projectId = 1");
		assertEquals("12", text(data(call("inquireProjectByIdAndNoSession", "projectId", "1")), "lendDeadlineByMonthNum"));
		assertEquals("12", text(list(data(call("inquireClaimsListNoSession")), "claimsList").get(0), "lendDeadlineByMonthNum"));
		for (String act : new String[] { "inquireProjectList", "inquirePageProjectList" }) {
			assertEquals(List.of("12"), rows(act, "projectList", "lendDeadlineByMonthNum", "pageNo", "1", "pageCount", "9", "apr", "2"));
		}
	}

	@Test
	void schedulesRunFromTodayToTheLendDate() throws Exception {
		// Alpha ends six months and seven days from today, giving six monthly periods plus a 7-day
		// one. Gamma's effective start is 40 days away, yet its schedule still runs from today to
		// its lend date.
		update("UPDATE project SET lendMoneyDate = CURDATE() + INTERVAL 6 MONTH + INTERVAL 7 DAY WHERE projectId = 1");
		update("UPDATE project SET effectiveStartTime = CURDATE() + INTERVAL 40 DAY, lendMoneyDate = CURDATE() + INTERVAL 3 MONTH WHERE projectId = 3");
		LocalDate end = alphaLendDate();
		assertRunsTo(end, data(call("inquireProjectExpectedInterestList", "projectId", "1", "amount", "10000")));
		assertRunsTo(end, data(call("inquireClaimsExpectedInterestList", "claimsId", "1", "amount", "10000")));
		assertRunsTo(LocalDate.parse(query("SELECT DATE(lendMoneyDate) FROM project WHERE projectId = 3")),
				data(call("inquireProjectExpectedInterestList", "projectId", "3", "amount", "10000")));
	}

	@Test
	void pagingCountsAllMatchesAndEndsWithNoData() {
		// Status 3 matches one project, so count is 1 and totalPage is 1, whatever the page size.
		JsonObject answer = call("inquirePageProjectList", "pageNo", "1", "pageCount", "2", "status", "3");
		assertEquals(1, answer.get("count").getAsInt());
		assertEquals(1, answer.get("totalPage").getAsInt());
		// Page 3 of size 2 lies past three projects, so the job answers code 1 and no data key,
		// not an empty list.
		JsonObject empty = call("inquirePageProjectList", "pageNo", "3", "pageCount", "2");
		assertEquals(1, code(empty));
		assertEquals(null, empty.get("data"));
	}

	@Test
	void expectedInterestNeedsWholeTenThousands() {
		// Amounts must be whole multiples of 10000. Both 15000 and 9999 are refused with code
		// 5004.
		assertEquals(5004, code(call("inquireProjectExpectedInterestList", "projectId", "1", "amount", "15000")));
		assertEquals(5004, code(call("inquireClaimsExpectedInterestList", "claimsId", "1", "amount", "9999")));
	}

	@Test
	void publicClaimsFiltersOnFractionsAndYuan() throws Exception {
		// Claim filters use the same band codes. Apr 3 matches no claim.
		assertEquals(List.of("2"), claims("apr", "2", "progress", "3", "account", "1"));
		assertEquals(List.of("1"), claims("progress", "1"));
		assertEquals(List.of(), claims("apr", "3"));
		assertEquals(List.of("2", "1"), claims("orderby", "apr_up"));
		// Raising claim 1 to 150000 moves it into account band 2, and both claim list jobs must
		// see it there.
		update("UPDATE claims SET claimsAmount = 150000 WHERE claimsId = 1");
		for (String act : new String[] { "inquireClaimsListNoSession", "inquirePageClaimsListNoSession" }) {
			assertEquals(List.of("1"), rows(act, "claimsList", "claimsId", "pageNo", "1", "pageCount", "9", "account", "2"));
		}
	}

	@Test
	void latestRecordsMaskNamesAndHonourTotal() throws Exception {
		// A new investment by user 3 in Beta comes first, with its name masked as **. With no
		// total, five records come back.
		update("INSERT INTO projectUserRelation (projectId, userId, investmentAmount, createTime) VALUES (2, 3, 10000, NOW())");
		JsonArray records = list(data(call("inquireNewRecordList")), "newInvestmentList");
		assertEquals(List.of("**", "a***e", "a***e", "b******e", "a***e"), names(records, "userName"));
		// A non-numeric total gives the same five records as no total.
		assertEquals(5, list(data(call("inquireNewRecordList", "total", "x")), "newInvestmentList").size());
	}

	@Test
	void commentByIdKeepsOnlyAnswers() throws Exception {
		// This adds a type 1 row under comment 1. The list job counts it among the answers, making
		// two, while the by-id job still shows one.
		update("INSERT INTO projectComment (projectCommentContent, projectId, projectCommentType, superId, createTime) VALUES ('Again?', 1, 1, 1, NOW())");
		assertEquals(1, list(data(call("inquireProjectCommentById", "projectCommentId", "1")), "answers").size());
		JsonArray comments = list(data(call("inquireProjectCommentList", "projectId", "1")), "projectCommentList");
		assertEquals(2, list(comments.get(0).getAsJsonObject(), "answers").size());
	}

	private static List<String> projects(String... namesAndValues) {
		return rows("inquireProjectList", "projectList", "projectName", namesAndValues);
	}

	private static List<String> claims(String... namesAndValues) {
		return rows("inquireClaimsListNoSession", "claimsList", "claimsId", namesAndValues);
	}

	/** One field of each row of a list job's answer. */
	private static List<String> rows(String act, String list, String field, String... namesAndValues) {
		// The named list may come back as a JSON array or as JSON text, and list() reads both.
		return names(list(data(call(act, namesAndValues)), list), field);
	}

	/** A schedule has a period for each month from today and a last one ending on the lend date. */
	private static void assertRunsTo(LocalDate end, JsonObject data) {
		JsonArray schedule = list(data, "interestList");
		// The period count ties the schedule's start to today, and the last date ties its end to
		// the lend date.
		assertEquals(periodDays(end).size(), schedule.size());
		assertEquals(end.toString(), text(schedule.get(schedule.size() - 1), "date"));
	}

	private static String down(double value) {
		// RoundingMode.DOWN truncates toward zero, so 101.917… becomes 101.91. valueOf works from
		// the double's shortest decimal text.
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.DOWN).toPlainString();
	}
}
