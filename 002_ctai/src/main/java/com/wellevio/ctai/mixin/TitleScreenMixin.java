package com.wellevio.ctai.mixin;

import com.wellevio.ctai.CTAIConfig;
import com.wellevio.ctai.SetupScreen;

import net.minecraft.class_2585;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 {
    protected TitleScreenMixin(class_2585 title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void ctai$setupGate(CallbackInfo ci) {
        // Open the setup screen once the title screen has finished initialising
        if (!CTAIConfig.get().completed) {
            // Deferred through execute so the screen switch happens after this initialisation
            // returns; the check reruns on every init, so setup keeps reappearing until completed
            // is set, with this screen passed as parent.
            this.field_22787.execute(() -> this.field_22787.method_1507(new SetupScreen(this)));
        }
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void ctai$addSetupButton(CallbackInfo ci) {
        // Offsets anchor the 88x20 button to the bottom-right, e.g. width 427 and height 240 give
        // x 331 and y 212, leaving an 8-pixel right margin; it opens setup whatever completed
        // holds.
        this.method_25411(new class_4185(this.field_22789 - 96, this.field_22790 - 28, 88, 20, new class_2585("CT AI Setup"), button -> this.field_22787.method_1507(new SetupScreen(this))));
    }
}
