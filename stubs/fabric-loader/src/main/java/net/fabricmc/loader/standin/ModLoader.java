/*
 * Stand-in for what Fabric Loader and Mixin do at a client start: read the mod's fabric.mod.json,
 * call its client entrypoints, and apply the client mixins of the mixin configs it names. Mixin
 * itself needs a whole launcher, so here a mixin is applied as a subclass made at run time: the
 * class that a mixin targets is created as a subclass of the (abstract) mixin class, whose methods
 * named by @Inject(at = @At("TAIL")) handlers run those handlers at the end of their own body.
 */
package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.implementation.SuperMethodCall;
import net.bytebuddy.matcher.ElementMatchers;
import net.fabricmc.api.ClientModInitializer;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class ModLoader {
    private static final ClassLoader LOADER = ModLoader.class.getClassLoader();

    private ModLoader() {
    }

    /** Creates each client entrypoint named in fabric.mod.json and calls onInitializeClient. */
    public static void initializeClient() throws Exception {
        for (JsonElement entry : read("fabric.mod.json").getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            Class<?> type = Class.forName(entry.getAsString(), true, LOADER);
            ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
        }
    }

    /**
     * Creates the target class with the given constructor arguments, as a subclass of the client
     * mixin that targets it where there is one.
     */
    public static <T> T create(Class<?> target, Class<T> as, Object... args) throws Exception {
        Class<?> type = target;
        for (JsonElement config : read("fabric.mod.json").getAsJsonArray("mixins")) {
            JsonObject mixins = read(config.getAsString());
            for (JsonElement name : mixins.getAsJsonArray("client")) {
                String mixin = mixins.get("package").getAsString() + "." + name.getAsString();
                if (targets(mixin).contains(Type.getInternalName(target))) {
                    type = applied(Class.forName(mixin, true, LOADER));
                }
            }
        }
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            boolean fits = parameters.length == args.length;
            for (int i = 0; fits && i < args.length; i++) {
                fits = parameters[i].isInstance(args[i]);
            }
            if (fits) {
                return as.cast(constructor.newInstance(args));
            }
        }
        throw new IllegalArgumentException("No constructor of " + type.getName() + " takes these arguments");
    }

    private static Class<?> applied(Class<?> mixin) {
        List<Method> handlers = new ArrayList<>();
        Set<String> methods = new HashSet<>();
        for (Method method : mixin.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject != null && inject.at().length > 0 && "TAIL".equals(inject.at()[0].value())) {
                method.setAccessible(true);
                handlers.add(method);
                methods.addAll(Arrays.asList(inject.method()));
            }
        }
        return new ByteBuddy().subclass(mixin)
                .method(ElementMatchers.namedOneOf(methods.toArray(new String[0])).and(ElementMatchers.takesArguments(0)))
                .intercept(SuperMethodCall.INSTANCE.andThen(InvocationHandlerAdapter.of((self, method, args) -> {
                    for (Method handler : handlers) {
                        if (Arrays.asList(handler.getAnnotation(Inject.class).method()).contains(method.getName())) {
                            try {
                                handler.invoke(self, new CallbackInfo(method.getName(), false));
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }
                    }
                    return null;
                })))
                .make().load(LOADER, ClassLoadingStrategy.Default.WRAPPER).getLoaded();
    }

    /** The classes named by a mixin class's @Mixin, which is kept in the class file only. */
    private static Set<String> targets(String mixin) throws Exception {
        Set<String> targets = new HashSet<>();
        try (InputStream in = LOADER.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return this;
                        }

                        @Override
                        public void visit(String name, Object value) {
                            if (value instanceof Type) {
                                targets.add(((Type) value).getInternalName());
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return targets;
    }

    private static JsonObject read(String resource) throws Exception {
        try (InputStream in = LOADER.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("No " + resource + " on the classpath");
            }
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
