-- Sample catalog for the stand-in web server: two locations, two categories.
INSERT INTO sqliteBatchTag_nj (ItemId, BatchId, CodePrice, Info1, Info2, Info3, LastUpdatedDb, LastUpdatedTag, OnHand, OnHandLocation, LocationName, CtnStnWt, SizeStnWt, CertId, CertFilename, MetalTone, ProductShape, cPrice, Category) VALUES
('RG10001', 'B1001-01', 'C-3000', ' 0.00', '18K', 'Solitaire', '2026-12-01', '2026-11-20', '1', 'SHOWROOM', 'Front counter', 0.5, 0.05, 'GIA2201', 'GIA2201.jpg', 'Yellow Gold', 'Round', 3000, 'Ring'),
('RG10001', 'B1001-02', 'C-3000', '', '18K', '', '2026-12-01', '2026-11-20', '2', 'VAULT', 'Safe 1', 0.5, 0.05, '', '', 'Yellow Gold', 'Round', 3000, 'Ring'),
('RG10002', 'B2001-01', 'C-1800', 'Repair', '14K', '', '2026-12-01', '2026-11-18', '1', 'SHOWROOM', '', 0.3, 0.2, '', '', 'White Gold', 'Oval', 1800, 'Ring'),
('RG10003', 'B3001-01', 'C-9000', '', '18K', 'Halo', '2026-12-01', '2026-11-15', '1', 'SHOWROOM', 'Window', 1.2, 0.5, 'GIA2305', 'GIA2305.jpg', 'Rose Gold', 'Heart', 9000, 'Ring'),
('RG10004', 'B4001-01', 'C-16000', '', 'PT950', '', '2026-12-01', '2026-11-10', '1', 'VAULT', 'Safe 2', 2.0, 1.5, 'IGI7788', 'IGI7788.jpg', 'White Gold', 'Round', 16000, 'Ring'),
('NK20001', 'B5001-01', 'C-5200', '', '18K', 'Pendant', '2026-12-01', '2026-11-12', '1', 'SHOWROOM', 'Front counter', 0.8, 0.1, '', '', 'Yellow Gold', 'Oval', 5200, 'Necklace'),
('NK20002', 'B6001-01', 'C-2400', '', '14K', '', '2026-12-01', '2026-11-11', '3', 'VAULT', 'Safe 1', 0, 0.3, '', '', 'Rose Gold', 'Heart', 2400, 'Necklace');
INSERT INTO sqliteCollection_nj (ItemId, Collection) VALUES
('RG10001', 'Bridal'), ('RG10002', 'Classic'), ('RG10003', 'Bridal'), ('RG10004', 'Modern'), ('NK20001', 'Classic'), ('NK20002', 'Modern');
INSERT INTO SqliteBatchAddon_nj (BatchId, FullDescText) VALUES
('B1001-01', 'Hand-set solitaire, polished shank'), ('B3001-01', 'Halo setting');
INSERT INTO SqliteCert_nj (BatchId, CertFileName) VALUES
('B1001-01', 'GIA2201.jpg'), ('B1001-01', 'GIA2201-grading.jpg'), ('B3001-01', 'GIA2305.jpg'), ('B4001-01', 'IGI7788.jpg');
