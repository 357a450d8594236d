/*
 * Tests Peltaren against a simulated display, which needs socat on the PATH. setUp has socat link
 * two pseudo-terminals, opens one end with jssc as the device and hands the other end's path to
 * Peltaren. Each test calls one Peltaren method, then reads the device end, where expect checks
 * the exact bytes and that nothing follows. tearDown closes the device port and stops socat.
 */
package peltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import jssc.SerialPort;
import jssc.SerialPortTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test plays the display on one end of a socat pty pair and hands the other end to Peltaren.
 */
public class PeltarenTest {
    private File dir;
    private Process socat;
    private SerialPort device;
    private Peltaren peltaren;

    @Before
    public void setUp() throws Exception {
        this.dir = Files.createTempDirectory("peltaren").toFile();
        File app = new File(this.dir, "app");
        File dev = new File(this.dir, "device");
        // The raw,echo=0 options keep the ptys from changing or echoing bytes, so the device reads
        // exactly what Peltaren wrote.
        this.socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link=" + dev)
                .inheritIO().start();
        // socat makes the links asynchronously, so this polls 100 times at 50 ms, about 5 s, then
        // goes on regardless.
        for (int i = 0; i < 100 && !(app.exists() && dev.exists()); i++) {
            Thread.sleep(50);
        }
        this.device = new SerialPort(dev.getPath());
        this.device.openPort();
        this.peltaren = new Peltaren(app.getPath());
    }

    @After
    public void tearDown() throws Exception {
        // The guard lets commandOnAGonePortFails run tearDown early without the later framework
        // call failing on a closed port.
        if (this.device.isOpened()) {
            this.device.closePort();
        }
        this.socat.destroy();
        this.socat.waitFor();
    }

    /** Asserts that the device gets exactly these bytes, and nothing after them. */
    private void expect(String bytes) throws Exception {
        // readBytes throws SerialPortTimeoutException if too few bytes arrive within 2000 ms.
        assertEquals(bytes, new String(this.device.readBytes(bytes.length(), 2000)));
        // fail throws AssertionError, which the catch does not take, so any byte arriving within
        // 200 ms fails the test.
        try {
            fail("extra byte " + this.device.readBytes(1, 200)[0]);
        } catch (SerialPortTimeoutException ex) {
            // nothing more was sent
        }
    }

    @Test
    public void badPortFailsAtConstruction() {
        // The fresh temp directory holds nothing, so this path never exists.
        String port = this.dir + "/none";
        try {
            new Peltaren(port);
            fail("opened " + port);
        } catch (SerialException ex) {
            assertEquals(port, ex.getPortName());
            assertEquals("setPort()", ex.getMethodName());
            assertEquals("Port not found", ex.getExceptionType());
            assertEquals("Port Name - " + port + " ; Method Name - setPort() ; Exception Type - Port not found",
                    ex.getMessage());
        }
    }

    @Test
    public void writeSendsTextAsIs() throws Exception {
        this.peltaren.write("abc");
        expect("abc");
    }

    @Test
    public void printCutsPadsAndOrdersLines() throws Exception {
        this.peltaren.print("123456789012345678901234", "two", "three", "four");
        expect("[cmd=setLine1]" + "12345678901234567890" + "three               " + "two                 "
                + "four                " + "\n");
    }

    @Test
    public void printCenterCentersInTheSameOrder() throws Exception {
        this.peltaren.printCenter("Hi", "two", "123456789012345678901234", "four");
        // "Hi" leaves 18 spaces, split 9 and 9, while "two" leaves 17, split 8 left and 9 right.
        expect("[cmd=setLine1]" + "         Hi         " + "12345678901234567890" + "        two         "
                + "        four        " + "\n");
    }

    @Test
    public void beepSendsBeep() throws Exception {
        this.peltaren.beep();
        expect("[cmd=beep]\n");
    }

    @Test
    public void serialNumberIsTheAnswerOrNull() throws Exception {
        // The 22 bytes are the request's length, and the thread answers only that request.
        Thread answer = new Thread(() -> {
            try {
                if ("[cmd=getSerialNumber]\n".equals(new String(this.device.readBytes(22, 2000)))) {
                    this.device.writeBytes("AB1234".getBytes());
                }
            } catch (Exception ex) {
                // no answer: the assertion below fails
            }
        });
        answer.start();
        assertEquals("AB1234", this.peltaren.getSerialNumber());
        answer.join();
        // No one answers this second request, so null is expected, and the later expect shows it
        // was still sent before the beep.
        assertNull(this.peltaren.getSerialNumber());
        this.peltaren.beep();
        expect("[cmd=getSerialNumber]\n[cmd=beep]\n");
    }

    @Test
    public void commandOnAGonePortFails() throws Exception {
        // Closing the device and killing socat removes Peltaren's pty, so the beep must raise
        // SerialException.
        tearDown();
        try {
            this.peltaren.beep();
            fail("beeped on a gone port");
        } catch (SerialException ex) {
            assertEquals("beep()", ex.getMethodName());
        }
    }
}
