/*
 * Presents ScheduleManager2 construction as a Kotlin FunctionReference of arity three, the value
 * passed to super. Generic Function3 callers can invoke it, and Kotlin reflection can inspect it
 * through the name, signature and owner it reports.
 */
package unnamed;

import android.content.Context;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

/**
 * Bound to the three-argument ScheduleManager2 constructor. invoke unboxes the Boolean and truncates
 * any Number with intValue before calling create.
 */
final class ConstructorReference extends FunctionReference implements Function3 {
    /**
     * Single shared instance; the constructor is package-private, so other code normally uses this
     * field.
     */
    public static final ConstructorReference INSTANCE = new ConstructorReference();

    /**
     * Passes a null marker so the call reaches the public constructor, which ignores the marker
     * and delegates to the private one.
     */
    public final ScheduleManager2 create(Context p1, boolean p2, int p3) {
        return new ScheduleManager2(p1, p2, p3, (DefaultConstructorMarker)null);
    }

    @Override
    public Object invoke(Object context, Object remote, Object offsetSeconds) {
        return create((Context)context, ((Boolean)remote).booleanValue(), ((Number)offsetSeconds).intValue());
    }

    ConstructorReference() {
        super(3);
    }

    @Override
    public final String getName() {
        return "<init>";
    }

    /**
     * Reported to reflection in JVM descriptor form: a constructor taking Context, boolean and int
     * and returning void. getName and getOwner complete the description as the <init> member of
     * ScheduleManager2.
     */
    @Override
    public final String getSignature() {
        return "<init>(Landroid/content/Context;ZI)V";
    }

    @Override
    public final KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(ScheduleManager2.class);
    }
}
