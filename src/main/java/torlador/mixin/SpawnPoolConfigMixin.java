package torlador.mixin;

import torlador.config.SpawnReloadOverride;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "com.cobblemon.mod.common.api.spawning.detail.SpawnPool", remap = false)
public abstract class SpawnPoolConfigMixin {

    // Lets the config override replace the data map passed to SpawnPool.reload before it is processed.
    @ModifyVariable(
        method = "reload(Ljava/util/Map;)V",
        at = @At("HEAD"),
        argsOnly = true,
        index = 1,
        remap = false
    )
    private Map<?,?> torlador$useConfigAsSpawnPoolData(Map<?,?> data) {
        // Whatever map this returns replaces the reload argument.
        return SpawnReloadOverride.overrideWorldPool(this, data);
    }

}
