package jvm;

/** Stand-in for EagleEye's EagleEyeHolder: where a JVM patch finds the {@link IEagleEye} in use. */
public class EagleEyeHolder {

    public static volatile IEagleEye instance;
}
