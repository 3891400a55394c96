-- Records the version of the schema.
-- Arguments: 1 state of the upgrade, 2 version, 3 metadata schema.
update &3..ords_version set version = '&2';
commit;
