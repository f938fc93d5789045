// Stand-in for the PressureNet SDK (not served; needs a barometer device and an upload server): keeps what it is sent.
package ca.cumulonimbus.pressurenetsdk;

/** A query for recent readings; PZAlarm names it only as a type. */
public class CbApiCall {
}
