/*
 * Acts as the command-line entry point for a kit of three tools. The first argument picks a tool
 * by its short name, and the remaining arguments are handed unchanged to that tool's own main
 * method. A missing or unrecognised name prints the usage text instead. Exceptions from the chosen
 * tool are caught in one place and end the process with a failure status.
 */
package no.dalraro.ecp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.dalraro.ecp.emd.ECPMsgDelay;
import no.dalraro.ecp.epa.ECPPerfAnalyzer;
import no.dalraro.ecp.qp.QueueProtector;

public class EKit {
    public static void main(String[] args) throws Exception {

        // With no arguments at all, only the usage text is printed and the process ends normally
        // with status 0.
        if (args.length < 1) {
            usage();
        } else {
            try {
                List<String> argsList = Arrays.asList(args);
                String tool = argsList.get(0);
                // Remove the first element from args-array, and send the rest of the arguments to mainline
                argsList = new ArrayList<>(argsList.subList(1, argsList.size()));
                // If only the tool name was given, the sublist is empty and the tool receives a
                // zero-length array, e.g. "QP" alone passes no arguments.
                args = argsList.toArray(new String[argsList.size()]);
                // Matching is exact and case-sensitive, so "qp" falls through to the usage text.
                if (tool.equals("QP")) {
                    QueueProtector.main(args);
                } else if (tool.equals("EMD")) {
                    ECPMsgDelay.main(args);
                } else if (tool.equals("EPA")) {
                    ECPPerfAnalyzer.main(args);
                } else {
                    // An unknown tool name prints help but does not set a failure exit status.
                    usage();
                }
            } catch (Exception e) {
                // Exceptions from any tool end here: the stack trace goes to stderr and the
                // process exits with status 1, so scripts see the failure.
                e.printStackTrace();
                System.exit(1);
            }
        }
    }

    /**
     * Writes to stdout and returns without exiting, so callers decide how the process ends.
     */
    private static void usage() {

        System.out.println("ekit v1.0 is short for ECCoSP Kit, which is a toolkit build by Acme Grid (Jane Doe) for ECP/EDX v4.8+/v1.9+.");
        System.out.println("The kit offers the following\n");
        System.out.println("1) QueueProtector (QP) v1.0.0 - protect an ECP/EDX queue from flooding/filling; can also restore messages");
        System.out.println("2) ECPMsgDelay (EMD) v1.6.0 - analyzes ECP-logs to calculate delay for messages transmitted over the ECP-network");
        System.out.println("3) ECPPerfAnalyzer (EPA) v1.3.7 - analyzes ECP/EDX-logs to calculate throughput of the EPC/EDX-endpoint");
        System.out.println();
        System.out.println("To get more help on usage, run 'java -jar ekit.jar <QP|EMD|EPA>'");
    }
}
