-- Schema of the telemetry service. Every statement can run again on a loaded database.
CREATE EXTENSION IF NOT EXISTS postgis;

CREATE SCHEMA IF NOT EXISTS maplog;

CREATE TABLE IF NOT EXISTS maplog.unit_type (
    unit_type_id varchar(20) PRIMARY KEY,
    type_name    text
);

CREATE TABLE IF NOT EXISTS maplog.unit (
    unit_id      bigint PRIMARY KEY,
    imei         varchar(20) NOT NULL,
    unit_type_id varchar(20) REFERENCES maplog.unit_type (unit_type_id)
);

CREATE TABLE IF NOT EXISTS maplog.campaign (
    campaign_id bigserial PRIMARY KEY,
    description text,
    from_time   timestamptz NOT NULL,
    to_time     timestamptz NOT NULL
);

CREATE TABLE IF NOT EXISTS maplog.unit_to_campaign (
    unit_id   bigint NOT NULL REFERENCES maplog.unit (unit_id) ON DELETE CASCADE,
    camp_id   bigint NOT NULL REFERENCES maplog.campaign (campaign_id) ON DELETE CASCADE,
    from_time timestamptz NOT NULL,
    to_time   timestamptz NOT NULL
);

CREATE TABLE IF NOT EXISTS maplog.obs_telemetry (
    obs_id          bigserial PRIMARY KEY,
    time_stamp      timestamptz NOT NULL,
    unit_id         bigint NOT NULL REFERENCES maplog.unit (unit_id) ON DELETE CASCADE,
    observed_values json,
    the_geom        geometry(Point, 4326)
);

CREATE TABLE IF NOT EXISTS post (
    id         serial PRIMARY KEY,
    text       text,
    created_on timestamp NOT NULL DEFAULT now()
);
