/*
 * Three job outcomes, stored by name, each counted in its own executions column.
 */
package org.talend.dtc;

public enum JobStatus {
    OK,
    LOGICAL_FAILURE,
    ERROR
}
