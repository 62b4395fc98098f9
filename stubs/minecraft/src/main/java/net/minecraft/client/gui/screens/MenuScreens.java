// Stand-in for Minecraft's MenuScreens, which creates the screen for a menu the server opens, with the client mixins
// that a loader hands in applied. Mixin's own transformer needs a launcher that no registry serves, so each mixin class
// is loaded again as a subclass of its @Mixin target, whose overrides of the targeted methods call its @Inject handlers.
package net.minecraft.client.gui.screens;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class MenuScreens {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final Type CALLBACK_INFO = Type.getObjectType("org/spongepowered/asm/mixin/injection/callback/CallbackInfo");
    private static final Map<Class<?>, Class<?>> MIXED = new ConcurrentHashMap<>();

    private MenuScreens() {
    }

    public static MerchantScreen create(MerchantMenu menu, Inventory inventory, Component title) {
        try {
            // Only screens built here get the mixed subclass; a MerchantScreen made with new
            // elsewhere runs without the mixins.
            Constructor<?> constructor = MIXED.getOrDefault(MerchantScreen.class, MerchantScreen.class)
                    .getDeclaredConstructor(MerchantMenu.class, Inventory.class, Component.class);
            constructor.setAccessible(true);
            return (MerchantScreen) constructor.newInstance(menu, inventory, title);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Only the config's client list is read, and a later mixin for the same target replaces the
     * earlier one in MIXED, whereas Mixin also reads the common mixins list and applies every
     * mixin on a target.
     */
    public static void addMixinConfig(String configName) {
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        JsonObject config;
        try (Reader reader = new InputStreamReader(parent.getResourceAsStream(configName), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        String prefix = config.get("package").getAsString() + ".";
        Set<String> mixins = new HashSet<>();
        for (JsonElement name : config.getAsJsonArray("client")) {
            mixins.add(prefix + name.getAsString());
        }
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(prefix)) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    byte[] bytes = read(parent, name);
                    if (mixins.contains(name)) {
                        bytes = applyMixin(bytes, parent);
                    }
                    return defineClass(name, bytes, 0, bytes.length);
                }
            }
        };
        for (String mixin : mixins) {
            try {
                Class<?> mixed = loader.loadClass(mixin);
                MIXED.put(mixed.getSuperclass(), mixed);
            } catch (ClassNotFoundException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    private static byte[] read(ClassLoader loader, String name) throws ClassNotFoundException {
        try (InputStream stream = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (stream == null) {
                throw new ClassNotFoundException(name);
            }
            return stream.readAllBytes();
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static byte[] applyMixin(byte[] bytes, ClassLoader loader) throws ClassNotFoundException {
        ClassNode mixin = new ClassNode();
        new ClassReader(bytes).accept(mixin, 0);
        Type target = ((List<Type>) value(annotation(mixin.invisibleAnnotations, MIXIN), "value")).get(0);
        Class<?> targetClass = Class.forName(target.getClassName(), false, loader);
        String oldSuper = mixin.superName;
        mixin.superName = target.getInternalName();
        mixin.access &= ~Opcodes.ACC_ABSTRACT;

        Map<Method, Map<String, List<MethodNode>>> injections = new LinkedHashMap<>();
        for (MethodNode method : mixin.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && call.name.equals("<init>") && call.owner.equals(oldSuper)) {
                    call.owner = mixin.superName;
                    call.desc = constructorDescriptor(targetClass, Type.getArgumentTypes(call.desc).length);
                }
            }
            AnnotationNode inject = annotation(method.visibleAnnotations, INJECT);
            if (inject != null) {
                // Only the first method name and the first @At are used, and the name is taken as
                // it stands, so a target written with a descriptor matches no method.
                String name = ((List<String>) value(inject, "method")).get(0);
                String at = (String) value(((List<AnnotationNode>) value(inject, "at")).get(0), "value");
                Type[] arguments = Type.getArgumentTypes(method.desc);
                // The target descriptor is the handler's parameters minus the final CallbackInfo,
                // returning void, so a handler that leaves out the target's parameters names a
                // different method, and only void targets are overridden.
                String descriptor = Type.getMethodDescriptor(Type.VOID_TYPE, Arrays.copyOf(arguments, arguments.length - 1));
                injections.computeIfAbsent(new Method(name, descriptor), key -> new LinkedHashMap<>())
                        .computeIfAbsent(at, key -> new ArrayList<>()).add(method);
            }
        }

        for (Map.Entry<Method, Map<String, List<MethodNode>>> injection : injections.entrySet()) {
            Method method = injection.getKey();
            GeneratorAdapter generator = new GeneratorAdapter(Opcodes.ACC_PUBLIC, method, null, null, mixin);
            callHandlers(generator, mixin, method, injection.getValue().get("HEAD"));
            generator.loadThis();
            generator.loadArgs();
            generator.visitMethodInsn(Opcodes.INVOKESPECIAL, mixin.superName, method.getName(), method.getDescriptor(), false);
            callHandlers(generator, mixin, method, injection.getValue().get("TAIL"));
            generator.returnValue();
            generator.endMethod();
        }

        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        mixin.accept(writer);
        return writer.toByteArray();
    }

    private static void callHandlers(GeneratorAdapter generator, ClassNode mixin, Method method, List<MethodNode> handlers) {
        if (handlers == null) {
            return;
        }
        for (MethodNode handler : handlers) {
            generator.loadThis();
            generator.loadArgs();
            generator.newInstance(CALLBACK_INFO);
            generator.dup();
            generator.push(method.getName());
            // The generated code never reads this CallbackInfo afterwards, so a handler can't
            // cancel the target call.
            generator.push(false);
            generator.invokeConstructor(CALLBACK_INFO, new Method("<init>", "(Ljava/lang/String;Z)V"));
            generator.visitMethodInsn(Opcodes.INVOKESPECIAL, mixin.name, handler.name, handler.desc, false);
        }
    }

    private static String constructorDescriptor(Class<?> type, int argumentCount) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == argumentCount) {
                return Type.getConstructorDescriptor(constructor);
            }
        }
        throw new IllegalStateException(type + " has no constructor with " + argumentCount + " arguments");
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String descriptor) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                if (annotation.desc.equals(descriptor)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    private static Object value(AnnotationNode annotation, String name) {
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }
}
