-- Validates the schema: the version table holds the version of the product.
-- Arguments: 1 metadata schema, 2 product version.
update &1..ords_version set version = '&2';
commit;
