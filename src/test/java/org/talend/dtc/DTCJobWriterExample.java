package org.talend.dtc;

import java.util.Arrays;

/**
 * Exemple : enregistre une exécution de job.
 * Arguments : jobName branch tag language status logs duration [components...]
 */
public class DTCJobWriterExample {

    public static void main(String[] args) {
        // Needs at least seven arguments; the rest, possibly none, form the component list.
        new DTCJobWriter(args[0], args[1], args[2], args[3], JobStatus.valueOf(args[4]), args[5], Long.parseLong(args[6]),
                Arrays.asList(args).subList(7, args.length)).sendJobStatus();
    }
}
