import peltaren.Peltaren;

/** Shows four lines, as they are and centered, beeps and prints the display's serial number. */
public class Example {
    public static void main(String[] args) throws Exception {
        // The port name comes first, then the four lines; fewer than five arguments throws.
        Peltaren display = new Peltaren(args[0]);
        display.print(args[1], args[2], args[3], args[4]);
        display.printCenter(args[1], args[2], args[3], args[4]);
        display.beep();
        System.out.println("Serial number: " + display.getSerialNumber());
    }
}
