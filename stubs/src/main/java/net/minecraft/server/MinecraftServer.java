// Stand-in for Minecraft's dedicated server: listens on 127.0.0.1, reads the console until
// `stop` or the end of its input, then closes the listener and fires each loader's stopped event.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraftforge.common.MinecraftForge;
import net.neoforged.neoforge.common.NeoForge;

public class MinecraftServer {

    public void runServer(int port) throws Exception {
        ServerConnectionListener listener = new ServerConnectionListener(this);
        listener.startTcpServerListener(InetAddress.getLoopbackAddress(), port);
        System.out.println("Listening on 127.0.0.1:" + port + "; type stop to stop");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            System.out.println("Unknown command: " + line);
        }

        System.out.println("Stopping the server");
        listener.stop();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppedEvent());
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStoppedEvent());
        System.out.println("Server stopped");
    }
}
