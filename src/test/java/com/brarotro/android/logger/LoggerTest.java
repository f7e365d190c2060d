/*
 * Tests Logger and FileAppender by writing messages and reading the resulting file back, matching
 * whole lines that start with a millisecond timestamp. Upload is tested against a JDK HttpServer
 * on a free loopback port: one path answers 200 and records the request path and body, and another
 * answers 507.
 */
package com.brarotro.android.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/** The logger as src/test/resources/log.properties sets it up: file on, logdir target, level debug. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /**
     * Matches a date and a time with three-digit milliseconds, separated by one space.
     */
    private static final String TIMESTAMP = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}";

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * MULTILINE makes the anchors apply per line, so the regex must match one entire line of the
     * file.
     */
    private static boolean hasLine(File file, String regex) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return Pattern.compile("^" + regex + "$", Pattern.MULTILINE).matcher(text).find();
    }

    @Test
    public void logPropertiesChooseTheFileItsDirectoryTheLevelAndTheLineFormat() throws Exception {
        Logger logger = Logger.getLogger("Dog Tag");
        logger.verbose("below the level");
        logger.debug("at the level");
        File file = logger.getLogFile();
        // "True" and "TRUE" turn file logging and rotation on; the blank android= turns logcat off.
        assertEquals(new File("target", "Guard_Dog_" + today() + ".txt").getAbsoluteFile(), file.getAbsoluteFile());
        // Read straight from the field, which this test can reach from the same package.
        assertFalse(logger.mAndroidLogging);
        assertTrue(hasLine(file, TIMESTAMP + " DEBUG Dog Tag at the level"));
        // A verbose message is below the debug level, so no line may end with it.
        assertFalse(hasLine(file, ".*below the level"));

        logger.dumpBuildInfo();
        assertTrue(hasLine(file, TIMESTAMP + " INFO Dog Tag DEVICE=[^;]*;BRAND=[^;]*;PRODUCT=[^;]*;ID=[^;]*;MODEL=[^;]*;SDK=35;"));
    }

    @Test
    public void fileNameHasTheDateOnlyWhenRotating() {
        FileAppender appender = new FileAppender();
        // With rotation off, the file name is expected to carry no date.
        appender.setRotateFile(false);
        appender.useAppDir(RuntimeEnvironment.getApplication());
        assertEquals("Guard_Dog.txt", appender.getLogFile().getName());
    }

    @Test
    public void uploadSendsTheFileUnderAGeneratedNameAndFailsOnAnErrorOrABadUrl() throws Exception {
        Logger logger = Logger.getLogger();
        logger.info("to upload");
        // One-element arrays let the handler lambdas, which can only capture effectively final
        // locals, pass back the request path and body.
        String[] path = new String[1];
        byte[][] body = new byte[1][];
        // Port 0 asks the system for any free port, which getAddress reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/up/", exchange -> {
            path[0] = exchange.getRequestURI().getPath();
            body[0] = exchange.getRequestBody().readAllBytes();
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/full/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(507, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertTrue(logger.upload(base + "/up/"));
            // The generated name is word characters, then Guard_Dog with an 8-digit date and a
            // 6-digit time.
            assertTrue(path[0], path[0].matches("/up/\\w+_Guard_Dog_\\d{8}_\\d{6}\\.txt"));
            assertArrayEquals(Files.readAllBytes(logger.getLogFile().toPath()), body[0]);
            // An error status and a string that is not a URL must both make upload return false
            // rather than throw.
            assertFalse(logger.upload(base + "/full/"));
            assertFalse(logger.upload("no url"));
        } finally {
            server.stop(0);
        }
    }
}
