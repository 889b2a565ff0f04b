package org.talend.dtc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTCJobWriter {

    private static final Logger log = LoggerFactory.getLogger(DTCJobWriter.class);

    /**
     * Built once at class load; if POSTGRES_HOST or POSTGRES_PORT is unset, String.format inserts
     * the text "null" into the URL.
     */
    private static final String JDBC_URL = String.format("jdbc:postgresql://%s:%s/DTC", System.getenv("POSTGRES_HOST"), System.getenv("POSTGRES_PORT"));
    private static final String JDBC_USER = System.getenv("POSTGRES_USER");
    private static final String JDBC_PASSWORD = System.getenv("POSTGRES_PASSWORD");

    private String jobName;
    private String branch;
    private String tag;
    private String language;
    private JobStatus jobStatus;
    private String jobLogs;
    private long duration;
    private List<String> components;

    /**
     * Constructeur principal. Initialise les informations de base et
     * adapte la branche si nécessaire/surchargée par l'environnement.
     */
    public DTCJobWriter(String jobName, String branch, String tag, String language, JobStatus jobStatus, String jobLogs, long duration, List<String> components) {
        this.jobName = jobName;
        this.branch = adaptBranch(branch);
        this.tag = tag;
        this.language = language;
        this.jobStatus = jobStatus;
        this.jobLogs = jobLogs;
        this.duration = duration;
        this.components = components;
    }

    /**
     * Gère la logique de surcharge de la branche (ex: 8.0.1 -> 8.0.2 ou variable d'env).
     */
    private String adaptBranch(String branch) {
        // The remap is applied first, but a set DTC_BRANCH replaces any branch, remapped or not.
        if ("8.0.1".equals(branch)) {
            branch = "8.0.2";
        }
        if (System.getenv("DTC_BRANCH") != null) {
            return System.getenv("DTC_BRANCH");
        }
        return branch;
    }

    /**
     * Point d'entrée principal pour la persistance des données.
     * Gère la connexion, l'écriture du job, les données d'exécution et la mise à jour des compteurs de la tag.
     */
    public void sendJobStatus() {

        log.info("Attempting to send complete job status for job: {} on branch: {} and tag: {}", this.jobName, this.branch, this.tag);

        try (Connection connection = getConnection()) {
            // getConnection returns null after logging, so a failed connection ends here without
            // throwing.
            if (connection == null) {
                return;
            }

            // 1. Écriture de la définition du Job (table 'jobs')
            int jobId = writeJob(connection, this.jobName, this.components, this.branch);
            // -1 is the sentinel from writeJob for an empty result or any exception inside it.
            if (jobId == -1) {
                log.error("Failed to register/get job ID for job: {}. Cannot proceed with status updates.", this.jobName);
                return;
            }

            // 2. Écriture de l'historique d'exécution (table 'jobsexecution')
            writeJobData(connection, jobId, this.branch, this.tag, this.language, this.jobStatus, this.jobLogs, this.duration);

            // 3. Assurer l'existence et mettre à jour les compteurs de la tag (table 'executions')
            createExecutionIfNotExists(connection, this.branch, this.tag);
            // Must run after writeJobData and createExecutionIfNotExists: the previous-status
            // lookup counts on the new row existing, and the UPDATE needs the (branch, tag) row.
            updateExecutionData(connection, this.branch, this.tag, this.jobStatus, jobId);

        } catch (SQLException e) {
            log.error("Failed to connect or perform job status sending.", e);
        }
    }

    /**
     * Établit et renvoie une connexion JDBC.
     */
    private Connection getConnection() {
        try {
            return DriverManager.getConnection(JDBC_URL, JDBC_USER, JDBC_PASSWORD);
        } catch (SQLException e) {
            log.error("Failed to establish database connection.", e);
            return null;
        }
    }

    /**
     * Crée une nouvelle entrée dans la table 'executions' pour la paire (branch, tag)
     * si elle n'existe pas, et initialise le nombre total de jobs connus.
     */
    private void createExecutionIfNotExists(Connection connection, String branch, String tag) throws SQLException {
        // nbjobs is set from the jobs count only when the row is first created; later runs leave
        // it as it was, since ON CONFLICT does nothing.
        int totalJobCount = countJobsForBranch(connection, branch);
        log.info("Found {} total jobs for branch: {} to initialize execution counter.", totalJobCount, branch);

        String sql = "INSERT INTO executions (branch, tag, nbjobs, jobs_ok, jobs_ko, jobs_fail) "
                + "VALUES (?, ?, ?, 0, 0, 0) "
                // Ignore l'insertion si la paire (branch, tag) existe déjà (évite les doublons)
                + "ON CONFLICT (branch, tag) DO NOTHING";

        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, branch);
            preparedStatement.setString(2, tag);
            preparedStatement.setInt(3, totalJobCount);
            int rowsAffected = preparedStatement.executeUpdate();

            if (rowsAffected > 0) {
                log.info("New execution entry created for branch: {} and tag: {} with total jobs: {}", branch, tag, totalJobCount);
            } else {
                log.debug("Execution entry already exists for branch: {} and tag: {}. Skipping creation.", branch, tag);
            }
        }
    }

    /**
     * Compte le nombre total de jobs dont la liste 'branches' (colonne TEXT[])
     * contient la branche spécifiée à l'aide de l'opérateur de contenance de tableau (@>).
     */
    private int countJobsForBranch(Connection connection, String branch) throws SQLException {
        // Nettoie la branche si elle contient des suffixes (ex: 8.0.2-SNAPSHOT)
        if (branch.contains("-")) {
            // Only the part before the first dash is counted, e.g. "8.0.2-SNAPSHOT" becomes
            // "8.0.2", while writeJob stores the full branch string; a branch stored with a suffix
            // is therefore not matched here.
            branch = branch.split("-")[0];
        }

        String sql = "SELECT COUNT(*) FROM jobs WHERE branches @> ARRAY[?]::text[]";

        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, branch); // Utilise la branche nettoyée

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
            }
        } catch (PSQLException e) {
            // Erreur PostgreSQL lors du comptage : on journalise et on renvoie 0
            log.warn("Database error during job counting (check operator @>): {}", e.getMessage());
        }
        // Also reached when the query returns no row; callers cannot tell a zero count from a
        // failed one.
        return 0;
    }

    /**
     * Met à jour les compteurs (jobs_ok, jobs_ko, jobs_fail) pour la paire
     * (branch, tag) de la table 'executions' en fonction du nouveau statut et du statut précédent du job.
     */
    private void updateExecutionData(Connection connection, String branch, String tag, JobStatus newStatus, int jobId) throws SQLException {

        // 1. Récupérer l'ancien statut pour ce job sur cette (branch, tag)
        String oldStatusStr = getPreviousJobStatus(connection, branch, tag, jobId);

        String incrementCol = getColumnNameFromStatus(newStatus);
        // valueOf throws IllegalArgumentException if the stored status is not a JobStatus name;
        // rows written by writeJobData always hold status.toString(), which is the name.
        String decrementCol = oldStatusStr != null ? getColumnNameFromStatus(JobStatus.valueOf(oldStatusStr)) : null;

        // A rerun whose status maps to the same column leaves the job counted where it already is.
        if (incrementCol == null || incrementCol.equals(decrementCol)) {
            return;
        }

        // 2. Construire la requête UPDATE dynamique pour incrémenter/décrémenter
        StringBuilder sqlBuilder = new StringBuilder("UPDATE executions SET ");
        // Column names come only from getColumnNameFromStatus, never from caller input, so
        // concatenating them into the SQL is limited to three fixed names.
        sqlBuilder.append(incrementCol).append(" = ").append(incrementCol).append(" + 1");

        if (decrementCol != null) {
            sqlBuilder.append(", ").append(decrementCol).append(" = ").append(decrementCol).append(" - 1");
        }

        // Cible la ligne unique basée sur la clé composite (branch, tag)
        sqlBuilder.append(" WHERE branch = ? AND tag = ?");

        try (PreparedStatement preparedStatement = connection.prepareStatement(sqlBuilder.toString())) {
            preparedStatement.setString(1, branch);
            preparedStatement.setString(2, tag);

            int updatedRows = preparedStatement.executeUpdate();
            // Zero rows means no (branch, tag) row existed; nothing is logged then.
            if (updatedRows == 1) {
                log.info("Execution counters updated. Added: {}{}", incrementCol, (decrementCol != null ? ", Removed: " + decrementCol : ""));
            }
        }
    }

    /**
     * Récupère le statut de l'exécution précédente pour un jobId, branch, et tag donnés.
     */
    private String getPreviousJobStatus(Connection connection, String branch, String tag, int jobId) throws SQLException {
        // OFFSET 1 skips the row just inserted by writeJobData, so this returns the status of the
        // run before it; on the first run for this (branch, tag) it returns null.
        String sql = "SELECT status FROM jobsexecution WHERE jobid = ? AND branch = ? AND tag = ? ORDER BY id DESC LIMIT 1 OFFSET 1";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setInt(1, jobId);
            pstmt.setString(2, branch);
            pstmt.setString(3, tag);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("status");
                }
            }
        }
        return null;
    }

    /**
     * Mappe le statut JobStatus à la colonne correspondante de la table 'executions'.
     */
    private String getColumnNameFromStatus(JobStatus status) {
        // The switch must stay exhaustive; a new JobStatus constant needs a matching executions
        // column.
        return switch (status) {
            case OK -> "jobs_ok";
            case LOGICAL_FAILURE -> "jobs_ko";
            case ERROR -> "jobs_fail";
        };
    }

    /**
     * Enregistre la définition du job dans la table 'jobs'. Utilise un UPSERT:
     * - Met à jour les 'components' et ajoute la nouvelle 'branch' à la liste.
     * Retourne l'ID du job (généré ou existant).
     */
    private int writeJob(Connection connection, String jobName, List<String> components, String branch) throws SQLException {
        // Stays -1 when the statement fails, since the catch below swallows every exception.
        int generatedId = -1;

        String sql = "INSERT INTO jobs (name, family, components, branches, mode) "
                + "VALUES (?, ?, ?, ?, 0) "
                + "ON CONFLICT (name) DO UPDATE SET "
                // 1. Mettre à jour la liste des composants (remplacer l'ancienne liste)
                + "  components = EXCLUDED.components, "
                // 2. Ajouter la nouvelle branche à la liste existante de manière unique
                + "  branches = CASE "
                + "    WHEN ARRAY_POSITION(jobs.branches, EXCLUDED.branches[1]) IS NULL "
                + "    THEN array_append(jobs.branches, EXCLUDED.branches[1]) "
                + "    ELSE jobs.branches "
                + "  END "
                + "RETURNING id";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, jobName);
            pstmt.setString(2, "orphan"); // Famille par défaut pour ce workflow

            // Les listes Java sont transformées en Array SQL (TEXT[])
            pstmt.setArray(3, connection.createArrayOf("text", components.toArray(new String[0])));
            // A one-element TEXT[] so the upsert can read it as EXCLUDED.branches[1].
            pstmt.setArray(4, connection.createArrayOf("text", new String[] {branch})); // La nouvelle branche (TEXT[])

            // executeQuery is used because RETURNING makes the upsert yield a row with the id, for
            // insert and update alike.
            ResultSet resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                generatedId = resultSet.getInt("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return generatedId;
    }

    /**
     * Enregistre les détails d'une exécution de job spécifique dans la table 'jobsexecution'.
     */
    private void writeJobData(Connection connection, int jobId, String branch, String tag, String language, JobStatus status, String jobLogs, long duration) {
        String sql = "INSERT INTO jobsexecution (jobid, branch, tag, language, status, logs, duration) VALUES (?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, jobId);
            preparedStatement.setString(2, branch);
            preparedStatement.setString(3, tag);
            preparedStatement.setString(4, language);
            preparedStatement.setString(5, status.toString());
            preparedStatement.setString(6, jobLogs);
            preparedStatement.setLong(7, duration);

            preparedStatement.executeUpdate();
            log.info("job's data written");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
