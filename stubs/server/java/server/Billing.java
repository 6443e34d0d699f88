// Stand-in server for the app's REST backend: billing answers unpaid unless test code sets paid.
package server;

public class Billing {
    public static volatile boolean paid;
}
