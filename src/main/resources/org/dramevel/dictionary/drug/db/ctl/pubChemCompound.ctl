-- SQL*Loader control file of PubChemSource (data source pubChemCompound), run by
-- DictionaryUtils.runSqlLoader with the data file as data=. The data: PubChem's CID-Title
-- file, one tab-separated line per compound, its CID and its title, e.g. "2244<TAB>Aspirin".
-- The rows go to pdrug.pubChemCompound (PubChemCompound: compoundId, name), beside the compounds
-- already there; a CID already stored is rejected to the bad file.
LOAD DATA
CHARACTERSET UTF8
APPEND
INTO TABLE pdrug.pubChemCompound
FIELDS TERMINATED BY X'09'
(
  compoundId INTEGER EXTERNAL,
  name CHAR(4000)
)
