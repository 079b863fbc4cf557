-- Run for every BdmType when the connection pool is created, with {schema} = nw_<lowercase BdmType>
-- (statements are split at semicolons, so comments hold none)
CREATE SCHEMA IF NOT EXISTS {schema};
CREATE TABLE IF NOT EXISTS {schema}.records (
    table_name text NOT NULL,
    nw_id text NOT NULL,
    doc jsonb NOT NULL,
    PRIMARY KEY (table_name, nw_id)
);
