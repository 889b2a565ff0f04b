-- Tables written by DTCJobWriter; safe to load again into the same database.
CREATE TABLE IF NOT EXISTS jobs (
    id SERIAL PRIMARY KEY,
    name TEXT NOT NULL UNIQUE,
    family TEXT,
    components TEXT[],
    branches TEXT[],
    mode INTEGER
);

CREATE TABLE IF NOT EXISTS jobsexecution (
    id SERIAL PRIMARY KEY,
    jobid INTEGER,
    branch TEXT,
    tag TEXT,
    language TEXT,
    status TEXT,
    logs TEXT,
    duration BIGINT
);

CREATE TABLE IF NOT EXISTS executions (
    branch TEXT NOT NULL,
    tag TEXT NOT NULL,
    nbjobs INTEGER,
    jobs_ok INTEGER,
    jobs_ko INTEGER,
    jobs_fail INTEGER,
    PRIMARY KEY (branch, tag)
);
