package com.lorlavio.tflow;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/** Starts stubs/server/StandInServer.java on port 18080, the port the playlists name, once per test run. */
final class StandInServerProcess
{
    static final String URL = "http://localhost:18080";
    private static Process process;

    static synchronized void ensureRunning() throws Exception
    {
        if (isUp())
            return;
        // Runs the single source file with the running JRE's java, relative to the working
        // directory, so tests must run from the project root.
        process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/server/StandInServer.java", "18080").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 200 && !isUp(); i++)
            Thread.sleep(100);
    }

    private static boolean isUp()
    {
        try (Socket socket = new Socket("localhost", 18080))
        {
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
