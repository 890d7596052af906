/*
 * Runs EDXMonitorRejected in a child JVM against the host's HTTP URL, before and after sending two
 * messages to queue edx.waiting. It checks that the reported total rises by two, that the page
 * holds at most ten messages in time order, and how a new message is printed.
 */
package no.dalraro.ecp.edx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.dalraro.ecp.ChildJvm;
import no.dalraro.ecp.Host;

class EDXMonitorRejectedTest {

    @TempDir
    Path dir;

    private int total(String out) {
        // The output must open with page 0 and count 10, which fixes the page the tool asks for;
        // group 1 is the total over all waiting messages.
        Matcher m = Pattern.compile("^\\{\"page\":0,\"count\":10,\"total\":(\\d+),\"messages\":\\[").matcher(out);
        assertTrue(m.find(), out);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void printsTheMessagesWaitingInTheBroker() throws Exception {
        // The broker is shared by the whole test JVM, so earlier messages may still be waiting;
        // all checks are made relative to this starting total.
        int before = total(ChildJvm.run(dir.toFile(), 60, EDXMonitorRejected.class.getName(), Host.httpUrl()).out());
        Host.send("edx.waiting", Map.of("senderCode", "EDX-S1", "receiverCode", "EDX-R1", "businessType", "A09"));
        Host.send("edx.waiting", Map.of("senderCode", "EDX-S2", "receiverCode", "EDX-R1", "businessType", "A09"));
        String out = ChildJvm.run(dir.toFile(), 60, EDXMonitorRejected.class.getName(), Host.httpUrl()).out();
        assertEquals(before + 2, total(out));
        // oldest first, at most 10
        List<String> times = Pattern.compile("\"time\":\"([^\"]+)\"").matcher(out).results().map(r -> r.group(1)).toList();
        // The page size must be min(10, before + 2), e.g. before = 3 gives 5 times and before = 20
        // gives 10, and the times must already be in sorted string order.
        assertTrue(times.size() == Math.min(10, before + 2) && times.equals(times.stream().sorted().toList()), out);
        // Oldest come first, so the two new messages are on page 0 only when before + 2 is at most
        // 10.
        if (before < 9) {
            assertTrue(out.contains("{\"queue\":\"edx.waiting\",\"messageID\":"), out);
            // businessType, sent as a message property, is expected back under the name
            // messageType.
            assertTrue(out.contains("\"senderCode\":\"EDX-S2\",\"receiverCode\":\"EDX-R1\",\"messageType\":\"A09\"}"), out);
        }
    }
}
