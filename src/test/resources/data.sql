-- Test data shared by the job tests; dates are relative to the current date.
-- Users: alice (tokenA) and bobbyjoe (tokenB) invest, cy (tokenC) has no account.
INSERT INTO user (userId, userName, token) VALUES (1, 'alice', 'tokenA'), (2, 'bobbyjoe', 'tokenB'), (3, '', 'cy');
-- accountType 1 balance, 2 award; accountStatus 1 usable, 2 frozen.
INSERT INTO userAccount (accountId, userId, accountNo, accountType, accountStatus, accountBalance) VALUES
  (1, 1, 'A001', 1, 1, 100000), (2, 1, 'A002', 2, 1, 5000), (3, 1, 'A003', 1, 2, 2000),
  (4, 2, 'B001', 1, 1, 500000), (5, 2, 'B002', 2, 1, 0);
-- Alpha: open, six months; Beta: full and repaying; Gamma: not started yet.
INSERT INTO project (projectId, projectName, projectCode, lendMoneyDate, lendMoneyWay, annualizedReturnRate,
  loadMoneyAmount, loadMoneyProgress, currentLoadMoneyAmount, needLoadMoneyAmount, minLendMoneyAmount,
  minIncreamentAmount, projectStatus, lendStartDate, effectiveStartTime, projectURL, svn, createTime) VALUES
  (1, 'Alpha', 'P001', CURDATE() + INTERVAL 6 MONTH, 3, 0.12, 1000000, 0.3, 300000, 700000, 10000, 10000, 2,
   CURDATE() - INTERVAL 10 DAY, CURDATE(), 'alpha.png', 0, NOW() - INTERVAL 10 DAY),
  (2, 'Beta', 'P002', CURDATE() + INTERVAL 90 DAY, 1, 0.08, 500000, 1, 500000, 0, 10000, 10000, 3,
   CURDATE() - INTERVAL 60 DAY, CURDATE() - INTERVAL 30 DAY, 'beta.png', 3, NOW() - INTERVAL 20 DAY),
  (3, 'Gamma', 'P003', CURDATE() + INTERVAL 400 DAY, 3, 0.18, 2000000, 0, 0, 2000000, 10000, 10000, 1,
   CURDATE() + INTERVAL 5 DAY, CURDATE() + INTERVAL 5 DAY, 'gamma.png', 0, NOW() - INTERVAL 1 DAY);
INSERT INTO projectUserRelation (projectUserRelationId, projectId, userId, investmentAmount, preInverstmentAmount,
  investmentStatus, claimsAmount, currentClaimAmount, createTime) VALUES
  (1, 1, 1, 200000, 200000, 1, 50000, 0, NOW() - INTERVAL 9 DAY),
  (2, 1, 2, 100000, 100000, 1, 20000, 20000, NOW() - INTERVAL 8 DAY),
  (3, 2, 1, 50000, 50000, 1, 0, 0, NOW() - INTERVAL 7 DAY);
-- Claim 1: alice's untaken transfer; claim 2: bob's, fully taken by alice.
INSERT INTO claims (claimsId, projectId, userId, projectUserRelationId, annualizedReturnRate, claimsEndDate,
  allowance, claimsAmount, claimsProgress, currentClaimAmount, createTime) VALUES
  (1, 1, 1, 1, 0.13, NOW() + INTERVAL 3 DAY, 100, 50000, 0, 0, NOW() - INTERVAL 2 DAY),
  (2, 1, 2, 2, 0.11, NOW() + INTERVAL 3 DAY, 0, 20000, 1, 20000, NOW() - INTERVAL 3 DAY);
INSERT INTO claimsUserRelation (claimsUserRelationId, projectId, claimsUserId, subscribeUserId, claimsId,
  subscribeStatus, projectUserRelationId, claimsAmount, createTime) VALUES
  (1, 1, 2, 1, 2, 1, 2, 20000, NOW() - INTERVAL 1 DAY);
-- interestType and expectedInterestType 1: investment, 2: claims.
INSERT INTO interestFlow (interestFlowId, userId, projectId, projectUserRelationId, interestAmount, interestMonth,
  interestType, createTime) VALUES
  (1, 1, 1, 1, 1000, DATE_FORMAT(CURDATE() - INTERVAL 1 MONTH, '%Y%m%d'), 1, NOW() - INTERVAL 1 MONTH),
  (2, 1, 2, 3, 300, DATE_FORMAT(CURDATE(), '%Y%m%d'), 1, NOW()),
  (3, 2, 1, 2, 700, DATE_FORMAT(CURDATE() - INTERVAL 1 MONTH, '%Y%m%d'), 1, NOW() - INTERVAL 1 MONTH);
INSERT INTO expectedInterest (expectedInterestId, projectId, projectUserRelationId, claimsUserRelationId, userId,
  accountNo, expectedInterestAmount, expectedInterestMonth, expectedInterestType, createTime) VALUES
  (1, 1, 1, 0, 1, 'A001', 2000, DATE_FORMAT(CURDATE() + INTERVAL 1 MONTH, '%Y%m%d'), 1, NOW()),
  (2, 1, 1, 0, 1, 'A001', 2000, DATE_FORMAT(CURDATE() + INTERVAL 2 MONTH, '%Y%m%d'), 1, NOW()),
  (3, 1, 0, 1, 1, 'A001', 200, DATE_FORMAT(CURDATE() + INTERVAL 1 MONTH, '%Y%m%d'), 2, NOW()),
  (4, 1, 2, 0, 2, 'B001', 800, DATE_FORMAT(CURDATE() + INTERVAL 1 MONTH, '%Y%m%d'), 1, NOW());
-- Stored tradeType: 1 pay, 2 investment, 3 interest, 4 repayment, 5 cash.
INSERT INTO tradeFlow (tradeFlowId, userId, tradeFlowType, tradeType, balance, tradeFlowAbstract, tradeFlowAmount,
  projectId, tradeFlowStatus, tradeFlowTime, createTime) VALUES
  (1, 1, 1, 1, 300000, 'pay', 300000, 0, 1, NOW() - INTERVAL 40 DAY, NOW() - INTERVAL 40 DAY),
  (2, 1, 2, 2, 100000, 'invest', 200000, 1, 1, NOW() - INTERVAL 9 DAY, NOW() - INTERVAL 9 DAY),
  (3, 1, 1, 5, 99000, 'cash', 1000, 0, 1, NOW() - INTERVAL 1 DAY, NOW() - INTERVAL 1 DAY),
  (4, 2, 1, 1, 500000, 'pay', 500000, 0, 1, NOW() - INTERVAL 2 DAY, NOW() - INTERVAL 2 DAY),
  (5, 1, 2, 3, 100300, 'interest', 300, 2, 1, NOW() - INTERVAL 20 DAY, NOW() - INTERVAL 20 DAY),
  (6, 1, 2, 4, 150300, 'repayment', 50000, 2, 1, NOW() - INTERVAL 35 DAY, NOW() - INTERVAL 35 DAY);
INSERT INTO guarantor (guarantorId, guarantorName, guarantorDesc, createTime) VALUES
  (1, 'Sure Guarantee', 'first', NOW()), (2, 'Other Trust', 'second', NOW());
INSERT INTO guarantorDocument (guarantorDocumentId, guarantorId, guarantorDocumentName, guarantorDocumenType,
  guarantorDocumentURL, createTime) VALUES (1, 1, 'licence', 1, 'g1.pdf', NOW()), (2, 2, 'report', 1, 'g2.pdf', NOW());
INSERT INTO projectGuarantorRelation (projectGuarantorRelationId, projectId, guarantorId) VALUES (1, 1, 1);
INSERT INTO riskControlMeasure (riskControlMeasureId, projectId, riskControlMeasureContent) VALUES (1, 1, 'pledge');
INSERT INTO mortgage (mortgageId, mortgageContent, projectId, guarantorId, guarantorName, mortgageAmount,
  mortgageStartDateTime, mortgageEndDateTime, createTime) VALUES
  (1, 'house', 1, 1, 'Sure Guarantee', 800000, NOW(), NOW() + INTERVAL 1 YEAR, NOW()),
  (2, 'car', 2, 2, 'Other Trust', 100000, NOW(), NOW() + INTERVAL 1 YEAR, NOW());
INSERT INTO mortgageDocument (mortgageDocumentId, mortgageId, mortgageDocumentName, mortgageDocumentType,
  mortgageDocumentURL, createTime) VALUES (1, 1, 'deed', 1, 'm1.pdf', NOW()), (2, 2, 'title', 1, 'm2.pdf', NOW());
INSERT INTO projectDocument (projectDocumentId, projectId, projectDocumentName, projectDocumentURL,
  projectDocumentType, createTime) VALUES (1, 1, 'contract', 'c1.pdf', 1, NOW()), (2, 2, 'audit', 'a2.pdf', 1, NOW());
-- projectCommentType 1: question, 2: answer; a root comment has superId -1.
INSERT INTO projectComment (projectCommentId, projectCommentContent, projectId, projectCommentType, superId, userId,
  userName, createTime) VALUES
  (1, 'Is it safe?', 1, 1, -1, 2, 'bobbyjoe', NOW() - INTERVAL 2 DAY),
  (2, 'Yes.', 1, 2, 1, 1, 'alice', NOW() - INTERVAL 1 DAY),
  (3, 'When?', 1, 1, -1, 1, 'alice', NOW());
INSERT INTO autoInvestment (autoInvestmentId, autoInvestmentAmount, autoInvestmentAmountType, userId,
  autoMinLendingDays, autoMaxLendingDays, createTime) VALUES (1, '10000', 2, 2, '30', '360', NOW());
