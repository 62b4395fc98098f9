// Stand-in for Minecraft's RegistryFriendlyByteBuf: bytes written in order and read back in the same order.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private int readerIndex;

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            written.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        written.write(value);
    }

    public int readVarInt() {
        byte[] bytes = written.toByteArray();
        int value = 0;
        int shift = 0;
        byte current;
        // No five-byte limit is checked, unlike Minecraft, which throws when a VarInt runs longer.
        do {
            current = bytes[readerIndex++];
            value |= (current & 0x7F) << shift;
            shift += 7;
        } while (current < 0);
        return value;
    }
}
