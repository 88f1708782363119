-- One table per entity of com.privania.entity, named as the entity; the first column is its key.

CREATE TABLE IF NOT EXISTS project (
  projectId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  projectName VARCHAR(1024),
  projectCode VARCHAR(1024),
  lendMoneyDate DATETIME,
  lendMoneyWay INT DEFAULT 0,
  annualizedReturnRate DOUBLE DEFAULT 0,
  loadMoneyAmount BIGINT DEFAULT 0,
  loadMoneyProgress DOUBLE DEFAULT 0,
  currentLoadMoneyAmount BIGINT DEFAULT 0,
  needLoadMoneyAmount BIGINT DEFAULT 0,
  minLendMoneyAmount BIGINT DEFAULT 0,
  minIncreamentAmount BIGINT DEFAULT 0,
  projectStatus INT DEFAULT 0,
  lendStartDate DATETIME,
  effectiveStartTime DATETIME,
  effectiveEndTime DATETIME,
  projectDesc VARCHAR(1024),
  guarantorAdvice VARCHAR(1024),
  companyCredit VARCHAR(1024),
  companyBackground VARCHAR(1024),
  companyInfo VARCHAR(1024),
  companyOperatingStatus VARCHAR(1024),
  projectURL VARCHAR(1024),
  svn BIGINT DEFAULT 0,
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS projectUserRelation (
  projectUserRelationId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  projectId BIGINT DEFAULT 0,
  userId BIGINT DEFAULT 0,
  investmentAmount BIGINT DEFAULT 0,
  preInverstmentAmount BIGINT DEFAULT 0,
  investmentStatus INT DEFAULT 0,
  claimsAmount BIGINT DEFAULT 0,
  currentClaimAmount BIGINT DEFAULT 0,
  agreementURL VARCHAR(1024),
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS claims (
  claimsId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  projectId BIGINT DEFAULT 0,
  userId BIGINT DEFAULT 0,
  projectUserRelationId BIGINT DEFAULT 0,
  annualizedReturnRate DOUBLE DEFAULT 0,
  claimsEndDate DATETIME,
  allowance DOUBLE DEFAULT 0,
  claimsAmount BIGINT DEFAULT 0,
  claimsProgress DOUBLE DEFAULT 0,
  currentClaimAmount BIGINT DEFAULT 0,
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS claimsUserRelation (
  claimsUserRelationId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  projectId BIGINT DEFAULT 0,
  claimsUserId BIGINT DEFAULT 0,
  subscribeUserId BIGINT DEFAULT 0,
  claimsId BIGINT DEFAULT 0,
  subscribeStatus INT DEFAULT 0,
  projectUserRelationId BIGINT DEFAULT 0,
  agreementURL VARCHAR(1024),
  claimsAmount BIGINT DEFAULT 0,
  feeAmount DOUBLE DEFAULT 0,
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS user (
  userId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userName VARCHAR(1024),
  token VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS userAccount (
  accountId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userId BIGINT DEFAULT 0,
  accountNo VARCHAR(1024),
  accountType INT DEFAULT 0,
  accountStatus INT DEFAULT 0,
  accountBalance DOUBLE DEFAULT 0
);

CREATE TABLE IF NOT EXISTS interestFlow (
  interestFlowId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userId BIGINT DEFAULT 0,
  projectId BIGINT DEFAULT 0,
  projectUserRelationId BIGINT DEFAULT 0,
  interestAmount DOUBLE DEFAULT 0,
  interestMonth BIGINT DEFAULT 0,
  interestType INT DEFAULT 0,
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS expectedInterest (
  expectedInterestId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  projectId BIGINT DEFAULT 0,
  projectUserRelationId BIGINT DEFAULT 0,
  claimsUserRelationId BIGINT DEFAULT 0,
  userId BIGINT DEFAULT 0,
  accountNo VARCHAR(1024),
  expectedInterestAmount DOUBLE DEFAULT 0,
  expectedInterestMonth BIGINT DEFAULT 0,
  expectedInterestType INT DEFAULT 0,
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS tradeFlow (
  tradeFlowId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userId BIGINT DEFAULT 0,
  operatorName VARCHAR(1024),
  tradeFlowType INT DEFAULT 0,
  tradeType INT DEFAULT 0,
  balance DOUBLE DEFAULT 0,
  tradeFlowAbstract VARCHAR(1024),
  tradeFlowAmount DOUBLE DEFAULT 0,
  feeAmount DOUBLE DEFAULT 0,
  projectId BIGINT DEFAULT 0,
  claimsId BIGINT DEFAULT 0,
  tradeFlowStatus INT DEFAULT 0,
  tradeFlowTime DATETIME,
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS guarantor (
  guarantorId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  guarantorName VARCHAR(1024),
  guarantorDesc VARCHAR(1024),
  guarantorAgreenment VARCHAR(1024),
  guarantorAdvice VARCHAR(1024),
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS guarantorDocument (
  guarantorDocumentId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  guarantorId BIGINT DEFAULT 0,
  guarantorDocumentName VARCHAR(1024),
  guarantorDocumenType INT DEFAULT 0,
  guarantorDocumentURL VARCHAR(1024),
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS projectGuarantorRelation (
  projectGuarantorRelationId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  projectId BIGINT DEFAULT 0,
  guarantorId BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS riskControlMeasure (
  riskControlMeasureId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  projectId BIGINT DEFAULT 0,
  riskControlMeasureContent VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS mortgage (
  mortgageId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mortgageContent VARCHAR(1024),
  projectId BIGINT DEFAULT 0,
  guarantorId BIGINT DEFAULT 0,
  guarantorName VARCHAR(1024),
  mortgageAmount BIGINT DEFAULT 0,
  mortgageStartDateTime DATETIME,
  mortgageEndDateTime DATETIME,
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS mortgageDocument (
  mortgageDocumentId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mortgageId BIGINT DEFAULT 0,
  mortgageDocumentName VARCHAR(1024),
  mortgageDocumentType INT DEFAULT 0,
  mortgageDocumentURL VARCHAR(1024),
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS projectDocument (
  projectDocumentId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  projectId BIGINT DEFAULT 0,
  projectDocumentName VARCHAR(1024),
  projectDocumentURL VARCHAR(1024),
  projectDocumentType INT DEFAULT 0,
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS projectComment (
  projectCommentId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  projectCommentContent VARCHAR(1024),
  projectId BIGINT DEFAULT 0,
  projectCommentType INT DEFAULT 0,
  superId BIGINT DEFAULT -1,
  userId BIGINT DEFAULT 0,
  userName VARCHAR(1024),
  createTime DATETIME,
  proccessStatus INT DEFAULT 1,
  operatorId BIGINT DEFAULT 0,
  operatorName VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS autoInvestment (
  autoInvestmentId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  autoInvestmentAmount VARCHAR(1024),
  autoInvestmentAmountType INT DEFAULT 0,
  autoMinInvestmentAmount VARCHAR(1024),
  autoMinLendingRate VARCHAR(1024),
  autoMaxLendingRate VARCHAR(1024),
  userId BIGINT DEFAULT 0,
  autoMinLendingDays VARCHAR(1024),
  autoMaxLendingDays VARCHAR(1024),
  autoLendingMoneyWay VARCHAR(1024),
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS company (
  companyId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  companyName VARCHAR(1024),
  companyCode VARCHAR(1024),
  companyCorporate VARCHAR(1024),
  corporateIDNo VARCHAR(1024),
  companyTel VARCHAR(1024),
  companyAddress VARCHAR(1024),
  createTime DATETIME
);

CREATE TABLE IF NOT EXISTS financeApplication (
  financeApplicationId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  companyId BIGINT DEFAULT 0,
  loadMoneyAmount BIGINT DEFAULT 0,
  loadMoneyPeriod BIGINT DEFAULT 0,
  loadMoneyUsage VARCHAR(1024),
  lendMoneySource VARCHAR(1024),
  submitTime DATETIME,
  createTime DATETIME
);
