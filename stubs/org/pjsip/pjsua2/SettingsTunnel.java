// Stand-in for the native VoIP engine's settings entry points (the real one is a native library).
// It does no VoIP: it keeps what each call gave it, so a run can read it back.
package org.pjsip.pjsua2;

public class SettingsTunnel {

    public static int destroyed;
    public static String callerId;
    public static double mic;
    public static double speaker;
    public static int jitterAnalysis;

    public static void destroySignalTunnel() {
        destroyed++;
    }

    public static void setCallerId(String id) {
        callerId = id;
    }

    public static void setLoudnessValue(double micLevel, double speakerLevel) {
        mic = micLevel;
        speaker = speakerLevel;
    }

    public static void setJitterAnalysis(int value) {
        jitterAnalysis = value;
    }
}
