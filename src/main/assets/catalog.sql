-- Schema of the catalog database that the shop's server publishes and DbHelper opens.
CREATE TABLE sqliteBatchTag_nj (
    ItemId TEXT NOT NULL,
    BatchId TEXT NOT NULL PRIMARY KEY,
    CodePrice TEXT NOT NULL DEFAULT '',
    Info1 TEXT NOT NULL DEFAULT '',
    Info2 TEXT NOT NULL DEFAULT '',
    Info3 TEXT NOT NULL DEFAULT '',
    Info4 TEXT NOT NULL DEFAULT '',
    Info5 TEXT NOT NULL DEFAULT '',
    LastUpdatedDb TEXT NOT NULL DEFAULT '',
    LastUpdatedTag TEXT NOT NULL DEFAULT '',
    OnHand TEXT NOT NULL DEFAULT '',
    OnHandLocation TEXT NOT NULL DEFAULT '',
    LocationName TEXT NOT NULL DEFAULT '',
    CtnStnWt REAL NOT NULL DEFAULT 0,
    SizeStnWt REAL NOT NULL DEFAULT 0,
    CertId TEXT NOT NULL DEFAULT '',
    CertFilename TEXT NOT NULL DEFAULT '',
    MetalTone TEXT NOT NULL DEFAULT '',
    ProductShape TEXT NOT NULL DEFAULT '',
    cPrice INTEGER NOT NULL DEFAULT 0,
    Category TEXT NOT NULL DEFAULT ''
);
CREATE TABLE sqliteCollection_nj (ItemId TEXT NOT NULL PRIMARY KEY, Collection TEXT NOT NULL DEFAULT '');
CREATE TABLE SqliteBatchAddon_nj (BatchId TEXT NOT NULL PRIMARY KEY, FullDescText TEXT NOT NULL DEFAULT '');
CREATE TABLE SqliteCert_nj (BatchId TEXT NOT NULL, CertFileName TEXT NOT NULL);
