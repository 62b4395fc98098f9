// Stand-in for Minecraft's RenderPipelines: the names of the pipelines that GUI drawing goes through.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    /**
     * A plain name here; Minecraft's constant is a RenderPipeline object.
     */
    public static final String GUI_TEXTURED = "gui_textured";

    private RenderPipelines() {
    }
}
