-- Run for every BdmType when the connection pool is created, with {schema} = nw_<lowercase BdmType>
-- (statements are split at semicolons, so comments hold none). The token signing keys are kept in nw_cloudauth.
CREATE SCHEMA IF NOT EXISTS {schema};
CREATE TABLE IF NOT EXISTS {schema}.records (
    table_name text NOT NULL,
    nw_id text NOT NULL,
    doc jsonb NOT NULL,
    PRIMARY KEY (table_name, nw_id)
);
CREATE TABLE IF NOT EXISTS {schema}.signing_keys (
    key_id text PRIMARY KEY,
    state text NOT NULL,
    created timestamptz NOT NULL,
    public_key bytea NOT NULL,
    private_key bytea NOT NULL
);
CREATE TABLE IF NOT EXISTS {schema}.attachment_content (
    xref_id text PRIMARY KEY,
    content bytea NOT NULL
);
