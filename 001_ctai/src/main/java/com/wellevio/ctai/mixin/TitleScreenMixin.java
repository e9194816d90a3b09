/*
 * Hooks the end of the title screen's init twice: one hook opens SetupScreen while the config's
 * completed flag is false, and the other adds a button that opens SetupScreen at any time. Both
 * run on every init.
 */
package com.wellevio.ctai.mixin;

import com.wellevio.ctai.CTAIConfig;
import com.wellevio.ctai.SetupScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {
    /**
     * Required only so the mixin can extend Screen and compile.
     */
    protected TitleScreenMixin(Component title) { super(title); }

    // Until setup is completed, switch to the setup screen once the title screen has finished initialising.
    @Inject(method = "init", at = @At("TAIL"))
    private void ctai$setupGate(CallbackInfo ci) {
        if (!CTAIConfig.get().completed) {
            // Queued with execute rather than switched immediately, so the screen changes after
            // init has fully returned.
            minecraft.execute(() -> minecraft.gui.setScreen(new SetupScreen(this)));
        }
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void ctai$addSetupButton(CallbackInfo ci) {
        // The button is 88×20, so the x of width-96 and y of height-28 leave an 8-pixel margin
        // from the right and bottom edges.
        addRenderableWidget(Button.builder(Component.literal("CT AI Setup"),
                b -> minecraft.gui.setScreen(new SetupScreen(this)))
                .bounds(width - 96, height - 28, 88, 20).build());
    }
}
