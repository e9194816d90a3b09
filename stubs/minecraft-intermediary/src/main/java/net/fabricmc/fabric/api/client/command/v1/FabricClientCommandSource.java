/* Stand-in for Fabric API's client command source of Minecraft 1.16.5: chat feedback, red errors, and the client. */
package net.fabricmc.fabric.api.client.command.v1;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public interface FabricClientCommandSource {
    void sendFeedback(class_2561 message);

    void sendError(class_2561 message);

    class_310 getClient();
}
