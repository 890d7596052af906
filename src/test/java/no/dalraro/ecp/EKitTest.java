package no.dalraro.ecp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EKitTest {

    @Test
    void dispatchesByCodeAndOtherwisePrintsUsage(@TempDir Path dir) throws Exception {
        String usage = "To get more help on usage, run 'java -jar ekit.jar <QP|EMD|EPA>'";
        assertTrue(ChildJvm.run(dir.toFile(), 60, EKit.class.getName()).out().contains(usage));
        assertTrue(ChildJvm.run(dir.toFile(), 60, EKit.class.getName(), "SC").out().contains(usage));
        assertTrue(ChildJvm.run(dir.toFile(), 60, EKit.class.getName(), "EMD").out().startsWith("ECPMsgDelay (EMD)"));
        assertTrue(ChildJvm.run(dir.toFile(), 60, EKit.class.getName(), "EPA").out().startsWith("ECPPerfAnalyzer (EPA)"));
    }
}
