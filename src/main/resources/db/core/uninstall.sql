-- Uninstalls the schema: drops the metadata schema and the runtime user.
-- Arguments: 1 metadata schema, 2 runtime user.
drop user &2 cascade;
drop user &1 cascade;
