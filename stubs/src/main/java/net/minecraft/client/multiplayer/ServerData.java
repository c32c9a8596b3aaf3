// Stand-in for Minecraft's class net.minecraft.client.multiplayer.ServerData, written for this project.
package net.minecraft.client.multiplayer;

/** A remote server entry: its name and address. */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
