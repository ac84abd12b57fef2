/*
 * Fixed tuning values as interface constants, read by name; GameCanvas.startRace seeds
 * trafficTimer from trafficInterval.
 */
package app.core;

/**
 * Race tuning. Times are in ticks (4096 a second), speeds in GameCanvas.toSpeed units (1024 per
 * km/h), distances in track units (1024 a segment), scales in 1/4096.
 */
interface GameConstants {
    /**
     * 6144 ticks is 1.5 seconds.
     */
    public static final int boostTime = 6144;
    public static final int bumpLockTime = 1024;
    public static final int crashBrakeTime = 4096;
    public static final int crashTime = 8192;
    public static final int crashFlyTime = 6144;
    public static final int crashLandTime = 2048;
    public static final int curveDivisor = 40;
    public static final int farScale = 1024;
    public static final int finishDecel = 40960;
    public static final int flashDuration = 2048;
    public static final int hitRecoverTime = 4096;
    public static final int landSpinTime = 2048;
    public static final int nearDistance = 2048;
    public static final int recoveryGrace = 1024;
    public static final int recoveryTime = 4096;
    public static final int skidDuration = 2048;
    /**
     * Negative, unlike the other values here.
     */
    public static final int skidFall = -163840;
    public static final int skidInterval = 410;
    public static final int skidMaxScale = 4096;
    public static final int skidMinScale = 1024;
    public static final int skidRise = 4096;
    public static final int smokeInterval = 1024;
    public static final int speedDivisor = 256000;
    public static final int spinTime = 3072;
    public static final int trafficAccel = 30720;
    /**
     * 8192 ticks, two seconds.
     */
    public static final int trafficInterval = 8192;
    /**
     * 153600 is toSpeed(150), and trafficMinSpeed 92160 is toSpeed(90).
     */
    public static final int trafficMaxSpeed = 153600;
    public static final int trafficMinSpeed = 92160;
}
