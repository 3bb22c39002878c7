package jvm;

/** Stand-in for EagleEye's IEagleEye: what a JVM patch carries a thread's trace context with. */
public interface IEagleEye {

    Object exportRpcContext();

    void importRpcContext(Object context);

    void clearRpcContext();
}
