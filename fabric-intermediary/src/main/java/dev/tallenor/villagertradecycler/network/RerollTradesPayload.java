/*
 * Declares the empty reroll message sent by the cycle button, with its network id and a codec that
 * carries no fields.
 */
package dev.tallenor.villagertradecycler.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RerollTradesPayload() implements class_8710 {
    public static final class_8710.class_9154<RerollTradesPayload> TYPE =
        new class_8710.class_9154(class_2960.method_60655("villagertradecycler", "reroll_trades"));

    /**
     * With no fields, one preset instance serves as every decoded value.
     */
    public static final class_9139<class_9129, RerollTradesPayload> CODEC =
        class_9139.method_56431(new RerollTradesPayload());

    @Override
    public class_8710.class_9154<RerollTradesPayload> method_56479() {
        return TYPE;
    }
}
