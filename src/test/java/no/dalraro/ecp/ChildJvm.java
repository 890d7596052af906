package no.dalraro.ecp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a main class of the program in a child JVM on the test class path, the way a user starts
 * it with java -cp, so that System.exit and endless loops stay out of the test JVM.
 */
public final class ChildJvm {

    /** Exit status and the merged stdout/stderr of a finished child. */
    public record Result(int exitCode, String out) {
    }

    private final Process process;
    private final File outFile;

    private ChildJvm(File dir, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        outFile = File.createTempFile("child", ".out");
        outFile.deleteOnExit();
        process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(outFile).start();
    }

    /** Starts the child and returns at once; stop it with {@link #stop()} or wait with {@link #await(long)}. */
    public static ChildJvm start(File dir, String mainClass, String... args) throws Exception {
        return new ChildJvm(dir, mainClass, args);
    }

    /** Runs the child to its end, failing when it runs longer than the time limit. */
    public static Result run(File dir, long timeoutSec, String mainClass, String... args) throws Exception {
        return start(dir, mainClass, args).await(timeoutSec);
    }

    public Result await(long timeoutSec) throws Exception {
        if (!process.waitFor(timeoutSec, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            throw new AssertionError("Child did not end within " + timeoutSec + " s, output:\n" + output());
        }
        return new Result(process.exitValue(), output());
    }

    /** Kills a child that loops forever and returns what it printed. */
    public String stop() throws Exception {
        process.destroyForcibly().waitFor();
        return output();
    }

    public String output() throws Exception {
        return Files.readString(outFile.toPath());
    }
}
