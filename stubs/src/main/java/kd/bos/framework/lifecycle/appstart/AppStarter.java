// Stand-in for the host's application starter hook: the host calls start when the application starts.
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {

    void start();
}
