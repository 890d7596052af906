/*
 * Restores queued messages in rounds: main parses options into static fields, checks the
 * directory, resolves the broker config and then runs one round, or rounds forever with -f. Each
 * round groups aged QP- files by base name, reads the monitor file's last line to decide whether
 * restoring is allowed, and then opens a fresh connection. It sends each three-file group as a
 * persistent StreamMessage, pausing between messages, and stops after about 10 seconds. Summary
 * lines in JSON go to the optional summary file. The static fields are set before the first round
 * and read by every later method.
 */
package no.dalraro.ecp.qp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.jms.Connection;
import jakarta.jms.DeliveryMode;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.StreamMessage;

import no.dalraro.ecp.AMQPConnector;
import no.dalraro.ecp.Utils;
import no.dalraro.ecp.utils.Broker;

/**
 * Polls a directory for file groups written by QueueProtector. Each complete group is rebuilt into
 * one StreamMessage and sent to the queue, and its files are deleted after a successful send.
 */
public class QueueRestore {
    private static final String VERSION = "v1.0.0";
    private static boolean verbose = false;
    private static boolean dryrun = false;
    private static boolean continuous = false;
    /**
     * Pause after each built message, also in dry runs; parseOptions keeps it within 0..10000.
     */
    private static int waitMs = 500;
    /**
     * Null unless -o is given, which makes shouldRestoreBeStarted treat QueueProtector as in
     * MONITOR mode.
     */
    private static File monitorFile;
    /**
     * Null unless -s is given; checkFile has already created it when set.
     */
    private static File summaryFile;
    /**
     * Set once in main; buildMessage only uses it in its error text.
     */
    private static File directory;
    private static String queueName = "ecp.endpoint.download";


    /**
     * Splits options from positional arguments. Flags match by prefix, so "-verbose" counts as -v.
     * -q, -o and -s take the next argument as their value, while -m takes its number attached,
     * e.g. "-m166" gives 166 ms. Positional arguments are returned in their original order.
     */
    private static String[] parseOptions(String[] initialArgs) {
        List<String> args = new ArrayList<>();
        boolean nextArgIsMonitorFile = false;
        boolean nextArgIsQueuename = false;
        boolean nextArgIsSummaryFile = false;

        for (int i = 0; i < initialArgs.length; i++) {
            // The pending-value checks come first, so a value that itself starts with "-" is still
            // taken as the value, not as a flag.
            if (nextArgIsMonitorFile) {
                monitorFile = Utils.checkFile(initialArgs[i], false);
                nextArgIsMonitorFile = false;
            } else if (nextArgIsSummaryFile) {
                summaryFile = Utils.checkFile(initialArgs[i], true);
                nextArgIsSummaryFile = false;
            } else if (nextArgIsQueuename) {
                queueName = initialArgs[i];
                nextArgIsQueuename = false;
            } else if (initialArgs[i].startsWith("-v")) {
                verbose = true;
            } else if (initialArgs[i].startsWith("-d")) {
                dryrun = true;
            } else if (initialArgs[i].startsWith("-m")) {
                waitMs = Integer.parseInt(initialArgs[i].substring(2));
                // Example: -m20000 becomes 10000 and -m-5 becomes 500; -m0 is kept and turns off
                // the pause.
                if (waitMs > 10000) {
                    System.out.println(Utils.w() + "Wait interval between restores is set to " + waitMs + " ms - which is too high. Changed to 10000 (10 seconds)");
                    waitMs = 10000;
                } else if (waitMs < 0) {
                    System.out.println(Utils.w() + "Wait interval between restores is set to " + waitMs + " ms - which is too low. Changed to 500 (default)");
                    waitMs = 500;
                }
            } else if (initialArgs[i].startsWith("-f")) {
                continuous = true;
            } else if (initialArgs[i].startsWith("-q")) {
                nextArgIsQueuename = true;
            } else if (initialArgs[i].startsWith("-o")) {
                nextArgIsMonitorFile = true;
            } else if (initialArgs[i].startsWith("-s")) {
                nextArgIsSummaryFile = true;
            } else {
                args.add(initialArgs[i]);
            }
        }
        return args.toArray(new String[0]);
    }

    /**
     * Expects DIRECTORY and BROKER after the options, with an optional keystore file and password
     * as third and fourth positional arguments. Without -f the do-while runs exactly one round.
     * Any exception inside a round is printed, and with -f the loop goes on.
     */
    public static void main(String[] args) throws IOException {
        args = parseOptions(args);

        if (args.length < 2) {
            usage();
            System.exit(1);
        }

        // Only existence and the right to enter the directory are checked here, since write is
        // false.
        directory = Utils.checkDirectory(args[0], false);

        // Figures out broker-url + optional keystore-stuff
        Map<String, String> config = initiateBrokerConfig(args);

        Connection connection = null;
        Session session = null;
        // The first round starts at once. Later rounds sleep unless the previous round stopped at
        // the time limit.
        boolean firstRound = true;
        boolean doSleep = true;
        // Starts with no restore and nothing logged (-1), so the first idle round writes a monitor
        // line.
        LoopStates loopStates = new LoopStates(false, -1);

        do {
            try {
                if (firstRound)
                    firstRound = false;
                else if (doSleep)
                    // sleep 10 s before each round, except when the last restore was cut off by the time limit, then start immediately
                    Thread.sleep(10000);

                // Reset every round, so only a round cut off by the time limit skips the next
                // sleep.
                doSleep = true;

                // A snapshot taken once per round; files that become old enough during the round
                // wait for the next scan.
                Map<String, Map<String, File>> restoreMessages = findMessagesToRestore(directory);

                boolean startRestore = shouldRestoreBeStarted(restoreMessages, loopStates);

                // Taken before connecting, so connection setup counts toward the 10-second limit
                // and toward msPrProduce.
                long start = System.currentTimeMillis();
                if (startRestore) {
                    // A fresh connection and session are opened for every round that restores.
                    connection = Broker.createAndStartConnection(config);
                    session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    MessageProducer producer = session.createProducer(session.createQueue(queueName));
                    int produceCounter = 0;

                    // HashMap order, so groups are restored in no particular order.
                    for (String name : restoreMessages.keySet()) {
                        Map<String, File> filesPrExt = restoreMessages.get(name);
                        Message message = buildMessage(session, filesPrExt);

                        if (message != null) {
                            if (!dryrun) {
                                // The last argument is the time-to-live in ms, so the sent message
                                // expires after 1000 seconds.
                                producer.send(message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 1000000);
                                produceCounter++;

                                // if producing was ok we should delete files
                                for (File file : filesPrExt.values())
                                    Files.delete(file.toPath());
                            }

                            // The pause also runs in dry runs, so a dry run takes about as long as
                            // a real one.
                            if (waitMs > 0)
                                Thread.sleep(waitMs);
                            System.out.println(Utils.i() + ((dryrun) ? "Did NOT restore due to dryun " : "Restored ") + name + " to " + queueName);
                        }

                        // Checked after every group, including skipped ones. With the 500 ms
                        // default, at most about 20 messages go out per round. The remaining
                        // groups stay on disk for the next round, which then starts without
                        // sleeping.
                        if ((System.currentTimeMillis() - start) > 10000) {
                            // we have now spent more than 10 seconds of restore, and we want a time limit for monitoring - break off early
                            doSleep = false;
                            break;
                        }
                    }

                    producer.close();
                    // Only the messages sent count, not groups skipped, left for the next round or
                    // held back by a dry run. Example: 3 messages in 1500 ms gives 500; none gives 0.
                    long msPrProduce = produceCounter == 0 ? 0 : (System.currentTimeMillis() - start) / produceCounter;
                    // msgToRestore here is the number of groups found at the start of the round,
                    // not the number sent.
                    logRestoreStateToJson(restoreMessages.size(), false, produceCounter, msPrProduce);

                    // makes the next round without messages log its monitor state
                    loopStates.setLastLoopState(true);
                }
            } catch (Exception t) {
                // A failed send leaves that group's files in place, so the group is found again in
                // a later round.
                System.out.println(Utils.e() + "Error occurred: " + t);
            } finally {
                // Runs after every round, so a connection opened for a restore does not stay open
                // through the sleep.
                if (connection != null) {
                    try {
                        connection.close();
                        // The session is null when the first restore failed before creating it.
                        if (session != null) {
                            session.close();
                        }
                    } catch (JMSException e) {
                        System.out.println(Utils.e() + "Error occurred while close JMS-connection:" + e);
                    }
                }
            }
        } while (continuous);
    }

    /**
     * args[1] is a broker URL or a configuration path. The keystore file and password are passed
     * only when both a third and a fourth positional argument exist; otherwise both are null and a
     * lone third argument has no effect. The returned map is what Broker.createAndStartConnection
     * connects with.
     */
    private static Map<String, String> initiateBrokerConfig(String[] args) throws IOException {
        String brokerArg = args[1];

        String keystoreFile = null;
        String keystorePW = null;
        if (args.length > 3) {
            keystoreFile = args[2];
            keystorePW = args[3];
        }

        Map<String, String> config = AMQPConnector.findBrokerConfig(brokerArg, keystoreFile, keystorePW, verbose);

        if (verbose) {
            System.out.println(Utils.i() + "Starting QueueRestore " + VERSION + " - have deduced from options this AMQP-URL: " + config.get("url"));
        }

        return config;
    }

    /**
     * Files are grouped by the name before the first dot, so "QP-x.headers.txt" goes to group
     * "QP-x" under key "headers.txt". Only files untouched for 60 s are taken, so half-written
     * groups are skipped. If listing fails, the result is an empty map.
     */
    private static Map<String, Map<String, File>> findMessagesToRestore(File directory) {
        Map<String, Map<String, File>> msgToRestore = new HashMap<>();
        File[] filesInDir = directory.listFiles();

        if (filesInDir != null) {
            for (File file : filesInDir) {
                // Directories and files without the QP- prefix are never grouped, whatever their
                // age.
                if (file.isFile() && file.getName().startsWith("QP-") && file.lastModified() < System.currentTimeMillis() - 60000) {
                    // A QP- file name with no dot makes indexOf return -1 and substring throw,
                    // which ends the round through main's catch.
                    int firstDot = file.getName().indexOf(".");
                    String name = file.getName().substring(0, firstDot);
                    String ext = file.getName().substring(firstDot + 1);
                    // Groups missing a file still appear here with fewer entries, and buildMessage
                    // rejects them.
                    msgToRestore.computeIfAbsent(name, k -> new HashMap<>()).put(ext, file);
                }
            }
        }

        return msgToRestore;
    }

    /**
     * Reads the whole monitor file on every call and takes its last line as the current
     * QueueProtector state; "PROTECT" anywhere in that line blocks restoring. Returns true only
     * when at least one group was found and the mode is not PROTECT. As side effects it writes
     * MONITOR lines to the summary file and updates loopStates.
     */
    private static boolean shouldRestoreBeStarted(Map<String, Map<String, File>> restoreMessages, LoopStates loopStates) throws IOException {
        // without a monitor-file (-o is optional) QueueProtector is assumed to be in MONITOR mode
        boolean protectMode = false;
        if (monitorFile != null) {
            List<String> lines = Files.readAllLines(monitorFile.toPath());
            // An empty monitor file counts as MONITOR mode.
            if (!lines.isEmpty()) {
                String lastLine = lines.get(lines.size() - 1);
                protectMode = lastLine.contains("PROTECT");
            }
        }
        int msgToRestore = restoreMessages.size();
        boolean restore = false;
        if (msgToRestore > 0) {
            if (protectMode) {
                // In PROTECT mode with waiting groups, a monitor line is written every round, not
                // once per hour.
                logMonitorStateToJson(msgToRestore, protectMode);
                System.out.println(Utils.w() + "Found " + msgToRestore + " msg to restore, but QueueProtector is in PROTECT-mode -> will wait");
            } else {
                System.out.println(Utils.i() + "Found " + msgToRestore + " msg to restore, QueueProtector is in MONITOR mode -> start restore");
                restore = true;
            }
        } else {
            // Integer division gives whole hours since the epoch; e.g. 7,250,000 ms gives 2, so
            // the value changes only at each hour boundary.
            long hourSinceEpochStart = System.currentTimeMillis()/3600000;

            // The first idle round after a restore logs at once, so the summary shows the
            // directory emptied. lastLoggedTms is not updated here.
            if (loopStates.isLastLoopState()) {
                logMonitorStateToJson(msgToRestore, protectMode);
                loopStates.setLastLoopState(false);
            } else if (loopStates.getLastLoggedTms() == -1 || loopStates.getLastLoggedTms() != hourSinceEpochStart) {
                logMonitorStateToJson(msgToRestore, protectMode);
                loopStates.setLastLoggedTms(hourSinceEpochStart);
            }
            System.out.println(Utils.i() + "No msg to restore, QueueProtector is in " + (protectMode ? "PROTECT" : "MONITOR") + " mode -> do nothing");

        }
        return restore;
    }

    /**
     * Only groups with exactly three files are built. Any other count returns null, and main then
     * skips the group without deleting it, so it is found again each round. The extensions are not
     * checked here: a three-file group without one of headers.txt, metadata.xml or payload.bin
     * makes the next method fail on a null File.
     */
    private static Message buildMessage(Session session, Map<String, File> filesPrExt) throws IOException, JMSException {
        Message message;
        if (filesPrExt.size() == 3) {
            message = buildEcpEndpointDownloadMessage(session, filesPrExt);
        } else {
            System.out.println(Utils.e() + "Did not find 3 files, as expected, for restore in directory " + directory.getAbsolutePath());
            message = null;
        }
        return message;
    }

    /**
     * Each headers.txt line has the form "type name=value". The name ends at the first '=', so
     * "java.lang.String a=b=c" sets the string property a to "b=c", and "java.lang.Integer
     * retries=3" sets the int property retries to 3. The body is written in a fixed order, the
     * metadata string first and then the payload bytes, which is the order a consumer must read
     * them in.
     */
    public static Message buildEcpEndpointDownloadMessage(Session session, Map<String, File> filesPrExt) throws JMSException, IOException {
        StreamMessage message = session.createStreamMessage();

        File headersFile = filesPrExt.get("headers.txt");
        List<String> headers = Files.readAllLines(headersFile.toPath());

        for (String header : headers) {
            String type = header.substring(0, header.indexOf(" "));
            String name = header.substring(header.indexOf(" ") + 1, header.indexOf("="));
            String value = header.substring(header.indexOf("=") + 1);

            // A line without a space or '=' makes substring throw, which ends the round before the
            // group is sent.
            if (type.equals("java.lang.String"))
                message.setStringProperty(name, value);

            else if (type.equals("java.lang.Integer"))
                message.setIntProperty(name, Integer.parseInt(value));

            else if (type.equals("java.lang.Long"))
                message.setLongProperty(name, Long.parseLong(value));

            else if (type.equals("java.lang.Boolean"))
                message.setBooleanProperty(name, Boolean.parseBoolean(value));

            else {
                // An unrecognized type such as java.lang.Double only drops that property; the
                // message is still built and sent.
                System.out.println(Utils.w() + "Did not recognize header type " + type + " for header " + name);
            }
        }

        File metadataFile = filesPrExt.get("metadata.xml");
        String metadata = Files.readString(metadataFile.toPath());
        message.writeString(metadata);

        File payloadFile = filesPrExt.get("payload.bin");
        byte[] payload = Files.readAllBytes(payloadFile.toPath());
        message.writeBytes(payload);

        return message;
    }

    /**
     * MONITOR lines always carry zero for produceCnt and msPrProduce.
     */
    private static void logMonitorStateToJson(int msgToRestore, boolean protectMode) {
        logStateToJson("MONITOR", msgToRestore, protectMode, 0, 0);
    }

    /**
     * main always passes false for protectMode, since a restore only starts outside PROTECT mode.
     */
    private static void logRestoreStateToJson(int msgToRestore, boolean protectMode, int produceCounter, long msPrProduce) {
        logStateToJson("RESTORE", msgToRestore, protectMode, produceCounter, msPrProduce);
    }

    /**
     * Appends one single-line JSON object per call, such as {"status": "RESTORE", "protectMode":
     * false, "msgToRestore": 5, "produceCnt": 3, "msPrProduce": 500} along with a statustime
     * without milliseconds. Nothing is written when the file is missing, including when it is
     * removed while the tool runs.
     */
    private static void logStateToJson(String status, int msgToRestore, boolean protectMode, int produceCounter, long msPrProduce) {
        try {
            // static var, null unless a summary-file was given with -s
            if (summaryFile != null && summaryFile.exists()) {
                StringBuilder sb = new StringBuilder();
                sb.append("{ \"statustime\": \"" + LocalDateTime.now().format(Utils.fullTimestampNoMS) + "\", ");
                sb.append("\"status\": \"" + status + "\", ");
                sb.append("\"protectMode\": " + protectMode + ", ");
                sb.append("\"msgToRestore\": " + msgToRestore + ", ");
                sb.append("\"produceCnt\": " + produceCounter + ", ");
                sb.append("\"msPrProduce\": " + msPrProduce + " ");
                sb.append("}\n");

                Files.writeString(summaryFile.toPath(), sb.toString(), StandardOpenOption.APPEND);
            }
        } catch (Exception e) {
            // Write errors are printed and then swallowed, so a summary-file problem never ends a
            // round.
            System.out.println(Utils.e() + "Cannot write to file " + summaryFile.getPath() + " (exception: " + e.getMessage() + ")");
        }
    }

    /**
     * Help text only. The defaults it quotes (queue name, 500 ms, 10 seconds, one minute) repeat
     * constants in the code, so change both together.
     */
    private static void usage() {
        System.out.println("QueueRestore " + VERSION + " will read files from a directory and feed them back into a queue. The files must previously");
        System.out.println("been stored in this directory by the counterpart to this tool: QueueProtector, otherwise the files will likely have the ");
        System.out.println("wrong format or the wrong filenames. Several files will be combined into one message");
        System.out.println();
        System.out.println("By default QueueRestore will restore files to the ecp.endpoint.download queue, but this can be overridden by specifying");
        System.out.println("the -q option. The files must be restoreed to the same queue as they were downloaded from, or at the very least the same");
        System.out.println("'type' of queue (same direction, not switching from ECP to EDX or visa versa). The restore speed is deliberately throttled");
        System.out.println("to 500 ms between each message, in order to avoid another burst! This can be overridden by specifying the -m option. The");
        System.out.println("restore will only be performed on files that are at least one minute old.");
        System.out.println();
        System.out.println();
        System.out.println("Usage  : java -jar ekit.jar QP -r [OPTIONS] DIRECTORY BROKER [KEYSTORE]\n");
        System.out.println("\n\nThe options and arguments:");
        System.out.println(" OPTION        : ");
        System.out.println("                 -q <queuename>     : queue under protection. Default: ecp.endpoint.download");
        System.out.println("                 -o <monitor-file>  : will monitor QueueProtector summary-file to avoid restore when PROTECT is run. Optional.");
        System.out.println("                 -s <summary-file>  : append a one-liner json-summary to <filename> for monitoring by Splunk/etc. Optional.");
        System.out.println("                 -m<ms-wait>        : will wait ms-wait between each message restore. Default is 500 ms. Allowed range: 0-10000");
        System.out.println("                 -d                 : dryrun - will log activity, but not restore any files");
        System.out.println("                 -v                 : prints the deduced URL to console - for troubleshooting");
        System.out.println("                 -f                 : continuous operation - will not exit, but repeat scan/produce every 10 seconds");
        System.out.println(" DIRECTORY     : directory to scan for files to restore");
        System.out.println(" BROKER        : <URL|PATH> - either specify a URL to a broker or a path for the ECP- or EDX-configuration");
        System.out.println("                 URL                : Specify url starting with either 'amqp' or 'amqps' + keystore-file/password args at the end");
        System.out.println("                 PATH               : Specify either the conf-path for ECP or EDX (ex: /etc/ecp-endpoint or /etc/edx-toolbox)");
        System.out.println(" KEYSTORE        <keystore-file> <keystore-password> - these two parameters are only necessary if you specify 'amqps' as URL argument. ");
        System.out.println("                                                       If they are specified they will override keystore params found in PATH-config");
        System.out.println();
        System.out.println("\nExample 1: Default operation, will scan /var and restore to ecp.endpoint.download queue on the specified broker");
        System.out.println("\tjava -jar ekit.jar QP -r /var amqp://localhost:5672");
        System.out.println("\nExample 2: Make sure to run restore when queue is not busy by monitoring summary from QueueProtector; restore 3x faster than default");
        System.out.println("\tjava -jar ekit.jar QP -r -o /var/bp.json -m166 /var amqp://localhost:5672");
        System.out.println("\nExample 3: Restore to and EDX outbox queue - runs locally on EDX-toolbox host");
        System.out.println("\tjava -jar ekit.jar QP -r -q edx.endpoint.outbox /var /etc/edx-toolbox");
        System.out.println("If the QueueRestore fails, run it with -v and examine the URL it uses");
    }

}
