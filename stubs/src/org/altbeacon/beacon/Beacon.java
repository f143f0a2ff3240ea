/*
 * Stand-in for the AltBeacon library's Beacon (not served here; Bluetooth is a device): one
 * ranged beacon with its three identifiers, estimated distance and signal strength.
 */
package org.altbeacon.beacon;

public class Beacon {

    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;
    private final double distance;
    private final int rssi;

    public Beacon(Identifier id1, Identifier id2, Identifier id3, double distance, int rssi) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.distance = distance;
        this.rssi = rssi;
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    public double getDistance() {
        return distance;
    }

    public int getRssi() {
        return rssi;
    }
}
