/*
 * Integration tests that record job runs through DTCJobWriter with send, then read the jobs,
 * jobsexecution and executions tables back with rows and compare them as pipe-joined strings. Each
 * test starts from empty tables, so expected ids start at 1. Together they fix how one job name
 * keeps a single jobs row across branches, how every send adds a jobsexecution row, and how the
 * per branch-and-tag counters in executions move.
 */
package org.talend.dtc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the real DTC database named by the POSTGRES_* variables; the tables are emptied
 * before each test.
 */
class DTCJobWriterTest {

    /**
     * Opened before each test and closed after it; rows and counters both read through it.
     */
    private Connection connection;

    @BeforeEach
    void emptyTables() throws SQLException {
        connection = DriverManager.getConnection(String.format("jdbc:postgresql://%s:%s/DTC", System.getenv("POSTGRES_HOST"), System.getenv("POSTGRES_PORT")),
                System.getenv("POSTGRES_USER"), System.getenv("POSTGRES_PASSWORD"));
        try (Statement statement = connection.createStatement()) {
            // RESTART IDENTITY also resets the id sequences, which is why the assertions can
            // expect ids 1 and 2 on every run.
            statement.execute("TRUNCATE jobs, jobsexecution, executions RESTART IDENTITY");
        }
    }

    @AfterEach
    void close() throws SQLException {
        connection.close();
    }

    private static void send(String jobName, String branch, String tag, JobStatus status, String... components) {
        // Language, logs and duration are fixed here, so every expected row carries java, "logs of
        // " plus the job name, and 1200.
        new DTCJobWriter(jobName, branch, tag, "java", status, "logs of " + jobName, 1200, List.of(components)).sendJobStatus();
    }

    /** Each row of the query, run with the given parameters, as its columns joined by '|'. */
    private List<String> rows(String sql, String... parameters) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameter indexes start at 1, hence i + 1; every parameter is bound as a
                // string.
                statement.setString(i + 1, parameters[i]);
            }
            ResultSet resultSet = statement.executeQuery();
            int columns = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                // Columns are read as text, so PostgreSQL arrays come back in brace form such as
                // {tMap,tSortRow}.
                StringBuilder row = new StringBuilder(resultSet.getString(1));
                for (int i = 2; i <= columns; i++) {
                    row.append('|').append(resultSet.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private String counters(String branch, String tag) throws SQLException {
        // Takes the first matching row, in the order nbjobs|jobs_ok|jobs_ko|jobs_fail; it throws
        // if no executions row exists for the pair.
        return rows("SELECT nbjobs, jobs_ok, jobs_ko, jobs_fail FROM executions WHERE branch = ? AND tag = ?", branch, tag).get(0);
    }

    @Test
    void twoJobsOnOneBranchAndTagAreRecorded() throws SQLException {
        send("jobA", "8.0.2", "R1", JobStatus.OK, "tFileInput", "tLogRow");
        send("jobB", "8.0.2", "R1", JobStatus.ERROR, "tMap");

        assertEquals(List.of("1|jobA|orphan|{tFileInput,tLogRow}|{8.0.2}|0", "2|jobB|orphan|{tMap}|{8.0.2}|0"),
                rows("SELECT id, name, family, components, branches, mode FROM jobs ORDER BY id"));
        // OK is counted in jobs_ok and ERROR in jobs_fail, giving the last three counters 1|0|1.
        assertEquals(List.of("1|8.0.2|R1|java|OK|logs of jobA|1200", "2|8.0.2|R1|java|ERROR|logs of jobB|1200"),
                rows("SELECT jobid, branch, tag, language, status, logs, duration FROM jobsexecution ORDER BY id"));
        // nbjobs is counted when jobA creates the row, before jobB exists.
        assertEquals("1|1|0|1", counters("8.0.2", "R1"));
    }

    @Test
    void rerunMovesTheCountOnlyWhenTheStatusColumnChanges() throws SQLException {
        send("jobA", "8.0.2", "R1", JobStatus.OK, "tLogRow");
        send("jobA", "8.0.2", "R1", JobStatus.LOGICAL_FAILURE, "tLogRow");
        // The rerun moves the run from jobs_ok to jobs_ko, so 1|0 becomes 0|1 rather than both
        // being counted.
        assertEquals("1|0|1|0", counters("8.0.2", "R1"));

        send("jobA", "8.0.2", "R1", JobStatus.LOGICAL_FAILURE, "tLogRow");
        // A repeated status leaves the counters unchanged, yet a third jobsexecution row is still
        // expected.
        assertEquals("1|0|1|0", counters("8.0.2", "R1"));
        assertEquals(List.of("OK", "LOGICAL_FAILURE", "LOGICAL_FAILURE"), rows("SELECT status FROM jobsexecution ORDER BY id"));
    }

    @Test
    void jobSentOnAnotherBranchKeepsOneRowAndAppendsTheBranchOnce() throws SQLException {
        send("jobA", "8.0.1", "R1", JobStatus.OK, "tLogRow");
        send("jobA", "8.1.0", "R1", JobStatus.OK, "tMap", "tSortRow");
        send("jobA", "8.0.2", "R2", JobStatus.OK, "tMap", "tSortRow");

        // The first send names 8.0.1, yet both tables expect 8.0.2 for it; branches lists 8.0.2
        // once, and components holds only the latest list.
        assertEquals(List.of("1|{tMap,tSortRow}|{8.0.2,8.1.0}"), rows("SELECT id, components, branches FROM jobs"));
        assertEquals(List.of("8.0.2", "8.1.0", "8.0.2"), rows("SELECT branch FROM jobsexecution ORDER BY id"));
    }

    @Test
    void nbjobsOnSuffixedBranchCountsTheBranchWithoutSuffixAndIsKept() throws SQLException {
        send("jobA", "8.0.2", "R1", JobStatus.OK, "tLogRow");
        send("jobB", "8.0.2", "R1", JobStatus.OK, "tLogRow");
        send("jobC", "8.0.2-SNAPSHOT", "R2", JobStatus.OK, "tLogRow");
        // The new 8.0.2-SNAPSHOT row gets nbjobs 2, the number of jobs already on 8.0.2.
        assertEquals("2|1|0|0", counters("8.0.2-SNAPSHOT", "R2"));

        send("jobD", "8.0.2", "R1", JobStatus.OK, "tLogRow");
        send("jobD", "8.0.2-SNAPSHOT", "R2", JobStatus.ERROR, "tLogRow");
        // jobD joining 8.0.2 leaves nbjobs at 2, while its ERROR on R2 raises jobs_fail to 1.
        assertEquals("2|1|0|1", counters("8.0.2-SNAPSHOT", "R2"));
    }
}
