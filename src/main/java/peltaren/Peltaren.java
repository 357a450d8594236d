/*
 * Wraps a jssc serial port to drive a device that takes bracketed text commands such as
 * "[cmd=beep]" followed by a newline. The constructor opens the port, sets 9600 baud, 8 data bits,
 * 1 stop bit and no parity, then closes it again. Each command then runs inside a lock: open,
 * write, close. getSerialNumber also reopens the port to read a 6-byte reply. Any jssc failure
 * closes the port and is rethrown as a SerialException tagged with the port name and a method
 * label.
 */
package peltaren;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

import org.apache.commons.lang3.StringUtils;

public class Peltaren {
    
    /**
     * Opened and closed around every command rather than held open, so the port is closed between
     * calls.
     */
    private final SerialPort serialPort;
    /**
     * Static, so one lock is shared by every instance: commands are serialized across the whole
     * JVM, even when they target different ports.
     */
    private static final Object portLock = new Object();
    
    /**
     * Opens the port once to check it and set its parameters; a bad port name or a busy port fails
     * here.
     */
    public Peltaren(String comPort) throws SerialException {
        this.serialPort = new SerialPort(comPort);
        synchronized (portLock) {
            try {
                this.serialPort.openPort();
                this.serialPort.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                this.serialPort.closePort();
            } catch (SerialPortException ex) {
                // The port may already be open if setParams failed, so it is closed before the
                // exception is rethrown.
                closeAfterError();
                throw new SerialException(ex.getPortName(), "setPort()", ex.getExceptionType());
            }
        }
    }
    
    public void write(String text) throws SerialException {
        synchronized (portLock) {
            try {
                this.serialPort.openPort();
                this.serialPort.writeBytes(text.getBytes());
                this.serialPort.closePort();
            } catch (SerialPortException ex) {
                closeAfterError();
                throw new SerialException(ex.getPortName(), "write()", ex.getExceptionType());
            }
        }
    }
    
    public void print(String ln1, String ln2, String ln3, String ln4) throws SerialException {
        
        // Each line is cut to 20 characters so the frame keeps a fixed size. A null argument
        // throws NullPointerException here, before the port is touched.
        if (ln1.length() > 20) {
            ln1 = ln1.substring(0, 20);
        }
        
        if (ln2.length() > 20) {
            ln2 = ln2.substring(0, 20);
        }
        
        if (ln3.length() > 20) {
            ln3 = ln3.substring(0, 20);
        }
        
        if (ln4.length() > 20) {
            ln4 = ln4.substring(0, 20);
        }
        
        // Lines are sent in the order 1, 3, 2, 4
        String message = "[cmd=setLine1]"
                + StringUtils.rightPad(ln1, 20)
                + StringUtils.rightPad(ln3, 20)
                + StringUtils.rightPad(ln2, 20)
                + StringUtils.rightPad(ln4, 20)
                + "\n";
        
        synchronized (portLock) {
            try {
                this.serialPort.openPort();
                this.serialPort.writeBytes(message.getBytes());
                this.serialPort.closePort();
            } catch (SerialPortException ex) {
                closeAfterError();
                throw new SerialException(ex.getPortName(), "print()", ex.getExceptionType());
            }
        }
    }
    
    /**
     * Same framing as print, but each line is centered in 20 columns and sent in the order 1, 3,
     * 2, 4; "Hi" gets 9 spaces on each side.
     */
    public void printCenter(String ln1, String ln2, String ln3, String ln4) throws SerialException {
        
        // Truncation happens before centering; StringUtils.center would return longer strings
        // unchanged, which would break the 20-column layout.
        if (ln1.length() > 20) {
            ln1 = ln1.substring(0, 20);
        }
        
        if (ln2.length() > 20) {
            ln2 = ln2.substring(0, 20);
        }
        
        if (ln3.length() > 20) {
            ln3 = ln3.substring(0, 20);
        }
        
        if (ln4.length() > 20) {
            ln4 = ln4.substring(0, 20);
        }
        
        String message = "[cmd=setLine1]"
                + StringUtils.center(ln1, 20)
                + StringUtils.center(ln3, 20)
                + StringUtils.center(ln2, 20)
                + StringUtils.center(ln4, 20)
                + "\n";
        
        synchronized (portLock) {
            try {
                this.serialPort.openPort();
                this.serialPort.writeBytes(message.getBytes());
                this.serialPort.closePort();
            } catch (SerialPortException ex) {
                closeAfterError();
                throw new SerialException(ex.getPortName(), "printerCenter()", ex.getExceptionType());
            }
        }
    }
    
    /**
     * Sends the beep command with no arguments; it uses the same open/write/close cycle as print.
     */
    public void beep() throws SerialException {
        String message = "[cmd=beep]"
                + "\n";
        synchronized (portLock) {
            try {
                this.serialPort.openPort();
                this.serialPort.writeBytes(message.getBytes());
                this.serialPort.closePort();
            } catch (SerialPortException ex) {
                closeAfterError();
                throw new SerialException(ex.getPortName(), "beep()", ex.getExceptionType());
            }
        }
    }
    
    /**
     * Reads exactly 6 bytes; if they do not arrive within 1000 ms the port is closed and null is
     * returned instead of throwing.
     */
    public String getSerialNumber() throws SerialException, InterruptedException {
        String message = "[cmd=getSerialNumber]"
                + "\n";
        byte[] buffer;
        synchronized (portLock) {
            try {
                this.serialPort.openPort();
                this.serialPort.writeBytes(message.getBytes());
                // The port is closed after the write and reopened before the read, so the request
                // and the reply use separate open sessions.
                this.serialPort.closePort();
                this.serialPort.openPort();
                // Give the device time to answer before reading
                Thread.sleep(300);
                buffer = this.serialPort.readBytes(6, 1000);
                this.serialPort.closePort();
                // The 6 reply bytes are decoded with the platform default charset.
                return new String(buffer);
            } catch (SerialPortException ex) {
                closeAfterError();
                throw new SerialException(ex.getPortName(), "getSerialNumber()", ex.getExceptionType());
            } catch (SerialPortTimeoutException ex) {
                // On timeout the port is still open, so it is closed here. A failed close is
                // reported as a SerialException rather than returning null.
                try {
                    this.serialPort.closePort();
                } catch (SerialPortException closeEx) {
                    throw new SerialException(closeEx.getPortName(), "getSerialNumber()", closeEx.getExceptionType());
                }
                return null;
            } catch (InterruptedException ex) {
                // The port is closed before the InterruptedException is rethrown, so the caller
                // still sees the interruption.
                try {
                    this.serialPort.closePort();
                } catch (SerialPortException closeEx) {
                    throw new SerialException(closeEx.getPortName(), "getSerialNumber()", closeEx.getExceptionType());
                }
                throw ex;
            }
        }
    }
    
    /**
     * Closes the port after a failed command; a failed close is ignored, as the port was not
     * opened or is already gone and the command's error is the one to report.
     */
    private void closeAfterError() {
        try {
            this.serialPort.closePort();
        } catch (SerialPortException ex) {
            // nothing more to report
        }
    }
    
    
}
