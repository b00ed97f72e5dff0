/*
 * Resets the app's singletons through TestSupport.newProcess, and only then lets
 * FileToNet.onCreate build them anew.
 */
package com.ixdalio.filetonet;

/** FileToNet as Robolectric starts it for each test (it takes a Test-named subclass): in a new process */
public class TestFileToNet extends FileToNet {

    @Override
    public void onCreate() {
        try {
            TestSupport.newProcess();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
