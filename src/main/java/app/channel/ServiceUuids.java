/*
 * Holds three public, mutable static UUID strings, named for a service, a write channel and a
 * notify channel.
 */
package app.channel;

public abstract class ServiceUuids
{
    public static String serviceUuid = "669a0c20-0008-f4bd-e611-f99570666da3";
    public static String writeUuid = "669a0c20-0008-f4bd-e611-f99571666da3";
    public static String notifyUuid = "669a0c20-0008-f4bd-e611-f99572666da3";
}
