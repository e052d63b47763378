package ru.pellario.android;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;
import java.net.Socket;

/**
 * The README's start command: runs the API server and the web services stand-ins from stubs/ as their own
 * processes, then starts the app under Robolectric as a user does (StartTest) and prints each screen.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String classPath = System.getProperty("java.class.path");
        Process api = new ProcessBuilder(java, "-cp", classPath, "ru.pellario.stub.ApiServer").inheritIO().start();
        Process web = new ProcessBuilder(java, "-cp", classPath, "ru.pellario.stub.WebServices").inheritIO().start();
        int code = 1;
        try {
            waitForPort(80);
            waitForPort(8080);
            Result result = new JUnitCore().run(StartTest.class);
            for (Failure failure : result.getFailures()) {
                System.out.println(failure.getTrace());
            }
            code = result.wasSuccessful() ? 0 : 1;
        } finally {
            api.destroy();
            web.destroy();
        }
        System.exit(code);
    }

    private static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("No server on port " + port);
    }
}
