package no.dalraro.ecp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrokerExampleTest {

    @Test
    void sendsAndReceivesTwoMessagesThenEnds(@TempDir Path dir) throws Exception {
        ChildJvm.Result r = ChildJvm.run(dir.toFile(), 120, BrokerExample.class.getName());
        assertEquals(0, r.exitCode(), r.out());
        assertEquals(2, r.out().lines().filter("Received message: Hello, world!"::equals).count(), r.out());
    }
}
