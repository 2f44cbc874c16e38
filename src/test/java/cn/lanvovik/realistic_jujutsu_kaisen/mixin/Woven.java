package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Plays the Mixin framework's part for a mixin's instance handler. Mixin merges the handler into the target class, so
 * that {@code (Target) (Object) this} is the target object. Here a copy of the mixin class is made in which each
 * instance method takes the object it runs on as an added first argument; a test then calls a handler on the entity
 * it is woven into, with the target method's arguments and a CallbackInfo. Handlers that reach the target through
 * {@code this} only (no @Shadow fields or methods) are served, which is all that the mod's handlers do.
 */
public final class Woven {
    /**
     * One copy per mixin class, built on first use; the concurrent map allows tests to run in
     * parallel.
     */
    private static final Map<Class<?>, Class<?>> COPIES = new ConcurrentHashMap<>();

    private Woven() {
    }

    /** Runs the handler {@code name} of {@code mixin} as woven into {@code self}; returns ci for its cancel state. */
    public static <C extends CallbackInfo> C call(C ci, Object self, Class<?> mixin, String name, Object... args) {
        // Layout of the copied method's arguments: the object first, then the target's arguments,
        // the CallbackInfo last.
        Object[] all = new Object[args.length + 2];
        all[0] = self;
        System.arraycopy(args, 0, all, 1, args.length);
        all[all.length - 1] = ci;
        for (Method m : COPIES.computeIfAbsent(mixin, Woven::copy).getDeclaredMethods()) {
            // Matched on name and argument count only; getDeclaredMethods has no fixed order, so
            // two handlers sharing both cannot be told apart.
            if (!m.getName().equals(name) || m.getParameterCount() != all.length) continue;
            try {
                m.setAccessible(true);
                // Every instance method of the copy is static, so no receiver.
                m.invoke(null, all);
                return ci;
            } catch (InvocationTargetException e) {
                // Runtime exceptions from the handler pass through as they are; checked exceptions
                // and errors are wrapped.
                if (e.getCause() instanceof RuntimeException r) throw r;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no " + name + " in " + mixin);
    }

    private static Class<?> copy(Class<?> mixin) {
        String owner = mixin.getName().replace('.', '/');
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        try (var in = mixin.getResourceAsStream("/" + owner + ".class")) {
            // Debug data is dropped because its local tables would give slot 0 the mixin's type;
            // frames are skipped on reading since the writer computes them afresh for the new
            // descriptors.
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                    // Static methods and constructors are copied as they are.
                    if ((access & Opcodes.ACC_STATIC) != 0 || name.equals("<init>"))
                        return super.visitMethod(access, name, desc, sig, exc);
                    // An instance method keeps this in local slot 0, and a static method keeps its
                    // first argument there, so every local index in the body stays valid. The
                    // generic signature is dropped because it would no longer match.
                    MethodVisitor mv = super.visitMethod(access | Opcodes.ACC_STATIC, name, withSelf(desc), null, exc);
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        @Override
                        public void visitMethodInsn(int op, String o, String n, String d, boolean itf) {
                            // A call to another of the mixin's own instance methods passes the same object on.
                            if (o.equals(owner) && op != Opcodes.INVOKESTATIC && !n.equals("<init>"))
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, o, n, withSelf(d), itf);
                            else
                                super.visitMethodInsn(op, o, n, d, itf);
                        }
                    };
                }
            }, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] bytes = writer.toByteArray();
        // Defined in a child loader under the mixin's own name, so it does not clash with the
        // loaded mixin, and references to the mixin inside the copy resolve to the copy.
        return new ClassLoader(mixin.getClassLoader()) {
            Class<?> define() { return defineClass(mixin.getName(), bytes, 0, bytes.length); }
        }.define();
    }

    private static String withSelf(String desc) {
        // The descriptor starts with "(", so "(D)V" becomes "(Ljava/lang/Object;D)V".
        return "(Ljava/lang/Object;" + desc.substring(1);
    }
}
