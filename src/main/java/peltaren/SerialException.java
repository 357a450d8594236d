/*
 * An exception that carries three strings: the port name, a label for the failing method, and the
 * jssc exception type. It keeps each one separately for callers and also joins them into the
 * message.
 */
package peltaren;

public class SerialException extends Exception {
    private String portName;
    private String methodName;
    private String exceptionType;
    
    public SerialException(String portName, String methodName, String exceptionType) {
        // For example, the arguments "COM3", "beep()" and "PORT_BUSY" give "Port Name - COM3 ;
        // Method Name - beep() ; Exception Type - PORT_BUSY".
        super("Port Name - " + portName +
                " ; " + "Method Name - " + methodName +
                " ; " + "Exception Type - " + exceptionType);
        this.portName = portName;
        this.methodName = methodName;
        this.exceptionType = exceptionType;
    }
    
    public String getPortName() {
        return this.portName;
    }
    
    public String getMethodName() {
        return this.methodName;
    }
    
    public String getExceptionType() {
        return this.exceptionType;
    }
}
