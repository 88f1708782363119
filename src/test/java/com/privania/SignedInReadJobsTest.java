/*
 * Calls the signed-in read jobs with the session tokens ALICE and BOB and checks the totals,
 * lists, pages and detail records they return. Asset and income figures come from the seed data.
 * Months, trade windows and interest dates are built from today, so the checks hold on any run
 * date. Later tests insert or update rows to pin down how accounts, interest rows and claim
 * completion are counted. They also check that a session value stays out of the log and that one
 * user's rows never appear in another's answers.
 */
package com.privania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The signed-in jobs that read, then their rules. */
class SignedInReadJobsTest extends JobSupport {
	/**
	 * These are seeded tokens, passed as the session parameter. Each one selects whose rows a job
	 * reads.
	 */
	private static final String ALICE = "tokenA";
	private static final String BOB = "tokenB";

	@Test
	void countAsset() {
		JsonObject data = data(call("countAsset", "session", ALICE));
		// expectedInterest 4200 is the 2200 and 2000 expected in the next two months, and interest
		// 1300 is the 1000 and 300 already received.
		assertEquals("4200.0", text(data, "expectedInterest"));
		assertEquals("1300.0", text(data, "interest"));
		assertEquals("270000", text(data, "expectedAmount"));
		assertEquals("270000", text(data, "aggregateInvestment"));
		assertEquals("5000.0", text(data, "award"));
		assertEquals("2000.0", text(data, "freezeAmount"));
		assertEquals("300.0", text(data, "curMothInterest"));
		// totalAsset adds up balance, award, frozen, expected amount, expected interest and
		// received interest: 100000 + 5000 + 2000 + 270000 + 4200 + 1300 = 382500.
		assertEquals("382500.0", text(data, "totalAsset"));
	}

	@Test
	void countUserAssetStatus() {
		// This job reports as interest the 4200 that countAsset calls expectedInterest.
		JsonObject data = data(call("countUserAssetStatus", "session", ALICE));
		assertEquals("100000.0", text(data, "balance"));
		assertEquals("4200.0", text(data, "interest"));
		assertEquals("382500.0", text(data, "totalAsset"));
		assertEquals("300.0", text(data, "curMothInterest"));
	}

	@Test
	void countIncome() {
		JsonArray income = list(data(call("countIncome", "session", ALICE)), "incomeList");
		// There is one entry per month, from last month to two months ahead, in yyyyMMdd form
		// built from today's day.
		assertEquals(List.of(month(-1), month(0), month(1), month(2)), names(income, "date"));
		// Last month and this month show received interest; later months show expected interest.
		assertEquals(List.of("1000.0", "300.0", "2200.0", "2000.0"), names(income, "interest"));
	}

	@Test
	void inquireTradeFlowList() {
		// ALICE has five flows, listed in the order ids 3, 2, 5, 6, 1.
		assertEquals(List.of("3", "2", "5", "6", "1"), flows());
	}

	@Test
	void inquirePageTradeFlowList() {
		// Paged trade flows come back as a bare array under data. Page 2 of size 2 holds ids 5 and
		// 6, and totalPage is ceil(5 / 2) = 3.
		JsonObject answer = call("inquirePageTradeFlowList", "session", ALICE, "pageNo", "2", "pageCount", "2");
		assertEquals(List.of("5", "6"), names(answer.getAsJsonArray("data"), "tradeFlowId"));
		assertEquals(5, answer.get("count").getAsInt());
		assertEquals(3, answer.get("totalPage").getAsInt());
	}

	@Test
	void inquireGuarantorList() {
		// The guarantor list is also a bare array, not an object holding a list.
		JsonArray guarantors = call("inquireGuarantorList", "session", ALICE).getAsJsonArray("data");
		assertEquals(List.of("Sure Guarantee", "Other Trust"), names(guarantors, "guarantorName"));
	}

	@Test
	void inquirePageGuarantorList() {
		JsonObject answer = call("inquirePageGuarantorList", "session", ALICE, "pageNo", "2", "pageCount", "1");
		assertEquals(List.of("Other Trust"), names(answer.getAsJsonArray("data"), "guarantorName"));
		assertEquals(2, answer.get("count").getAsInt());
	}

	@Test
	void inquireGuarantorById() {
		// Detail answers nest the guarantor's documents under guarantorDocumentList.
		JsonObject guarantor = data(call("inquireGuarantorById", "session", ALICE, "guarantorId", "1"));
		assertEquals("Sure Guarantee", text(guarantor, "guarantorName"));
		assertEquals(List.of("licence"), names(list(guarantor, "guarantorDocumentList"), "guarantorDocumentName"));
	}

	@Test
	void inquireGuarantorDocumentList() {
		JsonArray documents = call("inquireGuarantorDocumentList", "session", ALICE, "guarantorId", "2").getAsJsonArray("data");
		assertEquals(List.of("report"), names(documents, "guarantorDocumentName"));
	}

	@Test
	void inquirePageGuarantorDocumentList() {
		// Two guarantor documents fill two pages of size 1.
		JsonObject answer = call("inquirePageGuarantorDocumentList", "session", ALICE, "pageNo", "1", "pageCount", "1");
		assertEquals(List.of("licence"), names(answer.getAsJsonArray("data"), "guarantorDocumentName"));
		assertEquals(2, answer.get("totalPage").getAsInt());
	}

	@Test
	void inquireGuarantorDocumentById() {
		JsonObject document = data(call("inquireGuarantorDocumentById", "session", ALICE, "guarantorDocumentId", "2"));
		assertEquals("g2.pdf", text(document, "guarantorDocumentURL"));
	}

	@Test
	void inquireMortgageList() {
		// Mortgages are selected by their guarantorId. Guarantor 2 backs only the car.
		JsonArray mortgages = call("inquireMortgageList", "session", ALICE, "guarantorId", "2").getAsJsonArray("data");
		assertEquals(List.of("car"), names(mortgages, "mortgageContent"));
	}

	@Test
	void inquireMortgageById() {
		JsonObject mortgage = data(call("inquireMortgageById", "session", ALICE, "mortgageId", "1"));
		assertEquals("800000", text(mortgage, "mortgageAmount"));
		assertEquals(List.of("deed"), names(list(mortgage, "mortgageDocumentList"), "mortgageDocumentName"));
	}

	@Test
	void inquireMortgageDocumentList() {
		JsonArray documents = call("inquireMortgageDocumentList", "session", ALICE, "mortgageId", "2").getAsJsonArray("data");
		assertEquals(List.of("title"), names(documents, "mortgageDocumentName"));
	}

	@Test
	void inquirePageMortgageDocumentList() {
		// Both mortgage documents fit one page of size 5.
		JsonObject answer = call("inquirePageMortgageDocumentList", "session", ALICE, "pageNo", "1", "pageCount", "5");
		assertEquals(List.of("deed", "title"), names(answer.getAsJsonArray("data"), "mortgageDocumentName"));
		assertEquals(1, answer.get("totalPage").getAsInt());
	}

	@Test
	void inquireMortgageDocumentById() {
		assertEquals("m2.pdf", text(data(call("inquireMortgageDocumentById", "session", ALICE, "mortgageDocumentId", "2")),
				"mortgageDocumentURL"));
	}

	@Test
	void inquireProjectByIdAndSession() throws Exception {
		// With a session, the project detail adds mortgages, mortgage documents and project
		// documents to the guarantors and risk measures.
		JsonObject project = data(call("inquireProjectByIdAndSession", "session", ALICE, "projectId", "1"));
		assertEquals(List.of("Sure Guarantee"), names(list(project, "guarantorList"), "guarantorName"));
		assertEquals(List.of("pledge"), names(list(project, "riskControlMeasureList"), "riskControlMeasureContent"));
		assertEquals(List.of("house"), names(list(project, "mortgageList"), "mortgageContent"));
		assertEquals(List.of("deed"), names(list(project, "mortgageDocumentList"), "mortgageDocumentName"));
		assertEquals(List.of("contract"), names(list(project, "projectDocumentList"), "projectDocumentName"));
		// A span of one calendar year must give 12 months here too, as in the public detail job.
		update("UPDATE project SET lendStartDate = '2026-01-01', lendMoneyDate = '2027-01-01' WHERE projectId = 1");
		assertEquals("12", text(data(call("inquireProjectByIdAndSession", "session", ALICE, "projectId", "1")), "lendDeadlineByMonthNum"));
	}

	@Test
	void inquireProjectDocumentList() {
		// The name filter matches part of a name: "aud" finds "audit".
		JsonArray documents = call("inquireProjectDocumentList", "session", ALICE, "projectDocumentName", "aud").getAsJsonArray("data");
		assertEquals(List.of("audit"), names(documents, "projectDocumentName"));
	}

	@Test
	void inquireProjectDocumentById() {
		assertEquals("c1.pdf", text(data(call("inquireProjectDocumentById", "session", ALICE, "projectDocumentId", "1")),
				"projectDocumentURL"));
	}

	@Test
	void inquireProjectUserRelationList() {
		JsonArray investments = list(data(call("inquireProjectUserRelationList", "session", ALICE)), "projectUserRelationList");
		assertEquals(List.of("Alpha", "Beta"), names(investments, "projectName"));
		// totalInterestFlow adds up each investment's received interest: 1000 for Alpha and 300
		// for Beta, the same two months countIncome shows.
		assertEquals(List.of("1000.0", "300.0"), names(investments, "totalInterestFlow"));
		JsonArray payouts = list(investments.get(0).getAsJsonObject(), "interestFlowList");
		// interestMonth comes back as an ISO date, not in yyyyMMdd form.
		assertEquals(List.of(LocalDate.now().minusMonths(1).toString()), names(payouts, "interestMonth"));
	}

	@Test
	void countProjectUserRelation() {
		JsonObject data = data(call("countProjectUserRelation", "session", ALICE));
		// Of two investments, one is in repayment and none is complete or assigned. amount is
		// their sum, 250000.
		assertEquals(List.of("2", "1", "0", "0", "250000"), List.of(text(data, "total"), text(data, "repayment"),
				text(data, "complete"), text(data, "assignment"), text(data, "amount")));
		// These are the same 1300 and 4200 as countAsset, shown with two decimals. interest is
		// their sum: 1300 + 4200 = 5500.
		assertEquals(List.of("1300.00", "4200.00", "5500.00"),
				List.of(text(data, "recoveryInterest"), text(data, "expectedInterest"), text(data, "interest")));
	}

	@Test
	void inquireClaimsList() {
		JsonArray claims = list(data(call("inquireClaimsList", "session", ALICE)), "claimsList");
		assertEquals(List.of("1"), names(claims, "claimsId"));
		// rawAnnualizedReturnRate keeps the fraction, 0.12.
		assertEquals("0.12", text(claims.get(0), "rawAnnualizedReturnRate"));
	}

	@Test
	void inquirePageClaimsList() {
		// BOB's page holds only his own claim, so count is 1.
		JsonObject answer = call("inquirePageClaimsList", "session", BOB, "pageNo", "1", "pageCount", "5");
		assertEquals(List.of("2"), names(list(data(answer), "claimsList"), "claimsId"));
		assertEquals(1, answer.get("count").getAsInt());
	}

	@Test
	void inquireAssignableClaimsList() {
		JsonArray investments = list(data(call("inquireAssignableClaimsList", "session", ALICE)), "assignableClaimsList");
		assertEquals(List.of("150000", "50000"), names(investments, "amount"));
		assertEquals(List.of("Alpha", "Beta"), names(investments, "projectName"));
	}

	@Test
	void inquireClaimsUserRelationList() {
		JsonArray subscriptions = list(data(call("inquireClaimsUserRelationList", "session", ALICE)), "claimsUserRelationList");
		assertEquals(List.of("2"), names(subscriptions, "claimsId"));
		// A subscription shows 0.11 as annualizedReturnRate next to a raw 0.12.
		assertEquals("0.11", text(subscriptions.get(0), "annualizedReturnRate"));
		assertEquals("0.12", text(subscriptions.get(0), "rawAnnualizedReturnRate"));
	}

	@Test
	void inquireAutoInvestment() {
		// Only the owner reads an auto-investment row: BOB gets it, while ALICE gets code 1 for
		// the same id.
		assertEquals("30", text(data(call("inquireAutoInvestment", "session", BOB, "autoInvestmentId", "1")), "autoMinLendingDays"));
		assertEquals(1, code(call("inquireAutoInvestment", "session", ALICE, "autoInvestmentId", "1")));
	}

	@Test
	void accountsCountAsBalanceAwardOrFrozen() throws Exception {
		// An account of type 2 and status 2 counts as frozen. Its 700 raises freezeAmount and
		// totalAsset (382500 + 700 = 383200), and leaves balance and award unchanged.
		update("INSERT INTO userAccount (userId, accountNo, accountType, accountStatus, accountBalance) VALUES (1, 'A004', 2, 2, 700)");
		JsonObject data = data(call("countAsset", "session", ALICE));
		assertEquals("100000.0", text(data, "balance"));
		assertEquals("5000.0", text(data, "award"));
		assertEquals("2700.0", text(data, "freezeAmount"));
		assertEquals("383200.0", text(data, "totalAsset"));
	}

	@Test
	void thisMonthsInterestCountsEveryDayOfTheMonth() throws Exception {
		// A row dated the first of this month still counts, so curMothInterest is 300 + 50 = 350
		// in both jobs.
		update("INSERT INTO interestFlow (userId, projectId, interestAmount, interestMonth, interestType) VALUES (1, 1, 50, DATE_FORMAT(CURDATE(), '%Y%m01'), 1)");
		assertEquals("350.0", text(data(call("countAsset", "session", ALICE)), "curMothInterest"));
		assertEquals("350.0", text(data(call("countUserAssetStatus", "session", ALICE)), "curMothInterest"));
	}

	@Test
	void theSessionStaysOutOfTheLog() {
		// JobSupport sets this service's logger to debug, so its parameter line goes to
		// System.err.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			call("inquireClaimsList", "session", ALICE);
		} finally {
			System.setErr(err);
		}
		// The parameters are logged, but the token value must not be among them.
		assertTrue(log.toString().contains("parameters="));
		assertFalse(log.toString().contains(ALICE));
	}

	@Test
	void incomeIsReceivedUpToTodayAndExpectedAfterIt() throws Exception {
		// Received interest dated three months ahead and expected interest dated this month are
		// both left out. Income takes received interest up to today and expected interest after
		// it, so the list is unchanged.
		update("INSERT INTO interestFlow (userId, projectId, interestAmount, interestMonth, interestType) VALUES (1, 1, 555, "
				+ month(3) + ", 1)");
		update("INSERT INTO expectedInterest (userId, projectId, expectedInterestAmount, expectedInterestMonth, expectedInterestType) VALUES (1, 1, 777, "
				+ month(0) + ", 1)");
		JsonArray income = list(data(call("countIncome", "session", ALICE)), "incomeList");
		assertEquals(List.of("1000.0", "300.0", "2200.0", "2000.0"), names(income, "interest"));
	}

	@Test
	void tradeFlowFilters() {
		// Each tradeType code from 1 to 5 selects exactly one of ALICE's flows.
		assertEquals(List.of("1"), flows("tradeType", "1"));
		assertEquals(List.of("3"), flows("tradeType", "2"));
		assertEquals(List.of("2"), flows("tradeType", "3"));
		assertEquals(List.of("5"), flows("tradeType", "4"));
		assertEquals(List.of("6"), flows("tradeType", "5"));
		// dateTimeType picks a range ending today. Code 1 holds only flow 3, and code 2 widens it
		// to flows 3, 2 and 5.
		assertEquals(List.of("3"), flows("dateTimeType", "1"));
		assertEquals(List.of("3", "2", "5"), flows("dateTimeType", "2"));
		// An explicit window from ten to two days ago holds only flow 2.
		assertEquals(List.of("2"), flows("beginTime", LocalDate.now().minusDays(10).toString(), "endTime",
				LocalDate.now().minusDays(2).toString()));
	}

	@Test
	void guarantorNameFilter() {
		// A partial guarantor name matches, as with project documents.
		JsonArray guarantors = call("inquireGuarantorList", "session", ALICE, "guarantorName", "Trust").getAsJsonArray("data");
		assertEquals(List.of("Other Trust"), names(guarantors, "guarantorName"));
	}

	@Test
	void oneUserNeverSeesAnothersRows() {
		// BOB's trade flows and investments hold only his own rows, ids 4 and 2.
		assertEquals(List.of("4"), names(call("inquireTradeFlowList", "session", BOB).getAsJsonArray("data"), "tradeFlowId"));
		JsonArray investments = list(data(call("inquireProjectUserRelationList", "session", BOB)), "projectUserRelationList");
		assertEquals(List.of("2"), names(investments, "projectUserRelationId"));
	}

	@Test
	void completeClaimsAreEndedOrTakenInListButTakenInPages() throws Exception {
		// In the full list, isComplete 1 shows ended claims. ALICE's claim 1 appears only after
		// its end date moves to yesterday.
		assertEquals(List.of(), names(list(data(call("inquireClaimsList", "session", ALICE, "isComplete", "1")), "claimsList"), "claimsId"));
		update("UPDATE claims SET claimsEndDate = NOW() - INTERVAL 1 DAY WHERE claimsId = 1");
		assertEquals(List.of("1"), names(list(data(call("inquireClaimsList", "session", ALICE, "isComplete", "1")), "claimsList"), "claimsId"));
		// The paged job ignores the end date and answers code 1 with no rows. BOB's claim 2
		// appears there, as a claim with nothing left to buy.
		assertEquals(1, code(call("inquirePageClaimsList", "session", ALICE, "pageNo", "1", "pageCount", "5", "isComplete", "1")));
		JsonObject taken = call("inquirePageClaimsList", "session", BOB, "pageNo", "1", "pageCount", "5", "isComplete", "1");
		assertEquals(List.of("2"), names(list(data(taken), "claimsList"), "claimsId"));
	}

	@Test
	void unknownIdFails() {
		// An unknown id answers with the failure message, not an empty record.
		JsonObject answer = call("inquireGuarantorById", "session", ALICE, "guarantorId", "99");
		assertEquals("操作失败", answer.get("message").getAsString());
		assertEquals("操作失败", call("inquireMortgageDocumentById", "session", ALICE, "mortgageDocumentId", "99").get("message").getAsString());
	}

	private static List<String> flows(String... namesAndValues) {
		// The session pair goes first and the filters follow, copied after it.
		String[] parameters = new String[namesAndValues.length + 2];
		parameters[0] = "session";
		parameters[1] = ALICE;
		System.arraycopy(namesAndValues, 0, parameters, 2, namesAndValues.length);
		return names(call("inquireTradeFlowList", parameters).getAsJsonArray("data"), "tradeFlowId");
	}

	/** Today moved by some months, as yyyyMMdd. */
	private static String month(int months) {
		// BASIC_ISO_DATE gives yyyyMMdd, the form the SQL inserts use for month columns and the
		// form incomeList dates are compared in.
		return LocalDate.now().plusMonths(months).format(DateTimeFormatter.BASIC_ISO_DATE);
	}
}
