-- Seed for stubs/TdsServer (stand-in for the shop's ERP SQL Server, on H2 in MSSQLServer mode):
-- the tables and columns that ItemTagAdapter.SearchDB queries, with three sample batches:
--   B1001-01  production order that fills every section, design sketch DocuRef 1234567890, four stamps
--   B2001-01  repair item (RP-...), sketch from the repair order's attached file (websketch/prod/)
--   B3001-01  no InventBatch row: "no production order record found"
--   B4001-01  production order with no sales line behind it (no customer group, measure or sizes)
-- SQL Server's DATALENGTH, which H2 lacks:
CREATE ALIAS DataLength AS $$ Integer f(byte[] b) { return b == null ? null : b.length; } $$;

CREATE TABLE InventBatch (DataAreaId VARCHAR(4), InventBatchId VARCHAR(20), ProdId VARCHAR(20));
CREATE TABLE ProdTable (DataAreaId VARCHAR(4), ProdId VARCHAR(20), ItemId VARCHAR(20), SalesId VARCHAR(20),
  CustAccount VARCHAR(20), act_GoldcontentId VARCHAR(10), QtySched FLOAT, ACT_OrderDate DATETIME, dlvDate DATETIME,
  ACT_ProdRemarks VARCHAR(200), ProdPoolId VARCHAR(10), RecId INT, InventRefTransId VARCHAR(20));
CREATE TABLE InventTable (DataAreaId VARCHAR(4), ItemId VARCHAR(20), ACT_DesignNo VARCHAR(20));
CREATE TABLE SalesLine (DataAreaId VARCHAR(4), RecId INT, SalesId VARCHAR(20), InventTransId VARCHAR(20), SalesQty FLOAT,
  act_measureId VARCHAR(20), PurchorderFormNum VARCHAR(20), ACT_PrimarySize VARCHAR(20), ACT_SecondarySize VARCHAR(20));
CREATE TABLE SalesTable (DataAreaId VARCHAR(4), SalesId VARCHAR(20), ACT_SpecOrderType VARCHAR(10), CustGroup VARCHAR(10));
CREATE TABLE Act_DesignNoTable (DataAreaId VARCHAR(4), ACT_DesignNo VARCHAR(20), RecId INT);
CREATE TABLE DocuRef (RecId INT, RefRecId INT, RefTableId INT, RefCompanyId VARCHAR(4), TypeId VARCHAR(20), ValueRecId INT);
CREATE TABLE DocuValue (RecId INT, FileName VARCHAR(100), FileType VARCHAR(10));
CREATE TABLE DocuType (TypeId VARCHAR(20));
CREATE TABLE ACT_MeasureTable (ACT_MeasureId VARCHAR(20), ACT_SizeInMM FLOAT);
CREATE TABLE ACT_SalesNJOtherInfo (SalesId VARCHAR(20), ACT_ExWareHouse VARCHAR(20));
CREATE TABLE PMC_Label (Customer VARCHAR(20), SpOrderType VARCHAR(10), Location VARCHAR(20));
CREATE TABLE CustTable (AccountNum VARCHAR(20), ACT_ExWMSLocaiton VARCHAR(20));
CREATE TABLE SalesLineAddon (InventTransId VARCHAR(20), Stamp1 VARCHAR(10), Stamp2 VARCHAR(10), Stamp3 VARCHAR(10), Stamp4 VARCHAR(10));
CREATE TABLE StampTable (StampId VARCHAR(10), Image VARBINARY(1000));
CREATE TABLE ACT_RetRepair (RefRecId INT, ACT_RefItemId VARCHAR(20));
CREATE TABLE act_goldplating (RefRecId INT, act_stamp VARCHAR(100), act_laserstamp VARCHAR(100), ACT_Instruction VARCHAR(200));
CREATE TABLE ACT_SalesLineSTSetting (RefRecId INT, ACT_Instruction VARCHAR(200));
CREATE TABLE ACT_StoneInformation (RefRecId INT, ACT_Instruction VARCHAR(200));
CREATE TABLE ACT_HandMade (RefRecId INT, ACT_Instruction VARCHAR(200));
CREATE TABLE ACT_FinishingProcesses (RefRecId INT, ACT_Instruction VARCHAR(200));
CREATE TABLE ACT_SemiHandMake (RefRecId INT, ACT_Instruction VARCHAR(200));
CREATE TABLE ACT_OtherRequirements (RefRecId INT, ACT_Instruction VARCHAR(200));
CREATE TABLE ACT_RepairInstruction (RefRecId INT, ACT_Instruction VARCHAR(200));
CREATE TABLE ACT_RepairOther (RefRecId INT, ACT_Instruction VARCHAR(200));

-- B1001-01: ring, production order PO1001 (RecId 7001), sales line 5001
INSERT INTO InventBatch VALUES ('v01', 'B1001-01', 'PO1001'), ('v01', 'B2001-01', 'PO2001'), ('v01', 'B4001-01', 'PO4001');
INSERT INTO ProdTable VALUES
 ('302', 'PO1001', 'R-18K-0420', 'SO1001', '1000123', '18K', 2, '2026-11-02 09:30:00', '2026-12-21 00:00:00',
  'Rush order, polish twice', 'NJ1', 7001, 'LOT5001'),
 ('302', 'PO2001', 'RP-0007', 'SO2001', '1000456', '14K', 1, '2026-12-01 00:00:00', '2026-12-15 00:00:00',
  'Customer repair', 'RP', 7002, 'LOT5002'),
 ('302', 'PO4001', 'R-PT-0100', NULL, '1000789', 'PT950', 1, '2026-11-05 00:00:00', '2026-12-28 00:00:00',
  NULL, 'NJ1', 7004, 'LOT4001');
INSERT INTO InventTable VALUES ('v01', 'R-18K-0420', 'D-420'), ('v01', 'RP-0007', NULL);
INSERT INTO Act_DesignNoTable VALUES ('v01', 'D-420', 9001);
INSERT INTO DocuRef VALUES (1234567890, 9001, 30198, 'v01', 'Sketch', NULL), (1234567891, 7002, 262, '302', 'File', 8001);
INSERT INTO DocuValue VALUES (8001, 'RP2001-repair', 'jpg');
INSERT INTO DocuType VALUES ('Sketch'), ('File');
INSERT INTO SalesLine VALUES
 ('302', 5001, 'SO1001', 'LOT5001', 1.5, 'M17', 'PO-CUST-88', '10', '2'),
 ('302', 5002, 'SO2001', 'LOT5002', 1, 'UNDEFINED', 'PO-CUST-99', '', '');
INSERT INTO SalesTable VALUES ('302', 'SO1001', 'SP', '100'), ('302', 'SO2001', 'RP', '100');
INSERT INTO ACT_MeasureTable VALUES ('M17', 17.5);
INSERT INTO ACT_SalesNJOtherInfo VALUES ('SO1001', 'W1');
INSERT INTO PMC_Label VALUES ('1000123', 'SP', 'L2');
INSERT INTO CustTable VALUES ('1000123', 'C9'), ('1000456', 'C7');
INSERT INTO ACT_SalesLineSTSetting VALUES (5001, 'Stone setting: 6 prongs');
INSERT INTO ACT_StoneInformation VALUES (5001, 'Stone: 1 x 0.50ct diamond');
INSERT INTO ACT_HandMade VALUES (5001, 'Hand made shank');
INSERT INTO ACT_FinishingProcesses VALUES (5001, 'Finishing: high polish');
INSERT INTO ACT_SemiHandMake VALUES (5001, 'Semi hand make: head');
INSERT INTO ACT_OtherRequirements VALUES (5001, 'Gift box');
INSERT INTO ACT_RetRepair VALUES (5001, 'R-18K-0300'), (5002, '');
INSERT INTO ACT_RepairInstruction VALUES (5001, 'Repair: resize'), (5002, 'Repair: re-tip prongs');
INSERT INTO ACT_RepairOther VALUES (5001, 'Repair other: clean'), (5002, 'Repair other: rhodium');
INSERT INTO act_goldplating VALUES (5001, 'Stamp 18K', 'Laser: A&B', 'Gold plating: rose');
-- Stamps: each Image is 7 junk bytes ("JUNK007") followed by a 16x16 one-colour PNG (red, green, blue, orange)
INSERT INTO SalesLineAddon VALUES ('LOT5001', 'S1', 'S2', 'S3', 'S4');
INSERT INTO StampTable VALUES
 ('S1', X'4A554E4B30303789504E470D0A1A0A0000000D4948445200000010000000100802000000909168360000002E49444154785E95C7B1090030100331EFBFF4A7BF4604D468B77DE9A9A79E7AEAA9A79E7AEAA9A79E7AEAA9A79E1E90F9FF011A8BF5830000000049454E44AE426082'),
 ('S2', X'4A554E4B30303789504E470D0A1A0A0000000D4948445200000010000000100802000000909168360000002E49444154785E95C7B1090030100331EFBFF4A7BF4604D468BBFDE9A9A79E7AEAA9A79E7AEAA9A79E7AEAA9A75E1E91EAFF017F281BAA0000000049454E44AE426082'),
 ('S3', X'4A554E4B30303789504E470D0A1A0A0000000D4948445200000010000000100802000000909168360000002E49444154785E95C7B1090030100331EFBFF4A7BF4604D468DB7DEAA9A79E7AEAA9A79E7AEAA9A79E7AEAA9A71E1E92DBFF01F9577E860000000049454E44AE426082'),
 ('S4', X'4A554E4B30303789504E470D0A1A0A0000000D4948445200000010000000100802000000909168360000003049444154785E95C7B10D003008C030FEBFAC5FD13D8B85E4C5B36F4E7AEAA9A79E7AEAA9A79E7AEAA9A79E7AEAA9A70FE2E7C7104232C4F80000000049454E44AE426082');
